/*
 * Shows one deal whose JSON arrives as a string in the "jsonItem" extra. After parsing, it reads
 * the "telegate" object for the discount headline, offer text and expiry, and reads the outer
 * object for the screen title. If parsing fails or telegate is absent, it returns early, leaving
 * the layout as inflated and the back button without a listener. onStart and onStop report the
 * visible period to Trace.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DealsActiveActivity extends Activity {
    private static final String TAG = "DealsActiveActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deals_active);
        Intent givenIntent = getIntent();
        String jString = null;
        if (givenIntent != null)
        {
            Bundle extras = givenIntent.getExtras();
            if(extras != null) {
                jString =(String) extras.get("jsonItem");
            }
        }
        JSONObject jsonedIntent = null;
        try {
            jsonedIntent = new JSONObject(jString);
        } catch (JSONException e) {
            Consts.LogE(TAG, "DealsActiveActivity JSONObject error: " + e.getMessage());
        }
        if (jsonedIntent == null)
            return ;
        JSONObject telegate = jsonedIntent.optJSONObject("telegate");
        if (telegate == null)
            return;
        TextView textview = (TextView) findViewById(R.id.deal_title);
        String optionDiscount = telegate.optString("optionDiscount");
        Resources r = getResources();
        String strFmt = null;
        // optionDiscount picks the format string for the discount value; for any other value
        // strFmt stays null and the headline is left empty. optDouble yields NaN when discount is
        // missing.
        if ("price".equals(optionDiscount)) {
            strFmt = String.format(r.getString(R.string.pricedealstext), telegate.optDouble("discount"));
        }
        else if("percent".equals(optionDiscount)) {
            strFmt = String.format(r.getString(R.string.percentagedealstext), telegate.optDouble("discount"));
        }
       textview.setText(strFmt) ;
        textview = (TextView) findViewById(R.id.deal_text);
        textview.setText(telegate.optString("offerText"));

        textview =(TextView)findViewById(R.id.main_title);
        textview.setText(jsonedIntent.optString("titleNoFormatting"));

        ((Button)findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        textview = (TextView) findViewById(R.id.deal_expire);
        // endTimeUt is in seconds, so it is multiplied by 1000 for Date; a missing value gives 0,
        // the epoch.
        long endTime = telegate.optLong("endTimeUt", 0);
        Date dateExpire = new Date((endTime * 1000));
        // Both formats follow the device's locale and 12/24-hour setting; the date and time are
        // joined with " - " to form the expiry text.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

        strFmt = dateFormat.format(dateExpire) + " - " + timeFormat.format(dateExpire);
        textview.setText(r.getString(R.string.thiscouponexpire, strFmt));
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
}
