/*
 * Shows one configured timeline set (background, image, localised title and body) with a column of
 * option buttons built from the set's options. Tapping options edits the working selection in
 * `selectedSet`, and `onPause` writes it back to the set and refreshes the catalog feed only when
 * it differs from the stored selection. The confirm button either advances the onboarding flow or
 * finishes the host activity. `onCreateView` must run first, since it resolves `timelineSet` and
 * seeds `selectedSet`.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class FeedSelectFragment extends Fragment {
    private static final String PARAM_SET = "FeedSelectFragment.PARAM_SET";
    private static final String IS_LAST_ONBOARDING_SCREEN = "FeedSelectFragment.IS_LAST_ONBOARDING_SCREEN";

    /**
     * Looked up by set name in `onCreateView`; stays null when the config has no set of that name,
     * which disables option building and the commit in `onPause`.
     */
    private BoltConfig.TimelineSet timelineSet = null;
    /**
     * Working selection of option tags; replaced with a copy of the stored selection in
     * `onCreateView` and rebuilt on every option tap.
     */
    private HashSet<String> selectedSet = new HashSet<>();

    public static Fragment create(String set) {
        Fragment feedSelectFragment = new FeedSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_SET, set);
        feedSelectFragment.setArguments(bundle);
        return feedSelectFragment;
    }

    public static Fragment createForOnboarding(String set, boolean isLastOnboardingScreen) {
        Fragment fragment = create(set);
        // `create` has just set arguments, so the new `Bundle` is only a fallback; the boolean is
        // added alongside `PARAM_SET` rather than replacing it.
        Bundle bundle = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        bundle.putBoolean(IS_LAST_ONBOARDING_SCREEN, isLastOnboardingScreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onOptionSelected(String option) {
        App.getAnalytics().trackTimelineSetChosen(option);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle bundle = getArguments();
        String set = bundle != null ? bundle.getString(PARAM_SET) : null;
        // Host type decides the confirm button's label and action: inside `OnboardingActivity` it
        // advances pages, anywhere else it closes the activity.
        boolean isOnboardingScreen = getActivity() instanceof OnboardingActivity;
        boolean isLastOnboardingScreen = bundle != null ? bundle.getBoolean(IS_LAST_ONBOARDING_SCREEN) : false;
        timelineSet = App.getConfig().timelineSets.get(set);
        // `finish` does not stop this method; the view is still inflated and returned, just
        // without option buttons.
        if(timelineSet == null && activity != null)
            activity.finish();

        FragmentOnboardingBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);
        BoltTheme theme = App.getTheme();
        binding.getRoot().setBackgroundColor(theme.getTimeline_set_backgroundColour());
        binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(set)));
        binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(set)));
        binding.onboardingTitle.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_title", set)));
        binding.onboardingTitle.setTextColor(theme.getTimeline_set_title_font_colour());
        binding.onboardingTitle.setTypeface(theme.getTimeline_set_title_font());
        binding.onboardingBody.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_body", set)));
        binding.onboardingBody.setTextColor(theme.getTimeline_set_body_font_colour());
        binding.onboardingBody.setTypeface(theme.getTimeline_set_body_font());
        binding.onboardingActionbutton.setVisibility(View.GONE);
        // Label key example: onboarding and last page gives "help_screens_finished"; outside
        // onboarding with set "news" gives "timeline_set_news_confirm".
        binding.onboardingNextbutton.setText(StringUtils.getNamedLocalisableString(isOnboardingScreen ? (isLastOnboardingScreen ? "help_screens_finished" : "help_screens_next") : String.format(Locale.US, "timeline_set_%s_confirm", set)));
        binding.onboardingNextbutton.setTextColor(theme.getTimeline_set_confirm_button_font_colour());
        binding.onboardingNextbutton.setBackgroundColor(theme.getTimeline_set_confirm_button_backgroundColour());
        binding.onboardingNextbutton.setTypeface(theme.getTimeline_set_confirm_button_font());
        binding.onboardingNextbutton.setStrokeColor(ColorStateList.valueOf(theme.getTimeline_set_confirm_button_border_colour()));
        binding.onboardingSkipbutton.setVisibility(View.GONE);

        if(activity != null) {
            // The cast holds because `isOnboardingScreen` was computed from this same activity
            // being an `OnboardingActivity`.
            binding.onboardingNextbutton.setOnClickListener(isOnboardingScreen ? v -> ((OnboardingActivity)activity).onPageNext(set) : (v -> activity.finish()));
        }

        Context context = getContext();
        if(context != null && timelineSet != null) {
            int buttonSpacing = Display.dpToPixels(8);
            int buttonPadding = Display.dpToPixels(20);
            // `ColorStateList` uses the first state row that matches, so index 0 of each colour
            // array applies to unselected buttons and index 1 to selected ones.
            int [][] states = new int [][] {
                    new int[] { -android.R.attr.state_selected },
                    new int[] {  android.R.attr.state_selected },
            };
            int [] fillColours = new int[] {
                    theme.getTimeline_set_option_button_backgroundColour(),
                    theme.getTimeline_set_option_button_selected_backgroundColour(),
            };
            int [] fontColours = new int[] {
                    theme.getTimeline_set_option_button_font_colour(),
                    theme.getTimeline_set_option_button_selected_font_colour(),
            };
            int [] borderColours = new int[] {
                    theme.getTimeline_set_option_button_border_colour(),
                    theme.getTimeline_set_option_button_selected_border_colour(),
            };

            // Copying the stored selection lets taps change it without touching the set until
            // `onPause`.
            selectedSet = new HashSet<>(timelineSet.getSelected());
            for(Iterator<String> iter = timelineSet.options.iterator();iter.hasNext();) {
                String option = iter.next();
                MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only buttons with a following option get the bottom gap; with three options the
                // first two get 8dp and the last gets none.
                lp.setMargins(0, 0, 0, iter.hasNext() ? buttonSpacing : 0);
                button.setLayoutParams(lp);
                button.setAllCaps(false);
                button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                // The option id is kept as the tag because the click handler reads options back
                // from the tag of the tapped view and its siblings.
                button.setTag(option);
                // Key example: set "news" with option "sport" gives
                // "timeline_set_news_option_sport".
                button.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_option_%s", set, option)));
                button.setTypeface(theme.getTimeline_set_option_button_font());
                button.setTextColor(new ColorStateList(states, fontColours));
                button.setBackgroundTintList(new ColorStateList(states, fillColours));
                button.setStrokeColor(new ColorStateList(states, borderColours));
                button.setOnClickListener(v -> {
                    onOptionSelected((String)v.getTag());
                    // The selection is rebuilt from scratch out of every child's new selected
                    // state, so it always mirrors what is shown.
                    selectedSet.clear();
                    LinearLayout parent = (LinearLayout) v.getParent();
                    // Walks every child of the container and casts each tag to `String`, so the
                    // container must hold only these option buttons.
                    for(int i = 0; i < parent.getChildCount();i++) {
                        View child = parent.getChildAt(i);
                        // single selection keeps only the tapped option; otherwise the tapped option toggles
                        boolean state = timelineSet.selectionType == BoltConfig.TimelineSet.SelectionType.single
                            ? (v==child)
                            : (v==child) != child.isSelected();
                        // In multiple mode, tapping a selected child gives (true != true) = false,
                        // which deselects it; untapped children give (false != s) = s and keep
                        // their state.
                        child.setSelected(state);
                        if(state) selectedSet.add((String)child.getTag());
                    }
                });
                // The initial highlight comes from the stored selection, so options selected
                // earlier show as selected when the view is created.
                button.setSelected(selectedSet.contains(option));
                binding.optionContainer.addView(button);
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Committing and force-refreshing only on a real change avoids a feed reload each time the
        // screen pauses unchanged.
        if(timelineSet != null && !selectedSet.equals(timelineSet.getSelected())) {
            timelineSet.setSelected(selectedSet);
            App.getCatalogFeed().forceRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(getActivity(), "OnboardingTimelineSets", null, null);
    }
}
