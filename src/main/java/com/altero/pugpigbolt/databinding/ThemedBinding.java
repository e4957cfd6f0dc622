/*
 * Holds the BoltTheme for bindings whose layout has a theme variable: setTheme only assigns the
 * field and getTheme returns it, so the value stays null until the first setTheme call.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.Nullable;
import com.altero.pugpigbolt.domain.BoltTheme;

/** A binding whose layout declares the `theme` variable. */
public abstract class ThemedBinding extends HandWrittenBinding {
    @Nullable
    protected BoltTheme mTheme;

    protected ThemedBinding(@Nullable Object bindingComponent, View root) {
        super(bindingComponent, root);
    }

    public void setTheme(@Nullable BoltTheme theme) {
        mTheme = theme;
    }

    @Nullable
    public BoltTheme getTheme() {
        return mTheme;
    }
}
