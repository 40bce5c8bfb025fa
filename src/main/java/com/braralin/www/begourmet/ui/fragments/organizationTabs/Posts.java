/*
 * Inflates the fragment_posts layout and shows it with no data bound.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;

public class Posts extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_posts, container, false);
    }

    /**
     * No views are wired or loaded after inflation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
