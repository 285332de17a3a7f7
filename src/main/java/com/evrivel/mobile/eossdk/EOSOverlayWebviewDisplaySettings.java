/*
 * Plain mutable settings read by EOSOverlayBrowser.LayoutFor: X and Y become left and top margins,
 * Width and Height the frame's size, and Visible its visibility.
 */
package com.evrivel.mobile.eossdk;

import android.view.ViewGroup;

/**
 * Where the overlay stands over the activity, in pixels, and whether it shows. The defaults fill
 * the activity and show it.
 */
public class EOSOverlayWebviewDisplaySettings {
	public int X = 0;
	public int Y = 0;
	public int Width = ViewGroup.LayoutParams.MATCH_PARENT;
	public int Height = ViewGroup.LayoutParams.MATCH_PARENT;
	public boolean Visible = true;

	public EOSOverlayWebviewDisplaySettings() {}
}
