package com.torvazo.fileselector.model;

import android.support.v4.app.Fragment;

/**
 * Lets a screen have fragments shown by its host, and tell it when loading failed.
 */
public interface FragmentHost {

	public void showFragment(Fragment fragment);
	public void onLoadFailed();

}
