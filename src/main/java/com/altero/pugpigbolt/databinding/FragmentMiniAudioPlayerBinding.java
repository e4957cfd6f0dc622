/*
 * Holds the mini audio player's views, found once by id. It also exposes the root as a
 * MiniPlayerMotionLayout, so callers can run its transitions, including transitionToEnd(Runnable),
 * without a cast. Play and pause are separate buttons, next to a skip button and two progress bars
 * for buffering and playback progress.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.MiniPlayerMotionLayout;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_mini_audio_player.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentMiniAudioPlayerBinding extends ThemedBinding {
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

    public FragmentMiniAudioPlayerBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        buffering = root.findViewById(R.id.buffering);
        dismiss = root.findViewById(R.id.dismiss);
        image = root.findViewById(R.id.image);
        pause = root.findViewById(R.id.pause);
        play = root.findViewById(R.id.play);
        progress = root.findViewById(R.id.progress);
        skipBehind = root.findViewById(R.id.skip_behind);
        title = root.findViewById(R.id.title);
    }

    /**
     * Narrows the return type of getRoot. This holds only while the layout's root element is a
     * MiniPlayerMotionLayout; any other root makes the cast throw ClassCastException on the first
     * call.
     */
    @Override
    @NonNull
    public MiniPlayerMotionLayout getRoot() {
        return (MiniPlayerMotionLayout) super.getRoot();
    }
}
