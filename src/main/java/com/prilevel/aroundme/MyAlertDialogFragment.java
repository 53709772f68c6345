/*
 * Builds the app's alert dialogs, selected by an integer id. The newInstance factories store the
 * id and an optional message in the fragment arguments, and onCreateDialog reads them back to
 * configure a builder from AlertDialogUtils. The cases cover location services being off or slow,
 * an opt-in prompt for weather notifications, and a plain custom message. The weather answer is
 * saved to the default preferences and then applied through LoggingReceiver. Because the weather
 * factory returns null once that preference is already true, callers must handle a null fragment.
 */
package com.prilevel.aroundme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.consts.Consts;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.PrefsUtils;

public class MyAlertDialogFragment extends DialogFragment{

	/**
	 * Maps two debug push names to the weather dialog and returns null for any other string;
	 * debugPush must not be null, since a switch on a null String throws NullPointerException.
	 */
	public static MyAlertDialogFragment newInstance(String debugPush , Context context) {
		switch (debugPush) {
		case "AlertWeaterPush":
		case "AlertWeaterPush2":
	 		return newInstance(Consts.DIALOG_WEATHER_NOTIFICATION, context);
		default:
			return null;
		}
	}
	
	public static MyAlertDialogFragment newInstance(int id, Context context) {
        return newInstance(id, null, context);
	}
	
	public static MyAlertDialogFragment newInstance(int id, String message, Context context) {
		MyAlertDialogFragment frag = new MyAlertDialogFragment();

		//Not showing the weather alert if the weather silent push preference is already on
		if(id == Consts.DIALOG_WEATHER_NOTIFICATION && PrefsUtils.getBoolFromPreference(R.string.pref_WeatherSilentPush_key, context, R.bool.pref_WeatherSilentPush_def)){
			return null;
		}
		// The id and message go into the arguments Bundle because fragment arguments are kept when
		// the system recreates the fragment.
		Bundle args = new Bundle();
		args.putInt("id", id);
		if(message != null)
			args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This relies on the arguments set by newInstance; an id that matches no case below
        // produces a dialog with only what AlertDialogUtils configured.
        int id = getArguments().getInt("id");
        final FragmentActivity fragmentActivity = getActivity();
        
		AlertDialog.Builder builder = AlertDialogUtils.builder(fragmentActivity);

        switch(id){
        case Consts.LOCATION_SERVICE_OFF:        	
        	builder.setTitle("GPS error")
                   .setMessage(getString(R.string.locationserviceoffpleaseenable))
                   .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {@Override
					public void onClick(
							DialogInterface arg0,
							int arg1) {           }})
                   .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int which) {
                   		Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                   		// The location settings screen is launched through the fragment with
                   		// request code 0.
                   		MyAlertDialogFragment.this.startActivityForResult(i, 0);
                   }});
        	break;
        case Consts.LOCATION_SERVICE_LOW:
        	builder.setTitle("GPS error")
            .setMessage(getString(R.string.locationserviceslowtrylater))
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {@Override
			public void onClick(
					DialogInterface arg0,
					int arg1) {           }});        
        	break;
        case Consts.DIALOG_WEATHER_NOTIFICATION:
        	// DialogFragment applies its own cancelable flag over the builder's.
        	setCancelable(false);
        	builder.setTitle(R.string.aroundmeweather)
            .setMessage(R.string.weatherenablenotification)
                   .setCancelable(false)
                   .setPositiveButton(R.string.enableweather, new DialogInterface.OnClickListener() {
                       // apply updates the in-memory preferences at once and writes to disk later,
                       // so switchWeatherBasedOnPref, called next, already sees the new value.
                       public void onClick(DialogInterface dialog, int id) {
                           //Saving the selection to default prefs
                           PreferenceManager.getDefaultSharedPreferences(fragmentActivity)
                                   .edit()
                                   .putBoolean(fragmentActivity.getString(R.string.pref_WeatherSilentPush_key), true)
                                   .apply();
                           
                           //Enabling based on the preference
                           LoggingReceiver.switchWeatherBasedOnPref(fragmentActivity);
                       }
                   })
                   .setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() {
                       // Uses the same save-then-switch order as the positive button, but stores
                       // false.
                       public void onClick(DialogInterface dialog, int id) {
                           //Saving the selection to default prefs
                           PreferenceManager.getDefaultSharedPreferences(fragmentActivity)
                                   .edit()
                                   .putBoolean(fragmentActivity.getString(R.string.pref_WeatherSilentPush_key), false)
                                   .apply();	
                           
                           //Disabling based on the preference
                           LoggingReceiver.switchWeatherBasedOnPref(fragmentActivity);
                       }
                   });
        	break;
        case Consts.DIALOG_CUSTOM_MESSAGE:
        	  // The message comes from the "message" argument, which newInstance sets only when
        	  // one was given.
        	  builder.setMessage(getArguments().getString("message"))
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {@Override
			public void onClick(DialogInterface arg0, int arg1) {}});
        	break;
        }
        return builder.create();
    }
}
