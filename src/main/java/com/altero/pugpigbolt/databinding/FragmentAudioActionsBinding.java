/*
 * Holds the views of the audio actions layout. The constructor looks up each view by id once and
 * keeps it in a public final field, so callers reach the header texts and icon and the six action
 * views without further lookups.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.altero.pugpigbolt.R;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_audio_actions.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentAudioActionsBinding extends ThemedBinding {
    /**
     * All six action fields are typed TextView, not Button, so only TextView methods are reachable
     * without a cast.
     */
    @NonNull
    public final TextView addToQueue;
    @NonNull
    public final TextView goToParent;
    @NonNull
    public final TextView goToQueue;
    @NonNull
    public final LinearLayout headerContainer;
    @NonNull
    public final TextView headerDuration;
    @NonNull
    public final ImageView headerIcon;
    @NonNull
    public final TextView headerSubtitle;
    @NonNull
    public final TextView headerTitle;
    @NonNull
    public final TextView playNext;
    @NonNull
    public final TextView playNow;
    @NonNull
    public final TextView share;

    public FragmentAudioActionsBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        addToQueue = root.findViewById(R.id.add_to_queue);
        goToParent = root.findViewById(R.id.go_to_parent);
        goToQueue = root.findViewById(R.id.go_to_queue);
        headerContainer = root.findViewById(R.id.header_container);
        headerDuration = root.findViewById(R.id.header_duration);
        // headerIcon is the only ImageView here; every other header field is a TextView apart from
        // the LinearLayout container.
        headerIcon = root.findViewById(R.id.header_icon);
        headerSubtitle = root.findViewById(R.id.header_subtitle);
        headerTitle = root.findViewById(R.id.header_title);
        playNext = root.findViewById(R.id.play_next);
        playNow = root.findViewById(R.id.play_now);
        share = root.findViewById(R.id.share);
    }
}
