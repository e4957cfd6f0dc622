package com.altero.pugpigbolt.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.util.Display;

/**
 * The metered paywall's banner under a story read free: how many of the free stories have been read.
 */
public class MeteredBannerFragment extends Fragment {

    private static final String TEXT = "TEXT";

    public static MeteredBannerFragment create(String text) {
        MeteredBannerFragment fragment = new MeteredBannerFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TEXT, text);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView banner = new TextView(inflater.getContext());
        int padding = Display.dpToPixels(16);
        banner.setPadding(padding, padding, padding, padding);
        banner.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.fullscreen_mask_color, null));
        banner.setTextColor(Color.WHITE);
        banner.setText(requireArguments().getString(TEXT));
        return banner;
    }
}
