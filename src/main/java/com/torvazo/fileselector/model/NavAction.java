/*
 * Kinds of navigation passed to ExplorerView.navigate together with a view spec.
 */
package com.torvazo.fileselector.model;

public enum NavAction {

	NONE,
	BACK,
	RELOAD,
	EXPLORE,
	OPERATE
}
