/*
 * Decides once a day whether to post a weather notification, downloads the forecast text for the
 * device's position, and reschedules itself through WeatherAlarmReceiver. Work arrives through
 * enqueueWork and runs in onHandleWork on the JobIntentService background thread. onHandleWork
 * runs a fixed chain of gates: preferences, same day, early hour, fresh location, connectivity,
 * download, then non-empty text. A failed gate returns after setting the matching alarm. On
 * success the text is trimmed and combined with geocoded place names in
 * clearAndShowLocalNotification, and the day is then saved in SharedPreferences.
 */
package com.prilevel.aroundme;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.prilevel.consts.Consts;
import com.prilevel.util.PrefsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherSchedulingService extends JobIntentService {

    private static final String TAG = WeatherSchedulingService.class.getSimpleName();

    /**
     * Every enqueue for this service must use the same job id, so this constant is passed on every
     * call.
     */
    private static final int JOB_ID = 32981;

    /**
     * Maximum age of an already known location that can still be used
     * for requesting the weather.
     */
    private static final long TIME_BEST_LAST_LOCATION_VALID = 12 * (60 * 60 * 1000);

    /*
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // Delegates to JobIntentService, which queues the intent and later delivers it to
        // onHandleWork off the main thread.
        enqueueWork(context, WeatherSchedulingService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Consts.LogD(TAG, "onHandleWork");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // This is the one exit that schedules no alarm, so the chain stops here until something
        // enqueues work again.
        if (pref == null) {
            Consts.LogD(TAG, "Preference unavailable.");
            return;
        }

        /*
         * Controlla che la notifica non sia già stata mostrata oggi
         */
        Calendar calendar = Calendar.getInstance();
        // Only the day of the month (1–31) is stored and compared, not the month or the year.
        int todayDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        String prefKey = getResources().getString(R.string.pref_LastDayOfWeatherNotification_key);
        int lastDay = pref.getInt(prefKey, -1);

        /*
         * Se il giorno dell'ultima notifica non e' ancora stato salvato,
         * imposta il giorno corrente come ultimo giorno in cui
         * e' stata effettuata la notifica
         */
        if (lastDay == -1) {
            // On the first run, today is recorded before the comparison below, so that run ends as
            // "already notified" and the first notification can come the next day at the earliest.
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(prefKey, todayDayOfMonth);
            edit.apply();
            lastDay = todayDayOfMonth;
        }

        /*
         * Controlla che ancora non sia stata inviata la notifica oggi
         */
        if (todayDayOfMonth == lastDay) {
            // Both this branch and the success path schedule tomorrow's alarm, so at most one
            // notification is posted per stored day value.
            WeatherAlarmReceiver.startTomorrowRecurringAlarm(this);
            Consts.LogD(TAG, "Already notified today.");
            return;
        }

        /*
         * Controlla che non sia troppo presto per la notifica meteo.
         */
        if (hour < 5){
            // Runs from 00:00 to 04:59 reschedule for later today instead of tomorrow, since
            // today's notification is still pending.
            WeatherAlarmReceiver.startTodayRecurringAlarm(this);
            Consts.LogD(TAG, "Too early.");
            return;
        }

        /*
         * Controlla se la posizione dell'utente e' disponibile ed attendibile
         */
        Location loc = getLastKnownLocation(this);

        // A null location means the permission is missing, there is no fix from the last 12 hours,
        // or the coordinates are out of range, and each of these retries later.
        if (loc == null){
            WeatherAlarmReceiver.startLaterOnAlarm(this);
            Consts.LogD(TAG, "Valid location not found.");
            return;
        }

        /*
         * Controlla che la connessione sia disponibile
         */
        if (!isOnline(this)){
            WeatherAlarmReceiver.startLaterOnAlarm(this);
            Consts.LogD(TAG, "Connection not available");
            return;
        }

        /*
         * tenta di scaricare i dati del meteo
         */
        String weatherKeyPref = PrefsUtils.getStringFromPreference(R.string.pref_Wheater_key, this,
                R.string.pref_Wheater_def);
        // The scheme and host default to these values unless the stored preference parses as a URI
        // that carries both.
        URI weatherUri = null;
        String scheme = "https";
        String authority = "forecast-service.example";

        try {
            // A preference without a scheme, such as a bare key, can still parse, but getScheme
            // returns null, so the defaults stay in use.
            weatherUri = new URI(weatherKeyPref);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG, "URISyntaxException: " + e.getMessage());
        }

        // A parsed preference replaces both defaults only when it has a scheme and an authority
        // of its own.
        if (weatherUri != null && weatherUri.getScheme() != null && weatherUri.getAuthority() != null) {
            scheme = weatherUri.getScheme();
            authority = weatherUri.getAuthority();
        }

        String formattedQuery = getFormattedQuery(loc);
        JSONObject json = null;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in the query,
            // and toASCIIString escapes any non-ASCII ones, before the string reaches URL.
            URI uri = new URI(scheme, authority, "/v1/search_forecast", formattedQuery, "");
            json = loadFromNetwork(uri.toASCIIString());
        } catch (URISyntaxException ex) {
            Consts.LogE(TAG, "Malformed uri: " + ex.getMessage());
        } catch (IOException ex) {
            Consts.LogE(TAG, "Network Exception: " + ex.getMessage());
        } catch (JSONException ex) {
            Consts.LogE(TAG, "JSON parsing Exception: " + ex.getMessage());
        }

        // A malformed URI, an I/O failure or invalid JSON all leave json null and lead to the same
        // retry.
        if (json == null) {
            WeatherAlarmReceiver.startLaterOnAlarm(this);
            Consts.LogE(TAG, "No data downloaded");
            return;
        }

        // optString returns an empty string when the key is absent, so a missing field and an
        // empty field are handled alike.
        String notification = json.optString("notification");
        if (notification.length() == 0){
            WeatherAlarmReceiver.startLaterOnAlarm(this);
            Consts.LogE(TAG, "Unaxpected data downloaded");
            return;
        }

        /*
         * Rimuove gli ultimi due caratteri e ricava il nome della localita
         */
        HashMap<String, String> locationNames = parsedCountryName(loc);

        // The guard keeps substring from throwing on a one-character text, which is shown
        // unchanged.
        if (notification.length() >= 2) {
            notification = notification.substring(0, notification.length() - 2);
        }

        // The notification is posted before the day is saved, so the day is only recorded after
        // posting was attempted.
        clearAndShowLocalNotification(this, notification, locationNames);

        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(prefKey, todayDayOfMonth);
        edit.apply();

        WeatherAlarmReceiver.startTomorrowRecurringAlarm(this);
        Consts.LogD(TAG, "Success");
    }

    /**
     * Restiuisce l'ultima posizione conosciuta, tra tutte le fornite dai provider di posizione,
     * se non e' nulla, se e' valida e se non e' antecedente a TIME_BEST_LAST_LOCATION_VALID
     * millisecondi dall'ora corrente.
     */
    private Location getLastKnownLocation(Context aContext) {
        // Without fine-location permission no provider is queried, and the caller sees the same
        // null as for a stale fix.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The limit is 12 × 3,600,000 = 43,200,000 ms, so only fixes taken within the last 12
        // hours count as fresh.
        long maxTime = System.currentTimeMillis() - TIME_BEST_LAST_LOCATION_VALID;

        LocationManager lm = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);

        if (lm == null) return null;

        // Long.MIN_VALUE and Float.MAX_VALUE mean that no fix has been chosen yet.
        Location retLoc = null;
        long recentTime = Long.MIN_VALUE;
        float bestAccuracy = Float.MAX_VALUE;

        for (String provider : lm.getAllProviders()) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc != null) {
                float accuracy = loc.getAccuracy();
                long time = loc.getTime();

                // Among fresh fixes, the smallest accuracy radius wins, and the first provider
                // wins a tie. A fix exactly as old as maxTime matches neither branch.
                if (time > maxTime && accuracy < bestAccuracy) {
                    bestAccuracy = accuracy;
                    recentTime = time;
                    retLoc = loc;
                } else if (time < maxTime && bestAccuracy == Float.MAX_VALUE && time > recentTime) {
                    recentTime = time;
                    retLoc = loc;
                }
            }
        }

        // Fresh fixes always move recentTime above maxTime, while older fixes never do, so only a
        // fix from the last 12 hours can be returned here.
        if (recentTime > maxTime) {
            Consts.LogD(TAG, "Found acceptable location from location manager");
            return isLocationValid(retLoc) ? retLoc : null;
        } else {
            Consts.LogD(TAG, "Acceptable location not found.");
            return null;
        }
    }

    /**
     * Controlla che la longitudine e la latitudine siano valori
     * consentiti.
     */
    private boolean isLocationValid(Location location) {
        if (location == null) {
            return false;
        }

        // NaN fails every comparison, so it is rejected separately before the range checks.
        return !(Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude()))
                && !(location.getLatitude() < -90.0 || location.getLatitude() > 90.0)
                && !(location.getLongitude() < -180.0 || location.getLongitude() > 180.0);
    }

    /**
     * Usa il geocoder per ricavare le informazioni corrispondenti
     * alla località della location fornita.
     */
    private HashMap<String, String> parsedCountryName(Location aLocation) {
        // Both keys are always put into the map, so callers get empty strings rather than null
        // when the geocoder is missing, fails or finds nothing.
        HashMap<String, String> map = new HashMap<>();

        String parsed_address = "";

        String city = "";
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(this);

            List<Address> addresses = null;

            try {
                addresses = geocoder.getFromLocation(aLocation.getLatitude(), aLocation.getLongitude(), 1);
            } catch (Exception e) {
                Consts.LogD(TAG, "Geocoder error.");
            }

            // Only the first match is used, because getFromLocation was asked for at most one
            // result.
            if (addresses != null && addresses.size() > 0) {

                String country = "";
                String subAdminArea;

                Address address = addresses.get(0);
                String locality = address.getLocality();
                if (locality != null)
                    parsed_address += locality;

                city += locality != null ? locality : "";

                subAdminArea = address.getSubAdminArea();
                if (subAdminArea != null)
                    parsed_address += (parsed_address.length() > 0 ? ", " : "") + subAdminArea;

                // Parts are joined with ", " only between present values. For example, locality
                // "A", no sub-admin area and country "B" give "A, B".
                country = address.getCountryName();
                if (country != null)
                    parsed_address += (parsed_address.length() > 0 ? ", " : "") + country;

                Consts.LogD(TAG, "Geocoder success. Parsed: " + parsed_address + ". From: " + address);
            }
        }
        map.put("city", city);
        map.put("parsed_address", parsed_address);

        return map;
    }

    private String getFormattedQuery(Location aPos) {

        // The example query for a Milan-like position in Italian is
        // "lat=45.46&lon=9.19&lang=it&metric=1".
        String language = Locale.getDefault().getLanguage();
        String units = PrefsUtils.getStringFromPreference(R.string.pref_UpdateUnits_key,
                getApplicationContext(), "");

        // Only the exact value "mi" selects imperial units (metric=0). Any other value, including
        // the "" default, sends metric=1.
        boolean imperial = units.equals("mi");

        return "lat=" + aPos.getLatitude()
                + "&lon=" + aPos.getLongitude()
                + "&lang=" + language
                + "&metric=" + (imperial ? 0 : 1);
    }

    private JSONObject loadFromNetwork(String urlString) throws JSONException, IOException {
        InputStream stream = null;
        try {
            // The finally block closes the stream whether reading or JSON parsing succeeds or
            // throws.
            stream = downloadUrl(urlString);
            return readIt(stream);

        } finally {

            if (stream != null) {
                stream.close();
            }
        }

    }

    private InputStream downloadUrl(String urlString) throws IOException {
        URL url;
        HttpURLConnection urlConnection;

        Consts.LogD(TAG, urlString);

        url = new URL(urlString);
        urlConnection = (HttpURLConnection) url.openConnection();

        // Times are in milliseconds: 10 s to wait for data and 15 s to establish the connection.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("GET");

        urlConnection.setDoInput(true);
        urlConnection.connect();

        // For an HTTP error status, getInputStream throws an IOException, which onHandleWork
        // catches and turns into a later retry.
        return urlConnection.getInputStream();
    }

    private JSONObject readIt(InputStream aStream) throws JSONException, IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(aStream, "UTF-8"));

        String line;

        // readLine drops line terminators, so the lines are concatenated without separators. This
        // suits JSON, where those newlines are only whitespace.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        reader.close();

        // A body that is not a JSON object makes this throw JSONException, which reaches
        // onHandleWork through loadFromNetwork.
        return new JSONObject(sb.toString());
    }

    private void clearAndShowLocalNotification(Context context, String message, HashMap<String, String> namesAndAddress) {

        // The regex "\n" splits on newline characters, so "Sunny\nMax 20" becomes two parts.
        List<String> parts = Arrays.asList(message.split("\\n"));

        int size = parts.size();
        NotificationCompat.InboxStyle style = null;

        // A single line uses no expanded style and relies on the content text alone. Several lines
        // get an inbox layout with the full address as the last line.
        if (size > 1) {
            style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle("Weather");

            //create the associates inbox lines via addLine method
            for (int n = 0; n < size; n++) {
                style = style.addLine(parts.get(n));
            }
            style = style.addLine(namesAndAddress.get("parsed_address"));
        }

        Intent launchIntent = new Intent(context, AroundMe.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_IMMUTABLE gives a PendingIntent that opens the launcher
        // activity in a new task when the notification is tapped.
        PendingIntent pendingIntentLaunch = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        String channelId;

        // Both branches use the same channel id, but the channel object is only created on API 26
        // and later, where posting requires it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "default";
            initializeNotificationChannel(channelId, context);
        } else {
            channelId = "default";
        }

        String contentTitle = context.getString(R.string.weather);

        // The collapsed text joins all lines with spaces and appends the city, so the two-line
        // example gives "Sunny Max 20" followed by the locality.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(Color.argb(1, 28, 63, 115))
                .setContentTitle(contentTitle)
                .setContentText(TextUtils.join(" ", parts) + " " + namesAndAddress.get("city"))
                .setContentIntent(pendingIntentLaunch)
                .setAutoCancel(true)
                .setStyle(style)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        try {
            // cancelAll removes the app's earlier notifications, so only this one, under id 135,
            // stays visible.
            notificationManager.cancelAll();
            notificationManager.notify(135, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(26)
    private void initializeNotificationChannel(String channelId, Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        final String name = context.getString(R.string.weather);
        final String description = context.getString(R.string.weatherenablenotification);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // The channel has low importance and no lights or vibration. Its name and description come
        // from string resources.
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    private boolean isOnline(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager) aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;

        if (cm != null)
            netInfo = cm.getActiveNetworkInfo();

        // A missing ConnectivityManager or no active network counts as offline.
        return netInfo != null && netInfo.isConnected();
    }
}
