/*
 * Gives typed access to the child views of the audio queue header layout. The constructor runs the
 * shared base setup first (root tag cleared, root registered, rebind requested) and only then
 * looks up each child once by id, so every field is fixed for the binding's lifetime. inflate goes
 * through DataBindingUtil with this layout's id rather than calling the constructor directly.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/view_audio_header_queue.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class ViewAudioHeaderQueueBinding extends HandWrittenBinding {
    @NonNull
    public final ImageView checkIcon;
    @NonNull
    public final Button clearAllButton;
    @NonNull
    public final ImageView downloadIcon;
    @NonNull
    public final FrameLayout downloadToggle;
    @NonNull
    public final View separator;
    @NonNull
    public final TextView subtitle;
    @NonNull
    public final TextView title;

    /**
     * Each findViewById searches root's whole view tree and keeps the first view carrying that id.
     */
    public ViewAudioHeaderQueueBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        checkIcon = root.findViewById(R.id.check_icon);
        clearAllButton = root.findViewById(R.id.clear_all_button);
        downloadIcon = root.findViewById(R.id.download_icon);
        downloadToggle = root.findViewById(R.id.download_toggle);
        separator = root.findViewById(R.id.separator);
        subtitle = root.findViewById(R.id.subtitle);
        title = root.findViewById(R.id.title);
    }

    /**
     * attachToRoot follows LayoutInflater: with false and a non-null root, root only supplies
     * layout parameters and the new view is not added to it.
     */
    @NonNull
    public static ViewAudioHeaderQueueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.view_audio_header_queue, root, attachToRoot);
    }
}
