package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.MiniPlayerMotionLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_mini_audio_player.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentMiniAudioPlayerBinding extends ViewDataBinding {
    @NonNull
    public final ProgressBar buffering;
    @NonNull
    public final ImageView dismiss;
    @NonNull
    public final ImageView image;
    @NonNull
    public final AudioImageButton pause;
    @NonNull
    public final AudioImageButton play;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final AudioImageButton skipBehind;
    @NonNull
    public final TextView title;

    @Nullable
    protected BoltTheme mTheme;

    public FragmentMiniAudioPlayerBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        buffering = root.findViewById(R.id.buffering);
        dismiss = root.findViewById(R.id.dismiss);
        image = root.findViewById(R.id.image);
        pause = root.findViewById(R.id.pause);
        play = root.findViewById(R.id.play);
        progress = root.findViewById(R.id.progress);
        skipBehind = root.findViewById(R.id.skip_behind);
        title = root.findViewById(R.id.title);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    @NonNull
    public MiniPlayerMotionLayout getRoot() {
        return (MiniPlayerMotionLayout) super.getRoot();
    }

    public void setTheme(@Nullable BoltTheme theme) {
        mTheme = theme;
    }

    @Nullable
    public BoltTheme getTheme() {
        return mTheme;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @NonNull
    public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_mini_audio_player, root, attachToRoot);
    }

    @NonNull
    public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_mini_audio_player, null, false);
    }

    @NonNull
    public static FragmentMiniAudioPlayerBinding bind(@NonNull View view) {
        return (FragmentMiniAudioPlayerBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_mini_audio_player);
    }
}
