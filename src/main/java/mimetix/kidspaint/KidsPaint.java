/*
 * Hosts a full-screen finger-painting screen for KidsPaintView. onCreate fixes the orientation,
 * measures the display, loads a child-directed ad and starts the view either with a picture shared
 * into the activity or with a cleared background and a logo toast. Menu items, hardware keys and
 * accelerometer shakes then drive the view through its clear, undo, gradient, color-cycle and
 * picture methods. The static size and ad fields are shared with KidsPaintView, so they must be
 * set before setContentView inflates it. The showDialog flag stops shakes from stacking clear
 * dialogs, and the pref flag makes onResume reload settings only after the settings screen was
 * opened.
 */
package mimetix.kidspaint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

@SuppressLint("NewApi")
public class KidsPaint extends Activity implements SensorEventListener {

	/**
	 * Off-screen copy used by the save action; it is created on the first save, sized to the
	 * display width and the view height at that time, and every later save draws over the same
	 * bitmap.
	 */
	Bitmap bitmap = null;
	KidsPaintView view;
	Canvas canvas;
	Random rnd = new Random();
	private SensorManager sensorManager;
	int bgcolor = Color.BLACK;
	/**
	 * Ad state is static so KidsPaintView's touch handler can call hideAd without a reference to
	 * this activity; adTimer holds the time in milliseconds of the last hide or show.
	 */
	static AdView adView;
	static int height; 
	static int width;
	static boolean showAd = true;
	static long adTimer = 0;
	/**
	 * Acceleration in m/s² that a single axis must exceed to count as a shake: 15 when clearing
	 * asks for confirmation, 18 otherwise, so an unconfirmed clear needs a harder shake.
	 */
	int shakeLimit = 15;
	/**
	 * True while a confirmation dialog is open; onSensorChanged ignores shakes then, so a
	 * continued shake does not open more dialogs.
	 */
	boolean showDialog = false;
	/**
	 * Set when the settings screen is launched, so that onResume re-reads the preferences once on
	 * return.
	 */
	boolean pref = false;
	boolean tablet = false;
	int build;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();

		// Locks the orientation the activity started in, so the screen does not rotate while
		// painting.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Keeps only the size bits of screenLayout; large and xlarge screens count as tablets,
		// which suppresses the shake hint below.
		final int layout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ;

		tablet = layout == Configuration.SCREENLAYOUT_SIZE_LARGE || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE ;

		Display display = getWindowManager().getDefaultDisplay();
		// Must run before setContentView, because KidsPaintView's constructor and static fields
		// read these values.
		width = display.getWidth();
		height = display.getHeight();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		build = android.os.Build.VERSION.SDK_INT ;
		
		// requestWindowFeature only takes effect before setContentView, so this has to stay above
		// it.
		if (build < android.os.Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_NO_TITLE) ;

		if (build >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			getActionBar().setHomeButtonEnabled(true);
		
		setContentView(R.layout.main);
		adView = findViewById(R.id.adView) ;
		adView.loadAd(new AdRequest.Builder().tagForChildDirectedTreatment(true).build());		
		view = findViewById(R.id.paint);
		view.setKeepScreenOn(true);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

		// The background preference defaults to true, which maps to black; false gives white.
		bgcolor = Preference.getBackground(this) ? Color.BLACK : Color.WHITE;

		view.clearScreen(bgcolor);
		shakeLimit = Preference.confirmClear(this) ? 15 : 18;

		Intent intent = getIntent() ;
		String action = intent.getAction() ;
		// When the activity is started by a share, the shared stream becomes the background
		// picture; failures while opening or decoding it end in the catch and show a toast.
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM) ;
			
			try {
				InputStream in = getContentResolver().openInputStream(uri) ;
				try {
					view.setPicture(BitmapFactory.decodeStream(in));
				} finally {
					// Runs even if decoding throws, so the stream is always closed once it has
					// been opened.
					in.close() ;
				}
			} catch (Exception e) {
				Toast.makeText(this, "No picture found.", Toast.LENGTH_SHORT).show();
			}
		} else {
			view.clearScreen(bgcolor);
			Toast tst = Toast.makeText(this, R.string.app_name, Toast.LENGTH_SHORT) ;
			ImageView iview = new ImageView(this) ;
			iview.setImageResource(R.drawable.logo) ;
			tst.setView(iview) ;
			// Halves the default toast offsets so the logo sits closer to the centre of the
			// screen.
			tst.setGravity(Gravity.CENTER, tst.getXOffset() / 2, tst.getYOffset() / 2);
			tst.show() ;
			if (!tablet && Preference.canShake(this))
				Toast.makeText(this, R.string.shake, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered here and removed in onPause, so the accelerometer is read only while the
		// activity is in the foreground.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		// Each resume, like each sensor event, tries to bring the ad back; showAd acts only once
		// the ad has been hidden for more than 3 seconds.
		showAd();
    
		// Runs only after a return from the settings screen; a changed background goes through
		// setColor, which keeps the existing strokes, unlike clearScreen.
		if (pref) {
			pref = false;
			int color = Preference.getBackground(this) ? Color.BLACK : Color.WHITE ;
			if (bgcolor != color) {
				bgcolor = color;
				view.setColor(bgcolor);
			}
			shakeLimit = Preference.confirmClear(this) ? 15 : 18;
			view.setSize(Preference.isThickLine(this));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}


	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor mySensor = event.sensor;

		showAd() ;

		// Each axis is compared with shakeLimit on its own; with a limit of 15, readings of (3,
		// 16, 9) trigger a clear, but (12, 12, 12) do not. With confirmation on, the dialog sets
		// showDialog, which blocks further shakes until it closes.
		if (Preference.canShake(this) && mySensor.getType() == Sensor.TYPE_ACCELEROMETER && !showDialog) {
			if ((Math.abs(event.values[0]) > shakeLimit ||
					Math.abs(event.values[1]) > shakeLimit || Math.abs(event.values[2]) > shakeLimit))
				if (Preference.confirmClear(this)) {
					clearScreen();
				}
				else
					view.clearScreen(bgcolor);
		}
	}

	@Override
	public void onAttachedToWindow() {
		// Applies only to SDK levels 9 through 13, that is, above Froyo and below Ice Cream
		// Sandwich.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Window window = getWindow();
			// keyguard window type
			window.setType(2004) ;
		}
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = true;
		// One random opaque color per key press, used only by the D-pad gradient cases.
		int color = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)) ;
		// Every key press ends color cycling before the key is handled.
		view.stopColorCycle() ;
		
		switch (keyCode) {

		case KeyEvent.KEYCODE_HOME:
			view.clear();
			break;
		// Back removes one stroke at a time and, once none are left, only clears; either way the
		// key is consumed, so it never closes the activity here.
		case KeyEvent.KEYCODE_BACK:
			if (view.lines.size() > 0)
				view.undo() ;
			else
				view.clear();
			break;
		case KeyEvent.KEYCODE_CALL:
			clearScreen();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			view.setVerticalGradient(color, Color.BLACK) ;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			view.setVerticalGradient(Color.BLACK, color) ;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			view.setHorizontalGradient(color, Color.BLACK) ;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			view.setHorizontalGradient(Color.BLACK, color) ;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			view.setRadialGradient(color, Color.BLACK) ;
			break;
		case KeyEvent.KEYCODE_SEARCH:
			view.colorCycle() ;
			break ;

		// Keys not handled above go to the default handling, and its result is returned.
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		view.stopColorCycle() ;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// The camera item is removed on devices that report no camera feature.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			menu.removeItem(R.id.camera);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		view.stopColorCycle() ;
		switch (item.getItemId()) {
		case android.R.id.home:
		      // The action-bar home button hides the ad; showAd brings it back once 3 seconds have
		      // passed without a touch.
		      hideAd(); 
		      break;
		case R.id.undo:
			// Undo with no strokes left clears to the background color, which also replaces any
			// picture or gradient.
			if (view.lines.size() > 0)
				view.undo() ;
			else
				view.clearScreen(bgcolor);
			break;
		case R.id.cycle:
			view.colorCycle();
			break;
		case R.id.color:
			// Picks one of three gradient kinds at random; the channels are limited to 0–127, so
			// both ends stay at half intensity or less.
			int dir = rnd.nextInt(3) ;
			int color1 = Color.rgb(rnd.nextInt(128), rnd.nextInt(128), rnd.nextInt(128)) ;
			int color2 = Color.rgb(rnd.nextInt(128), rnd.nextInt(128), rnd.nextInt(128)) ;
			if (dir == 0)
				view.setVerticalGradient(color1, color2) ;
			else if (dir == 1)
				view.setHorizontalGradient(color1, color2) ;
			else
				view.setRadialGradient(color1, color2);
			break;
		case R.id.clear:
			if (Preference.confirmClear(this))
				clearScreen();
			else
				view.clearScreen(bgcolor);
			break;
		case R.id.album:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// The menu item id doubles as the request code, so onActivityResult switches on the
			// same ids.
			startActivityForResult(intent, R.id.album);
			break ;
		case R.id.camera:
			Intent intentCam = new Intent("android.media.action.IMAGE_CAPTURE");
			// The camera app writes its photo to a fixed file in external storage;
			// onActivityResult reads and then deletes that same file.
			intentCam.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(Environment.getExternalStorageDirectory(), "camera.jpg" ) ) );
			startActivityForResult(intentCam, R.id.camera);
			break;

		case R.id.save:
			// Renders the view, background included, into the off-screen bitmap before inserting
			// it into the media store; a null result and an exception both report a disk error.
			drawBitmap();
			try {
				String fileURL = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "KidsPaint",  "Picture");
				if (fileURL != null)
					Toast.makeText(this, R.string.saved, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this, R.string.disk_error, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, R.string.disk_error, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.pref:
			// Tells onResume to reload the settings when this activity comes back to the front.
			pref = true;
			startActivity(new Intent(this, Preference.class));
			break;

		case R.id.apps:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
			break;

		case R.id.exit:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Asks before clearing. showDialog is set first and is reset by OK, Cancel, dismissal or a
	 * failure to build the dialog, so shakes resume in each case; only OK clears the strokes and
	 * the background.
	 */
	public void clearScreen()
	{
		try {
			showDialog = true;
			view.stopColorCycle() ;
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(android.R.string.dialog_alert_title);
			ad.setIcon(R.drawable.clear);
			ad.setMessage(getResources().getString(R.string.clear) + "?");
			ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg) {
					view.clearScreen(bgcolor);
					showDialog = false;
				}
			});
			ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg) {
					showDialog = false;
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					showDialog = false;
				}
			});
			ad.show();
		} catch (Exception e) { showDialog = false; }
	}

	/**
	 * Asks before closing the activity; only OK finishes it, while Cancel or dismissal resets
	 * showDialog.
	 */
	private void exit()
	{
		try
		{
			showDialog = true;
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(android.R.string.dialog_alert_title);
			ad.setIcon(R.drawable.exit);
			ad.setMessage(getResources().getString(R.string.exit) + "?");
			ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg){ 
					KidsPaint.this.finish();
				}
			});
			ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg){
					showDialog = false;

				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					showDialog = false;
				}
			});
			ad.show();
		} catch (Exception e) { showDialog = false; }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are the menu item ids; results other than RESULT_OK are ignored, and load
		// or decode failures show an error toast.
		switch (requestCode) {
		case R.id.album:
			if (resultCode == Activity.RESULT_OK) {
				try {
					InputStream in = getContentResolver().openInputStream(data.getData()) ;
					try {
						view.setPicture(BitmapFactory.decodeStream(in));
					} finally {
						in.close() ;
					}
				} catch (Exception e) {
					Toast.makeText(KidsPaint.this, R.string.error, Toast.LENGTH_LONG).show() ;
				}
			}
			break ;

		case R.id.camera:
			if (resultCode == Activity.RESULT_OK) {
				try {
					// Same file name that the capture request passed as its output, so the photo
					// read here is the one just taken.
					File file = new File(Environment.getExternalStorageDirectory(), "camera.jpg" ) ;
					view.setPicture(BitmapFactory.decodeFile(file.toString()));
					file.delete() ;
				} catch (Exception e) {
					Toast.makeText(KidsPaint.this, R.string.error, Toast.LENGTH_LONG).show() ;
				}
			}
			break ;
		}


	}

	/**
	 * Creates the bitmap and its canvas only when none exists yet, then draws the current view
	 * onto it.
	 */
	private void drawBitmap()
	{
		if (bitmap == null)
		{
			bitmap = Bitmap.createBitmap(width, view.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
		view.draw(canvas);
	}

	/**
	 * Shows the ad only if it is hidden and more than 3000 ms have passed since the last hide or
	 * show; for example, if it was hidden at t=10000, a call at 12500 does nothing and a call at
	 * 13100 shows it and sets adTimer to 13100.
	 */
	static void showAd()
	{
		if (!showAd)
		{
			long current = System.currentTimeMillis();
			if (current - adTimer > 3000) 
			{
				adTimer = current;
				adView.setVisibility(View.VISIBLE);
				showAd = true;
			}
		}
	}

	/**
	 * Each call restarts the 3-second wait even when the ad is already hidden, so continuous
	 * touching keeps it hidden.
	 */
	static void hideAd()
	{
		if (showAd)
		{
			adView.setVisibility(View.INVISIBLE);
			showAd = false;
		}
		adTimer = System.currentTimeMillis();
	}
}
