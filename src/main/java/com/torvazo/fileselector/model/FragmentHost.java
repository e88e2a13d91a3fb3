package com.torvazo.fileselector.model;

import android.support.v4.app.Fragment;

/**
 * Lets a screen have fragments shown and banner ads loaded by its host.
 */
public interface FragmentHost {

	public void showFragment(Fragment fragment);
	public void loadBannerAd();

}
