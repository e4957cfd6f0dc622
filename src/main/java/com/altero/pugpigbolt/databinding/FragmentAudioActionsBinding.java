package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Hand-written in place of what the data-binding compiler generates for layout/fragment_audio_actions.xml
 * (no compiler runs in this build; the layout is in the compiler's output form).
 */
public class FragmentAudioActionsBinding extends ViewDataBinding {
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

    @Nullable
    protected BoltTheme mTheme;

    public FragmentAudioActionsBinding(@Nullable Object bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        addToQueue = root.findViewById(R.id.add_to_queue);
        goToParent = root.findViewById(R.id.go_to_parent);
        goToQueue = root.findViewById(R.id.go_to_queue);
        headerContainer = root.findViewById(R.id.header_container);
        headerDuration = root.findViewById(R.id.header_duration);
        headerIcon = root.findViewById(R.id.header_icon);
        headerSubtitle = root.findViewById(R.id.header_subtitle);
        headerTitle = root.findViewById(R.id.header_title);
        playNext = root.findViewById(R.id.play_next);
        playNow = root.findViewById(R.id.play_now);
        share = root.findViewById(R.id.share);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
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
    public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_audio_actions, root, attachToRoot);
    }

    @NonNull
    public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_audio_actions, null, false);
    }

    @NonNull
    public static FragmentAudioActionsBinding bind(@NonNull View view) {
        return (FragmentAudioActionsBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.fragment_audio_actions);
    }
}
