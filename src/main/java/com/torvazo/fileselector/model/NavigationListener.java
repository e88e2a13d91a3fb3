/*
 * Receives menu navigation: the chosen item, the explorer type and extras.
 */
package com.torvazo.fileselector.model;

import android.os.Bundle;

public interface NavigationListener {

	public void onNavigation(MenuItem item, ExplorerType type, Bundle extras);

}
