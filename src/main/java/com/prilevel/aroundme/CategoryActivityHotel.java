/*
 * Lists hotels from a Database in a ListView, with a bottom bar that holds a stay dialog (start
 * day, nights, guests), a filter icon that opens HotelPreference, and an all/available switch.
 * Each of these reads the shared preferences (SHOW, SORT_BY, star1 to star5) and the last
 * confirmed stay, passes them through setParam and queries. The Database reports back through
 * beginQuery, databaseUpdated and databaseQueryError, which copy the results into arrayJSON, cache
 * them to a file and refresh the adapter and map. On recreation, the Database and stay fields come
 * from saved state and the hotels come from the cache file, so the list is redrawn without a new
 * query. The nested adapter reads arrayJSON, _hasMore and _hasAttribution straight from the
 * activity and appends a show-more row and an attribution row after the hotels.
 */
package com.prilevel.aroundme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.numberpicker.NumberPicker;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.PrefsUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DatabaseInterface and registers itself as the Database listener in onCreate, so query
 * results arrive through the callbacks below.
 */
public class CategoryActivityHotel extends CategoryActivity implements DatabaseInterface {
    private static final String TAG = "CategoryActivityHotel";
    private static final long serialVersionUID = -6520643290847818317L;

    /**
     * Taken from the launching intent's "Database" extra or from saved state. It is Serializable
     * so it survives recreation, and openDetailsPage reuses its stored params.
     */
    private Database _database;
    /**
     * Hotels shown in the list. Each successful query replaces it with a fresh copy, the adapter
     * reads it directly, and it is mirrored to the cache file for restore.
     */
    private JSONArray arrayJSON;
    private CategoryAdapter _categoryAdapter;

    private ProgressDialog _progressDialog = null;
    private RelativeLayout bar;
    private NumberPicker datePicker;
    private NumberPicker nightsPicker;
    private NumberPicker guestsPicker;
    /**
     * Index into the date picker values: 0 is today, 1 is tomorrow, and n is n days ahead, up to
     * 59. Together with nights and guests it holds the last stay confirmed with OK.
     */
    private int fromDate;
    /**
     * Decimal strings of 1-based counts, "1" to "10" nights and "1" to "4" guests. init parses
     * them back to picker indexes by subtracting 1, so they must stay numeric.
     */
    private String nights,guests;
    private TextView _showMoreText;
    private View _showMoreView;
    /**
     * Copied from the Database in updateUI. When it is true, the adapter adds the show-more row
     * right after the last hotel.
     */
    private boolean _hasMore;

    @Override
    public JSONArray getArrayJSON() {
      return arrayJSON;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        final Resources resources = getResources();

        boolean restore = (savedInstanceState!=null && savedInstanceState.getBoolean("restore"));
        // Both branches set _database and arrayJSON before super.onCreate. A fresh start also
        // deletes the cache file, so a later restore cannot load hotels from an earlier search.
        if (restore) {
            _database = (Database)savedInstanceState.getSerializable("_database");
            // When the cache yields null, an empty array is used instead, and the restored screen
            // then shows the no-results message.
            JSONArray restoredArray = CacheJSONTask.cachedJsonArray(CacheJSONTask.defaultPath(this));
            
            if (restoredArray==null)
              restoredArray = new JSONArray();
            arrayJSON = restoredArray;
        } else {
            (new File(CacheJSONTask.defaultPath(this))).delete();
            
            Intent intent = getIntent();
            _database = (Database)intent.getSerializableExtra("Database");
            arrayJSON = new JSONArray();

        }

        super.onCreate(savedInstanceState);
        // The adapter holds this activity and reads its fields live, so it keeps no list of its
        // own. It reads the unit preference once, when it is built here.
        _categoryAdapter = new CategoryAdapter(this, this, resources);
        
        ListView lv = (ListView)findViewById(R.id.category_list);

        // Inflated against lv only for its layout params and not attached. The adapter returns
        // this single view at the show-more position, and onItemClick recognizes that row by
        // identity with it.
        _showMoreView = LayoutInflater.from(this).inflate(R.layout.detail_item_center_no_padding, lv, false);
        _showMoreText = (TextView)(_showMoreView.findViewById(R.id.detail_item_contents));
        _showMoreText.setText(R.string.showmore);
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // On restore, each key is rewritten with its current value, or with the default when
        // absent, so later reads find all seven keys. A fresh start resets them, so every new
        // search begins with all star classes and available-only.
        if (restore){
            editor.putString("SORT_BY", sharedPrefs.getString("SORT_BY", "s"));
            editor.putString("SHOW", sharedPrefs.getString("SHOW", "available"));
            editor.putBoolean("star1", sharedPrefs.getBoolean("star1", true));
            editor.putBoolean("star2", sharedPrefs.getBoolean("star2", true));
            editor.putBoolean("star3", sharedPrefs.getBoolean("star3", true));
            editor.putBoolean("star4", sharedPrefs.getBoolean("star4", true));
            editor.putBoolean("star5", sharedPrefs.getBoolean("star5", true));
            editor.apply();
            // These values come from onSaveInstanceState and must be present, because init parses
            // nights and guests as integers.
            fromDate = savedInstanceState.getInt("fromDate");
            nights = savedInstanceState.getString("nights");
            guests = savedInstanceState.getString("guests");
        }else{
            //clearing settings

            editor.putString("SORT_BY", "s");
            editor.putString("SHOW", "available");
            editor.putBoolean("star1", true);
            editor.putBoolean("star2", true);
            editor.putBoolean("star3", true);
            editor.putBoolean("star4", true);
            editor.putBoolean("star5", true);
            editor.apply();

            // Defaults are today, one night and one guest, which is picker index 0 in each picker.
            fromDate = 0;
            nights = "1";
            guests = "1";
        }
        RelativeLayout ll = (RelativeLayout)findViewById(R.id.bottomBar);
        ll.setVisibility(View.VISIBLE);
        ll.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // init builds bar and reads fromDate, nights and guests for the pickers' starting
        // positions, so those fields must already be set.
        init(resources);
        ll.addView(bar);

        // The list shows the adapter returned by setupMopubAdapter, which is built from
        // _categoryAdapter. Refreshes are still sent through _categoryAdapter.
        BaseAdapter originalAdapter = setupMopubAdapter(_categoryAdapter);
        
        lv.setAdapter(originalAdapter);
        // The listener is registered before any query(), so beginQuery and the result callbacks
        // reach this activity.
        _database.setDatabaseListener(this);

        lv.setAdapter(originalAdapter);

        lv.setOnItemClickListener(this);

        // A restored activity redraws from the cached array without a network query. A fresh one
        // starts the first query with the Database's existing params.
        if (restore)
            updateUI();
        else
            _database.query();
    }

    @Override
    protected ListView getListView()
    {
        return (ListView)findViewById(R.id.category_list);
    }

    /**
     * Saves the confirmed stay and the Database. The hotel list itself comes back from the cache
     * file written in databaseUpdated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable("_database", _database);
        outState.putInt("fromDate",fromDate);
        outState.putString("nights",nights);
        outState.putString("guests",guests);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Trace.sendAnalyticsActivityStart(this);
    }

    @Override
    protected void onStop() {
        Trace.sendAnalyticsActivityStop(this);
        super.onStop();
    }

    /**
     * Builds the bottom bar: a divider, a calendar icon on the left that opens the stay dialog, a
     * filter icon on the right, and the switch in the center. The three pickers live in one dialog
     * that is created here and shown again on each tap, so their positions persist between
     * openings.
     */
    private void init(final Resources resources){
        bar = new RelativeLayout(this);
        View horizontalDivider = new View(this);
        // The divider fills the bar's width at one pixel high.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
        horizontalDivider.setLayoutParams(param);
        horizontalDivider.setBackgroundResource(R.color.navbar_divider);
        bar.addView(horizontalDivider);

        LinearLayout choiceParamsLayout = new LinearLayout(this);
        choiceParamsLayout.setOrientation(LinearLayout.VERTICAL);
        choiceParamsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout paramsLayout = new LinearLayout(this);
        paramsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each picker has weight 1 out of the sum of 3, so the three pickers share the width
        // equally.
        paramsLayout.setWeightSum(3.0f);
        paramsLayout.setOrientation(LinearLayout.HORIZONTAL);
      
        // date picker
        datePicker = new NumberPicker(this);
        // The 60 entries are a today label, a tomorrow label, then formatted dates. today starts
        // one day ahead and each loop step adds another day before formatting, so values[i] is i
        // days from now; for example, values[2] is the day after tomorrow.
        String[] values=new String[60];
        values[0] = resources.getString(R.string.today);
        values[1] = resources.getString(R.string.tomorrow);

        Date today = new Date();
        today.setTime(today.getTime()+24*60*60*1000);
        for(int i=2; i<values.length; i++){
          today.setTime(today.getTime()+24*60*60*1000);

          // Each entry gets its own formatter, using the device locale for the day and abbreviated
          // month.
          values[i]=new SimpleDateFormat("dd MMM",Locale.getDefault()).format(today); //Date and time
        }
        datePicker.setWrap(false);
        // Indexes 0 to 59 map onto values, so the picker index equals the day offset stored in
        // fromDate.
        datePicker.setRange(0,values.length-1,values);
        datePicker.setCurrent(fromDate);
        // Stops child views of the picker from taking focus.
        datePicker.setDescendantFocusability(datePicker.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout.LayoutParams paramsDatePicker = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        datePicker.setLayoutParams(paramsDatePicker);

        // nights picker
        nightsPicker = new NumberPicker(this);
        // Ten entries for 1 to 10 nights. Index i shows the plural string for i+1; for example,
        // index 2 shows the label for 3 nights.
        String[] nightsValues = new String[10];

        for (int i = 0; i< nightsValues.length; i++) {
            int val = i+1;
            nightsValues[i] = resources.getQuantityString(R.plurals.night, val, val);
        }
        nightsPicker.setWrap(false);
        nightsPicker.setRange(0, nightsValues.length-1, nightsValues);
        // nights "1" maps to index 0, so nights must be "1" to "10" for the index to fall in 0 to
        // 9.
        nightsPicker.setCurrent(Integer.parseInt(nights) - 1);
        nightsPicker.setDescendantFocusability(nightsPicker.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout.LayoutParams paramsNightsPicker = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        nightsPicker.setLayoutParams(paramsNightsPicker);

        // guests picker
        guestsPicker = new NumberPicker(this);
        // Four entries for 1 to 4 guests, built the same way as the nights entries.
        String[] guestsValues = new String[4];

        for (int i = 0; i< guestsValues.length; i++) {
            int val = i+1;
            guestsValues[i] = resources.getQuantityString(R.plurals.guest, val, val);
        }
        guestsPicker.setWrap(false);
        guestsPicker.setRange(0, guestsValues.length-1, guestsValues);
        guestsPicker.setCurrent(Integer.parseInt(guests) - 1);
        guestsPicker.setDescendantFocusability(guestsPicker.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout.LayoutParams paramsGuestsPicker = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        guestsPicker.setLayoutParams(paramsGuestsPicker);

        // Runs on OK. It turns the picker indexes back into the 1-based strings and queries only
        // if at least one of the three values changed. For example, date index 1, nights index 2
        // and guests index 0 give tomorrow, "3" nights and "1" guest.
        DialogInterface.OnClickListener dClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nightsTmp="",guestsTmp="";
                int fromDateTemp = datePicker.getCurrent();

                // Appending to an empty string turns each 1-based count into a decimal string, so
                // it can be compared with nights and guests through equals.
                nightsTmp+=(nightsPicker.getCurrent()+1);
                guestsTmp+=(guestsPicker.getCurrent()+1);

                if(fromDateTemp!=fromDate || !nightsTmp.equals(nights) || !guestsTmp.equals(guests)) {
                    // The start time is now plus the chosen number of whole days in milliseconds.
                    // The cast to long matters: index 59 gives 5,097,600,000 ms, which is beyond
                    // int range.
                    String unixFromDate = Long.toString(System.currentTimeMillis()+(long)(datePicker.getCurrent())*86400000);
                    // The fields change only here, after the comparison, so they keep the last
                    // confirmed stay that onActivityResult and the switch reuse.
                    fromDate = fromDateTemp;
                    nights = nightsTmp;
                    guests = guestsTmp;

                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CategoryActivityHotel.this);
                    String show = sharedPrefs.getString("SHOW", "all");
                    String star = "";
                   // Builds a comma list of the enabled star classes; for example, star1, star3
                   // and star5 on give "1,3,5,". With none enabled, star stays empty.
                   for (int i = 1; i < 6; i++) {
                       if (sharedPrefs.getBoolean("star" + i, false)) {
                           star += i + ",";
                       }
                   }

                   // A length above 1 means at least one "n," pair exists, so removing the last
                   // character drops only the trailing comma.
                   if (star.length() > 1)
                       star = star.substring(0, star.length() - 1);

                   String sortBy = sharedPrefs.getString("SORT_BY", "s");
                   // The chained query runs with the six params just stored, and its outcome comes
                   // back through the listener callbacks.
                   _database.setParam(show, unixFromDate, nights, guests, star, sortBy).query();
                   
                }
            }
        };
        
        paramsLayout.addView(datePicker);
        paramsLayout.addView(nightsPicker);
        paramsLayout.addView(guestsPicker);
        choiceParamsLayout.addView(paramsLayout);

        // OK is the only button. Closing the dialog another way leaves the pickers moved but the
        // stay fields unchanged, so the next OK compares against the last confirmed stay.
        AlertDialog.Builder dialogBuilder = AlertDialogUtils.builder(this);
        dialogBuilder.setView(choiceParamsLayout).setPositiveButton(android.R.string.ok, dClickListener);

        final AlertDialog dialog=dialogBuilder.create();

        ImageView calendarIcon = new ImageView(this);
        calendarIcon.setImageResource(R.drawable.calendar);
        // Horizontal padding is 10 scaled by Consts.SCALE; the +0.5 makes the int cast round to
        // the nearest value instead of truncating.
        calendarIcon.setPadding((int) (10.0f * Consts.SCALE + 0.5f), 0, (int) (10.0f * Consts.SCALE + 0.5f), 0);
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        
        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imgParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imgParam.addRule(RelativeLayout.ALIGN_BOTTOM,horizontalDivider.getId());
        bar.addView(calendarIcon, imgParam);

        ImageView filterIcon = new ImageView(this);
        filterIcon.setImageResource(R.drawable.settings);
        filterIcon.setPadding((int) (10.0f * Consts.SCALE + 0.5f), 0, (int) (10.0f * Consts.SCALE + 0.5f), 0);

        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(CategoryActivityHotel.this, HotelPreference.class);
                // This request is handled in onActivityResult. CHANGE reruns the full query,
                // and SORT_ORDER_CHANGE changes only the sort.
                startActivityForResult(i, Consts.PREFERENCE_HOTEL_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_bottom , R.anim.delay);
            }
        });

        RelativeLayout.LayoutParams imgParamFilter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imgParamFilter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgParamFilter.addRule(RelativeLayout.ALIGN_BOTTOM,horizontalDivider.getId());

        bar.addView(filterIcon, imgParamFilter);

        // The switch is inflated without a parent, and bar.addView below gives it its
        // RelativeLayout params.
        LinearLayout radio = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.segmented_radio_group, null);
        RadioButton but = (RadioButton) radio.findViewById(R.id.segmented_button_one);
        but.setText(resources.getString(R.string.all));
        but = (RadioButton) radio.findViewById(R.id.segmented_button_two);

        but.setText(resources.getString(R.string.available));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The button matching the stored SHOW is checked before the listener is attached, so this
        // initial check does not start a query.
        if ("all".equals(prefs.getString("SHOW", "available")))
        {
            but = (RadioButton) radio.findViewById(R.id.segmented_button_one);
            but.setChecked(true);
        }
        else
        {
            but = (RadioButton) radio.findViewById(R.id.segmented_button_two);
            but.setChecked(true);
        }

        SegmentedRadioGroup segmentedGroup = (SegmentedRadioGroup) radio.findViewById(R.id.segment_radio_group);
        // Each switch change stores SHOW, then queries with the stored filters and the last
        // confirmed stay, not with the pickers' current positions.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CategoryActivityHotel.this);
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (checkedId == R.id.segmented_button_one) {
                    editor.putString("SHOW", "all");
                }
                else if (checkedId == R.id.segmented_button_two) {
                    editor.putString("SHOW", "available");
                }
                editor.apply();
                // Reads back the value just put. apply() updates the in-memory preferences at
                // once, so the new value is seen here.
                String show;
                if (sharedPrefs.getString("SHOW", "available").equals("available"))
                    show = "available";
                else
                    show = "all";

                // Same start-time formula as in the dialog, using the saved fromDate index.
                String unixFromDate = Long.toString(System.currentTimeMillis()+(long)(fromDate)*86400000);
                String star = "";
                // The same star list as in the dialog, built from a key array; for example, only
                // star4 and star5 on gives "4,5".
                String[] starKeys = { "star1", "star2", "star3", "star4", "star5" };
                for (int i = 0; i < starKeys.length; i++) {
                    if (sharedPrefs.getBoolean(starKeys[i], false)) {
                        star += (i+1) + ",";
                    }
                }

                if (star.length() > 1)
                    star = star.substring(0, star.length() - 1);
                String sortBy = sharedPrefs.getString("SORT_BY", "s");
                _database.setParam(show, unixFromDate, nights, guests, star, sortBy).query();
            }
        });
        RelativeLayout.LayoutParams imgParamSegment = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgParamSegment.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgParamSegment.addRule(RelativeLayout.ALIGN_BOTTOM,horizontalDivider.getId());
        
        bar.addView(radio, imgParamSegment);
    }

    /**
     * Taps on the show-more row are ignored while a query runs. Every other row opens the hotel's
     * details.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        if (v == _showMoreView) {
            if (_downloading) {
              return;
            }
            // Greys the show-more text and calls query() again with the Database's current params.
            // updateUI restores the normal color afterwards.
            _showMoreText.setTextColor(getResources().getColor(R.color.tertiary_text_color));

            _database.query();
        }
        else{
            JSONObject item = null;
            // The item is read through the parent adapter. Anything that isn't a JSONObject leaves
            // item null, which openDetailsPage ignores.
            Object obj = parent.getItemAtPosition(position);
            if (obj instanceof JSONObject)
            {
              item = (JSONObject)obj;
            }

            if (item != null)
            {
              // A link is traced only when the hotel has a venueStats object.
              JSONObject stats = item.optJSONObject("venueStats");
              if (stats!=null)
                  Trace.traceLink(stats.optString("urlList"));
            }

            openDetailsPage(item);
        }
    }

    /**
     * Sends the hotel as a JSON string, the category bundle from the launching intent, and two of
     * the Database's params: index 0 as start_date and index 1 as n_nights.
     */
    @Override
    protected void openDetailsPage(JSONObject item)
    {
      if (item == null)
        return;

      Intent intent = new Intent(this,DetailActivity.class);
      intent.putExtra("Details", item.toString());
      intent.putExtra("category",getIntent().getBundleExtra("Category"));
      String[] param = _database.getParam();
      intent.putExtra("n_nights", param[1]);
      intent.putExtra("start_date", param[0]);
      // DETAIL_ACTIVITY is not handled here, so onActivityResult passes it to the superclass.
      startActivityForResult(intent, Consts.DETAIL_ACTIVITY);
      overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

        /**
         * Results from HotelPreference are consumed here and return early. A result code from it
         * that is neither CHANGE nor SORT_ORDER_CHANGE does nothing.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(requestCode==Consts.PREFERENCE_HOTEL_ACTIVITY){
                // Plays the closing slide for the preference screen, pairing with the
                // slide_in_bottom used when it was opened.
                overridePendingTransition(0 , R.anim.slide_out_bottom);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if(resultCode==Consts.CHANGE){
                    // Any stored SHOW other than "available" is sent as "all".
                    String show = (!"available".equals(prefs.getString("SHOW", "available")))? "all" : "available";
                    // The stay confirmed with OK is used, not what the pickers show now.
                    String unixFromDate = Long.toString(System.currentTimeMillis()+(long)(fromDate)*86400000);
                    String star = "", nightstr=nights, guestsstr=guests;

                    String[] starKeys = { "star1", "star2", "star3", "star4", "star5" };
                    for (int i = 0; i < starKeys.length; i++) {
                        if (prefs.getBoolean(starKeys[i], false))
                            star += (i+1) + ",";
                    }
                    if (star.length() > 1)
                        star = star.substring(0, star.length() - 1);
                    String sortBy = prefs.getString("SORT_BY", "s");
                  _database.setParam(show, unixFromDate, nightstr, guestsstr, star, sortBy).query();
                }

                else if (resultCode==Consts.SORT_ORDER_CHANGE){
                    String sort = prefs.getString("SORT_BY", "s");
                    // The five other params are passed as null, and sortDatabase is called in
                    // place of query().
                    _database.setParam(null, null, null, null, null, sort).sortDatabase();
                }

                return;

            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * A null result from the Database counts as a failure and goes to databaseQueryError.
         * Otherwise the results replace arrayJSON, are cached and are shown.
         */
        @Override
    public void databaseUpdated() {
        boolean ok=true;
        JSONArray newValues = _database.getDatabase();
        if (newValues != null) {
            // The list holds its own array with the same element objects, so later changes to the
            // Database's array do not alter what is shown.
            arrayJSON = new JSONArray();
          
            // The trace link for list mode is sent once per successful result.
            Trace.traceLink(_database.traceLink(Database.VisualizationMode.LIST));

            for (int i = 0; i < newValues.length(); i++) {
                JSONObject tempObj = newValues.optJSONObject(i);
                arrayJSON.put(tempObj);
            }

            // Every result, also an empty one, is written to the cache, so a restore never shows
            // hotels of earlier parameters.
            if (arrayJSON!=null)
                AsyncTaskUtils.executeAsyncTask(new CacheJSONTask(this),arrayJSON);
            
            updateUI();
        }else{
            ok = false;
        }
        
        if (!ok){
          databaseQueryError();
        }
    }

    /**
     * Hides the map button and puts either the localized text for the Database's error or
     * noresultfound into the list's empty view.
     */
    private void showNoResultsMessage(){
      super.showMapButton(false);
      
      Consts.ErrorCode errc=Consts.ErrorCode.OK;
      if (_database!=null)
        errc=_database.getErrorCode();

      // After a failed query the bar is hidden; with no hotels found it stays, so other dates,
      // filters or the switch can search again.
      if (errc!=Consts.ErrorCode.OK)
        findViewById(R.id.bottomBar).setVisibility(View.GONE);

      // get the localized description for the specific error,
      // and if none, the default "no result text"
      int resid = (errc!=Consts.ErrorCode.OK)?errc.getLocalizedDescriptionId():0;
      // A resource id of 0 means there is no localized description, so the generic message is
      // used. An OK code always ends up here.
      if (resid==0)
        resid = R.string.noresultfound;

      ListView lv = (ListView)findViewById(R.id.category_list);
      ViewGroup vg = (ViewGroup)lv.getParent();
      // The message view is added beside the list once and then reused, so the list view shows
      // it alone in the list's place while the list is empty.
      View emptyView = lv.getEmptyView();
      if (emptyView == null) {
        emptyView = LayoutInflater.from(this).inflate(R.layout.list_empty_view, vg, false);
        vg.addView(emptyView);
      }
      TextView tv = (TextView)emptyView.findViewById(R.id.errorMsgText);
      tv.setText(resid);
      lv.setEmptyView(emptyView);
    }

    private boolean _downloading;
    private boolean _hasAttribution;

    /**
     * Shared end point of success, error and restore. It reads the hasMore and attribution flags
     * from the Database, shows the empty message if needed, refreshes the adapter, clears the
     * downloading state and the dialog, and repopulates the map.
     */
    private void updateUI() {
        _hasMore = _database.getHasMore();
        // Attribution exists when the joined names are non-empty. For example, a list holding one
        // empty string joins to length 0, so no attribution row appears.
        _hasAttribution = (StringsUtils.join(_database.getDataAttributionName().toArray(), "\n").length() > 0);
        if (arrayJSON.length()==0)
        {
          showNoResultsMessage();
        }

        // This must follow the updates to _hasMore and _hasAttribution, because getCount reads
        // both.
        _categoryAdapter.notifyDataSetChanged();
        _showMoreText.setTextColor(ContextCompat.getColor(this, R.color.aroundme_blue_text));

        // Clearing _downloading lets show-more taps work again.
        _downloading = false;
        // Any exception from dismiss is swallowed, and the update goes on.
        if (_progressDialog!=null)
            if (_progressDialog.isShowing())
                try{_progressDialog.dismiss();}catch(Exception e){}

      setProgressBarIndeterminateVisibility(false);

      super.populateMap();
    }

    @Override
    protected void onDestroy() {
        if (_progressDialog != null && _progressDialog.isShowing())
            _progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Listener callback at the start of a query. Each call shows a new indeterminate progress
     * dialog stored in _progressDialog, which updateUI or databaseQueryError dismisses.
     */
    @Override
    public void beginQuery() {
        _downloading = true;
        setProgressBarIndeterminateVisibility(true);
        String title = getResources().getString(R.string.pleasewait);
        String downloading = getResources().getString(R.string.downloading);
        _progressDialog = ProgressDialog.show(this, title, downloading, true);
    }
    
    /**
     * Logs the error code, clears the downloading state, then runs updateUI. If the list is empty,
     * updateUI shows the error's message through showNoResultsMessage.
     */
    @Override
    public void databaseQueryError() {
      Consts.LogE(TAG,"databaseQueryError()");
      if (_database!=null)
        Consts.LogE(TAG,"Error: "+_database.getErrorCode());

      _downloading=false;
      _categoryAdapter.notifyDataSetChanged();
      if (_progressDialog!=null)
        if (_progressDialog.isShowing())
          try{_progressDialog.dismiss();}catch(Exception e){}

      updateUI();
    }

    /**
     * Sends the trace link for the new mode. Nothing is sent while _database is null.
     */
    @Override
    protected void visualizationModeChanged(Database.VisualizationMode mode)
    {
      if (_database!=null)
        Trace.traceLink(_database.traceLink(mode));
    }

    /**
     * Rows by position: indexes below arrayJSON.length() are hotels, then a show-more row if
     * _hasMore, then an attribution row if _hasAttribution. For example, 20 hotels with both flags
     * give a count of 22, with show-more at 20 and attribution at 21.
     */
    private static class CategoryAdapter extends BaseAdapter {

        /**
         * Cached child views of one hotel row, stored as the row's tag so a recycled row skips
         * findViewById.
         */
        static class ViewHolder {
            private TextView title;
            private TextView address;
            private TextView city;
            private TextView distance;
            private TextView price;
            private TextView rateNumber;
            private TextView rateText;
            private ImageView stars;
            private ImageView park;
            private ImageView wifi;
          private CompassView compassImage;
          private ImageView specialOfferImage;
          private TextView specialOfferText;
        }

        private final LayoutInflater mInflater;
        private final Resources resources;
        private final String packageName;
        /**
         * True unless the units preference is exactly "mi", so an unset preference counts as
         * metric. The value is read once, so a unit change takes effect only with a new adapter.
         */
        private final boolean metricSystem;
        private final CategoryActivityHotel _activity;

        public CategoryAdapter(Context context, CategoryActivityHotel activity, Resources res) {
          mInflater = LayoutInflater.from(context);
          _activity = activity;
          resources = res;
          packageName = _activity.getPackageName();
          String s=PrefsUtils.getStringFromPreference(R.string.pref_UpdateUnits_key, _activity, "");
          metricSystem=(!s.equals("mi"));
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
          int c = _activity.arrayJSON.length();
          // With no hotels, no rows are listed, not even show-more or attribution, so the list's
          // empty view can appear.
          if (c==0)
            return 0;

          if (_activity._hasMore)
            c++;

          if (_activity._hasAttribution)
            c++;

          return c;
        }

        /**
         * For the extra rows this returns null, because optJSONObject gives null past the end of
         * the array.
         */
        @Override
        public JSONObject getItem(int position) {
            return _activity.arrayJSON.optJSONObject(position);
        }

        private boolean isShowMorePosition(int position) {
          int c = _activity.arrayJSON.length();

          return (_activity._hasMore && (position==c));
        }

        /**
         * Attribution sits right after show-more when both exist, otherwise right after the last
         * hotel. For example, with 5 hotels it is at position 6 with show-more and at 5 without.
         */
        private boolean isAttributionPosition(int position) {
          int c = _activity.arrayJSON.length();
          return (_activity._hasMore && _activity._hasAttribution && position==(c+1)) || (_activity._hasAttribution && !_activity._hasMore && position==c);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The extra rows are checked first. The attribution row is inflated fresh each time, and
         * the show-more row is the activity's single view. Both are tagged with themselves rather
         * than a ViewHolder, so they are never reused as hotel rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isAttributionPosition(position))
            {
                View v = mInflater.inflate(R.layout.detail_item_center_no_padding, parent, false);
                v.setFocusable(false);
                v.setClickable(false);
                v.setTag(v);

                TextView tv =(TextView)v.findViewById(R.id.detail_item_contents);
                tv.setText(StringsUtils.join(_activity._database.getDataAttributionName().toArray(), "\n"));

                return v;
            }

            if (isShowMorePosition(position))
            {
                _activity._showMoreView.setTag(_activity._showMoreView);
                return _activity._showMoreView;
            }

            View v = null;
            ViewHolder holder = null;

            // Only a recycled view tagged with a ViewHolder is reused.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            if (v == null || holder == null) {
                v = mInflater.inflate(R.layout.category_list_item_hotel, parent, false);

                holder = new ViewHolder();

                holder.title = (TextView) v.findViewById(R.id.item_title);
                holder.address = (TextView) v.findViewById(R.id.item_address);
                holder.city = (TextView) v.findViewById(R.id.item_city);
                holder.distance = (TextView) v.findViewById(R.id.item_distance);
                holder.rateNumber = (TextView) v.findViewById(R.id.text_item_rated);
                holder.rateText = (TextView) v.findViewById(R.id.text_item_rated_text);
                holder.price = (TextView)v.findViewById(R.id.text_hotel_price);
                holder.stars = (ImageView) v.findViewById(R.id.image_item_star);
                holder.park = (ImageView) v.findViewById(R.id.image_item_park);
                holder.wifi = (ImageView) v.findViewById(R.id.image_item_wifi);
                holder.compassImage = (CompassView)v.findViewById(R.id.item_compass);
              holder.specialOfferImage = (ImageView)v.findViewById(R.id.image_special_offer);
              holder.specialOfferText = (TextView)v.findViewById(R.id.text_special_offer);

                v.setTag(holder);
            }

            final JSONObject item = getItem(position);
          
            // A missing bookingcom object becomes an empty one, so the opt calls below return
            // their defaults.
            JSONObject tmpObj = item.optJSONObject("bookingcom");
            if (tmpObj==null)
              tmpObj = new JSONObject();
          final JSONObject bookingcomObj = tmpObj;

          final JSONObject availablepricesObj = item.optJSONObject("bookingcom_availableprices");

          final LocationInfo location = LocationInfo.getLocationInfo();
          Location venueLocation = new Location("");
          venueLocation.setLatitude(item.optDouble("lat"));
          venueLocation.setLongitude(item.optDouble("lng"));

          Location mylocation = (location!=null)?location.getLocation():null;

          // Without a current location the distance stays 0. Otherwise distanceTo gives meters,
          // which formatedDistance formats according to metricSystem.
          double distance = 0;
          if (mylocation!=null)
            distance = mylocation.distanceTo(venueLocation);
          
            holder.compassImage.updateCord(item.optDouble("lat"), item.optDouble("lng"));

            holder.title.setText(item.optString("titleNoFormatting"));

            String tmp="";
            tmp=(item.optString("streetAddress").length() > 0? item.optString("streetAddress"):"");
            holder.address.setText(tmp);

            tmp="";
            tmp=(item.optString("city").length() > 0? item.optString("city"):"");
            holder.city.setText(tmp);

            holder.distance.setText(LocationInfo.formatedDistance(distance, metricSystem));

            // When there is no available-prices object the price text is cleared, so a recycled
            // row shows no old price.
            if (availablepricesObj==null)
            {
              holder.price.setText(null);
            }
            else
            {
              String currencysymbol = "";
              try
              {
                // Currency.getInstance throws IllegalArgumentException for an unknown code. The
                // symbol then stays empty, and the price shows as a space followed by the amount.
                currencysymbol = Currency.getInstance(bookingcomObj.optString("currencycode")).getSymbol();
              }
              catch (IllegalArgumentException e) {
                Consts.LogE(TAG,"booking currecy not supported: "+e.getMessage());
              }
              String tx =currencysymbol+" "+availablepricesObj.optString("min_total_price");
              holder.price.setText(tx);
            }

          final double rateCount = bookingcomObj.optDouble("review_score");
          // A missing review_score comes back from optDouble as NaN and is treated as 0, which
          // hides the rating number.
          final double rate = (Double.isNaN(rateCount)) ? 0 : rateCount;
            
          String s = resources.getString(R.string.rated);
          tmp=String.format(s, rate);
          holder.rateNumber.setText(tmp);
          holder.rateNumber.setVisibility(rate==0?View.GONE:View.VISIBLE);
          
          holder.wifi.setVisibility(View.GONE);
          holder.park.setVisibility(View.GONE);
          final JSONObject facilityObj = bookingcomObj.optJSONObject("facilities");
          if (facilityObj!=null)
          {
            if (facilityObj.optInt("freewifi")==1)
              holder.wifi.setVisibility(View.VISIBLE);
              
            if (facilityObj.optInt("park")==1)  
              holder.park.setVisibility(View.VISIBLE);
          }

          // Score bands: 9 and up is wonderful, above 8.5 excellent, above 8 very good, above 7
          // good, and anything else gets no label. For example, 8.5 gives very good, because it is
          // not above 8.5.
          if (rate>=9)
            tmp=resources.getString(R.string.wonderful);
          else if (rate>8.5)
            tmp=resources.getString(R.string.excellent);
          else if (rate>8)
            tmp=resources.getString(R.string.verygood);
          else if (rate>7)
            tmp=resources.getString(R.string.good);
          else
            tmp="";
          holder.rateText.setText(tmp);
          holder.rateText.setVisibility(tmp.length()==0?View.GONE:View.VISIBLE);
          
          // The star class is capped at 5. The drawable name is "circle" plus the count when
          // class_is_estimated is 1, otherwise "star" plus the count; for example, estimated class
          // 4 gives "circle4".
          int starCount = bookingcomObj.optInt("class");
          if (starCount > 5)
            starCount = 5;
          
          tmp=(bookingcomObj.optInt("class_is_estimated")==1)?"circle":"star";
          tmp+=starCount;
          // getIdentifier returns 0 when no drawable has that name, and the stars image is then
          // hidden.
          starCount = resources.getIdentifier(tmp, "drawable", packageName);
            if (starCount != 0) {
              holder.stars.setImageResource(starCount);
              holder.stars.setVisibility(View.VISIBLE);
            } else {
              holder.stars.setVisibility(View.GONE);
            }

          JSONObject specialOffer = item.optJSONObject("specialOffer");
          String message = "";
          boolean visibility = false;
          // Text is set only when an offer exists. Otherwise the recycled text stays but is
          // hidden, and the offer image follows the text's visibility.
          if (specialOffer!=null) {
            message = specialOffer.optString("message","");
            holder.specialOfferText.setText(message);
            visibility = (message.length()>0);
          }

          holder.specialOfferText.setVisibility(visibility ? View.VISIBLE : View.GONE);
          holder.specialOfferImage.setVisibility(holder.specialOfferText.getVisibility());
            
            return v;
        }

      }

}
