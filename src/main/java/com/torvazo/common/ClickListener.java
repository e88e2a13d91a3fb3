package com.torvazo.common;

import android.view.View;

/**
 * Base of the app's click handlers; subclasses implement onClick.
 */
public abstract class ClickListener implements View.OnClickListener {
}
