/*
 * Shows the settings screen full-screen from the pref XML and provides static helpers that read
 * each boolean setting from the default shared preferences. KidsPaint calls these helpers each
 * time it needs a value, so a change applies as soon as it is read again.
 */
package mimetix.kidspaint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class Preference extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) ;
		addPreferencesFromResource(R.xml.pref);
	}

	static public boolean getBackground(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// True, the default, means a black background.
		return prefs.getBoolean("background", true);
	}
	
	static public boolean canShake(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("shake", true);
	}
	
	static public boolean confirmClear(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Off by default, so clears happen without asking.
		return prefs.getBoolean("clear", false);
	}
	
	static public boolean isThickLine(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Thick lines are the default.
		return prefs.getBoolean("thickline", true);
	}
}
