/*
 * Sets the theme before super.onCreate, because views built there take the current theme, then
 * starts the SDK once the activity exists.
 */
package com.syvora.game;

import android.os.Bundle;

import com.evrivel.mobile.eossdk.EOSSDK;

import org.godotengine.godot.GodotActivity;

/**
 * The game's main activity: the engine's activity with the game's theme and the SDK.
 */
public class GodotApp extends GodotActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.GodotAppMainTheme);
		super.onCreate(savedInstanceState);
		EOSSDK.init(this);
	}
}
