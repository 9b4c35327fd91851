/*
 * Builds the introduction as a single ViewPager made in code, with IntroScreenAdapter supplying
 * its pages; newInstance takes no arguments, so the fragment carries no state of its own to
 * restore.
 */
package com.telderen.appfetch.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telderen.appfetch.adapters.IntroScreenAdapter;

/**
 * The introduction shown over the main screen on the very first launch: IntroScreenAdapter's pages
 * in a pager. Back leaves it.
 */
public class IntroductionFragment extends Fragment {

    public static IntroductionFragment newInstance() {
        return new IntroductionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager is built in code rather than inflated, and it is returned as the fragment's
        // whole view.
        ViewPager pager = new ViewPager(getActivity());
        pager.setAdapter(new IntroScreenAdapter(getActivity()));
        // Opaque and clickable, so the main screen below neither shows nor takes the taps.
        pager.setBackgroundColor(Color.WHITE);
        pager.setClickable(true);
        return pager;
    }
}
