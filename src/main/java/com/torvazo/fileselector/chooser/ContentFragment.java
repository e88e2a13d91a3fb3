/*
 * Shows an AboutView, created with false as its second argument, as the fragment's whole content
 * view.
 */
package com.torvazo.fileselector.chooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.comps.AboutView;

public class ContentFragment extends BaseChooserFragment {

    public ContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return new AboutView(getContext(), false);
    }

}
