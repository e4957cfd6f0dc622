/*
 * Maps layout resource ids to binding classes and back for the data-binding library. getDataBinder
 * picks the binding class for a layout id, but first checks that the root view's tag names the
 * same layout. getLayoutId turns such a tag back into its layout id. Both tables cover the same
 * twelve layouts, and anything else gives null or 0.
 */
package com.altero.pugpigbolt;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.databinding.ActivityLogBinding;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.databinding.ActivityWebContentBinding;
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBinding;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBinding;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding;

/** Hand-written module mapper (layout id to binding class), as the data-binding compiler would generate it. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // The tag is read once up front. Each branch then compares it with its own layout name
        // before building a binding, so a view from a different layout passed under this id fails
        // at once.
        Object tag = view.getTag();
        if (layoutId == R.layout.activity_content) {
            checkTag(tag, "activity_content");
            return new ActivityContentBinding(component, view);
        } else if (layoutId == R.layout.activity_log) {
            checkTag(tag, "activity_log");
            return new ActivityLogBinding(component, view);
        } else if (layoutId == R.layout.activity_sub_setting) {
            checkTag(tag, "activity_sub_setting");
            return new ActivitySubSettingBinding(component, view);
        } else if (layoutId == R.layout.activity_web_content) {
            checkTag(tag, "activity_web_content");
            return new ActivityWebContentBinding(component, view);
        } else if (layoutId == R.layout.fragment_content) {
            checkTag(tag, "fragment_content");
            return new FragmentContentBinding(component, view);
        } else if (layoutId == R.layout.fragment_onboarding) {
            checkTag(tag, "fragment_onboarding");
            return new FragmentOnboardingBinding(component, view);
        } else if (layoutId == R.layout.fragment_paywall) {
            checkTag(tag, "fragment_paywall");
            return new FragmentPaywallBinding(component, view);
        } else if (layoutId == R.layout.fragment_timelinegroup) {
            checkTag(tag, "fragment_timelinegroup");
            return new FragmentTimelinegroupBinding(component, view);
        } else if (layoutId == R.layout.fragment_storefrontgroup) {
            checkTag(tag, "fragment_storefrontgroup");
            return new FragmentStorefrontgroupBinding(component, view);
        } else if (layoutId == R.layout.fragment_audio_actions) {
            checkTag(tag, "fragment_audio_actions");
            return new FragmentAudioActionsBinding(component, view);
        } else if (layoutId == R.layout.fragment_mini_audio_player) {
            checkTag(tag, "fragment_mini_audio_player");
            return new FragmentMiniAudioPlayerBinding(component, view);
        } else if (layoutId == R.layout.view_audio_header_queue) {
            checkTag(tag, "view_audio_header_queue");
            return new ViewAudioHeaderQueueBinding(component, view);
        }
        // A layout id outside the twelve above gives null, and no tag check is made for it.
        return null;
    }

    /**
     * Throws instead of returning null, so the error shows the tag that was actually found. For
     * example, for "fragment_paywall" the expected tag is "layout/fragment_paywall_0". A view
     * tagged null or "layout/fragment_content_0" raises IllegalArgumentException.
     */
    private static void checkTag(Object tag, String layout) {
        if (!("layout/" + layout + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + layout + " is invalid. Received: " + tag);
        }
    }

    /**
     * This overload is for bindings that span several root views. It always returns null here, so
     * none of the mapped layouts can be bound that way.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * Reverses the tag check. The tag must match exactly, including the "layout/" prefix and "_0"
     * suffix: "layout/activity_log_0" gives R.layout.activity_log, but "activity_log" gives 0.
     */
    @Override
    public int getLayoutId(String tag) {
        // A switch on a null String throws NullPointerException, so null is turned into 0 before
        // the switch.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_content_0":
                return R.layout.activity_content;
            case "layout/activity_log_0":
                return R.layout.activity_log;
            case "layout/activity_sub_setting_0":
                return R.layout.activity_sub_setting;
            case "layout/activity_web_content_0":
                return R.layout.activity_web_content;
            case "layout/fragment_content_0":
                return R.layout.fragment_content;
            case "layout/fragment_onboarding_0":
                return R.layout.fragment_onboarding;
            case "layout/fragment_paywall_0":
                return R.layout.fragment_paywall;
            case "layout/fragment_timelinegroup_0":
                return R.layout.fragment_timelinegroup;
            case "layout/fragment_storefrontgroup_0":
                return R.layout.fragment_storefrontgroup;
            case "layout/fragment_audio_actions_0":
                return R.layout.fragment_audio_actions;
            case "layout/fragment_mini_audio_player_0":
                return R.layout.fragment_mini_audio_player;
            case "layout/view_audio_header_queue_0":
                return R.layout.view_audio_header_queue;
            // 0 is never a valid resource id, so it marks a tag that no layout here owns.
            default:
                return 0;
        }
    }

    /**
     * Only BR id 0, the library's "_all" entry, has a name here; every other id maps to null.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return localId == 0 ? "_all" : null;
    }
}
