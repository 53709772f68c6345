/*
 * Builds the settings screen from preference XML, fills in the unit list, legal-page links, a
 * version footer and the consent toggle, and removes entries that don't apply to this build, user
 * or region. Clicks and value changes come back to this activity, which acts as the listener for
 * each preference. The ad-free purchase and restore flows run through asynchronous Glassfy
 * callbacks, and success on either one leads to the same change of application state and buttons.
 * Warning and weather dialogs are created by id through the activity's managed-dialog mechanism.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.MoPubUtil;

import io.glassfy.androidsdk.Glassfy;
import io.glassfy.androidsdk.GlassfyError;
import io.glassfy.androidsdk.GlassfyErrorCode;
import io.glassfy.androidsdk.OfferingsCallback;
import io.glassfy.androidsdk.PermissionsCallback;
import io.glassfy.androidsdk.PurchaseCallback;
import io.glassfy.androidsdk.model.Offering;
import io.glassfy.androidsdk.model.Offerings;
import io.glassfy.androidsdk.model.Permission;
import io.glassfy.androidsdk.model.Permissions;
import io.glassfy.androidsdk.model.Sku;
import io.glassfy.androidsdk.model.Transaction;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends PreferenceActivity
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private static final String TAG = "SettingActivity";

    /**
     * Exists only when the build flag is off; holds checked state only once the premium permission
     * has been applied.
     */
    private CheckBoxPreference mBtnAdPurchase;
    /**
     * Removed from the screen when the user is already premium or after a purchase or restore
     * succeeds.
     */
    private Preference mBtnAdRestore;
    private ListPreference mListPreference;
    /**
     * May be null when the loaded preference XML has no weather entry, so every use checks for
     * null.
     */
    private CheckBoxPreference mBtnWeather;
    private CheckBoxPreference mBtnLimitAdTracking;

    /**
     * Same object as this; the Glassfy and dialog callbacks use it as their Context.
     */
    private Activity context;

    /**
     * Passed to purchaseOrRestoreAdFree to choose the flow.
     */
    private static final int PURCHASE_ACTION = 1;
    private static final int RESTORE_ACTION = 2;

    /**
     * Ids given to showDialog and resolved in createDialog; only id 3 is shown in this class.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_WEATHER_NOTIFICATION = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that callbacks registered later never see it null.
        context = this;

        setContentView(R.layout.settings);


        // TITLE
        TextView title = findViewById(R.id.main_title);
        title.setText(R.string.settings);

        // BACK BUTTON
        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Load the preferences from an XML resource
        if (BuildConfig.SAMSUNG_APPS_VERSION) {
            // This variant has no ad-free purchase or restore entries, so both button fields stay
            // null.
            addPreferencesFromResource(R.xml.preferences_samsung);
        } else {
            addPreferencesFromResource(R.xml.preferences);
            // Ad Button
            boolean isPremiumUser = AroundMeApplication.getInstance().getAdFree();
            // The purchase box stays enabled only for non-premium users and starts checked only
            // when ad-free is already active.
            mBtnAdPurchase = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_AdFreePurchase_key));
            mBtnAdPurchase.setEnabled(!isPremiumUser);
            mBtnAdPurchase.setSelectable(!isPremiumUser);
            mBtnAdPurchase.setChecked(isPremiumUser);
            mBtnAdPurchase.setOnPreferenceClickListener(this);

            // Restore Button
            mBtnAdRestore = findPreference(getResources().getString(R.string.pref_AdFreeRestore_key));
            if (isPremiumUser) {
                mBtnAdRestore.setEnabled(false);
                mBtnAdRestore.setSelectable(false);

                Consts.LogI(TAG, "Preferences before: " + getPreferenceScreen());
                // Once the premium state is known, the restore entry has no use and is removed
                // from the screen rather than just disabled.
                getPreferenceScreen().removePreference(mBtnAdRestore);
                Consts.LogI(TAG, "Preferences before: " + getPreferenceScreen());
            } else {
                mBtnAdRestore.setOnPreferenceClickListener(this);
            }
        }

        // List Preference
        mListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_UpdateUnits_key));
        CharSequence[] entries = {
                getResources().getString(R.string.kilometers),
                getResources().getString(R.string.miles)};
        // Stored values are language-neutral, while the visible entries come from localized
        // strings; the arrays are matched by index.
        CharSequence[] entryValues = {"km", "mi"};
        mListPreference.setEntries(entries);
        mListPreference.setEntryValues(entryValues);

        // Get the current locale and choose the right default units value from the settings
        // List Preference
        Locale currentLocale = Locale.getDefault();
        // Only the exact US and UK locales default to miles. For example, en_US gives "mi", while
        // en_CA and fr_FR give "km".
        if (Locale.US.equals(currentLocale) || Locale.UK.equals(currentLocale))
            mListPreference.setDefaultValue("mi");
        else
            mListPreference.setDefaultValue("km");
        // Shows the label of the stored value. If the stored value matches neither "km" nor "mi",
        // getEntry returns null and the summary is cleared.
        mListPreference.setSummary(mListPreference.getEntry());
        mListPreference.setOnPreferenceChangeListener(this);

        List<String> translatedLanguages = Arrays.asList("it", "de", "es", "fr", "ja");
        String lang = Locale.getDefault().getLanguage();
        // Any language outside the five translated ones falls back to English; for example, "pt"
        // becomes "en".
        if (!translatedLanguages.contains(lang))
            lang = "en";

        // The legal pages are reached through intents declared in XML, so only the localized uri
        // extra is added here.
        findPreference("termsOfService").getIntent().putExtra("uri", "http://www.app-legal.example/terms/" + lang + "/");
        findPreference("privacyPolicy").getIntent().putExtra("uri", "http://www.app-legal.example/privacy/" + lang + "/");

        // If the package lookup fails, the footer shows just the name followed by a space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // version stays empty
        }
        TextView footerView = new TextView(this);
        footerView.setClickable(false);
        footerView.setFocusable(false);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        footerView.setPadding(0, 70, 0, 0);
        footerView.setTypeface(null, Typeface.BOLD);
        footerView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        footerView.setText("AroundMe " + version);
        // The footer is added to the preference list itself, so it scrolls below the last entry.
        getListView().addFooterView(footerView);

        // Lets a caller open settings and start the purchase flow at once through the
        // "adFreeButton" extra.
        if (getIntent().getBooleanExtra("adFreeButton", false))
            onPreferenceClick(mBtnAdPurchase);

        // Weather silent push if we have weather for the current app
        mBtnWeather = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_WeatherSilentPush_key));
        if (mBtnWeather != null) {
            mBtnWeather.setOnPreferenceClickListener(this);
        }

        // Both values default to false, so without a MoPub consent manager the advertising
        // category is removed below.
        PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
        boolean canCollectPersonalInformation = false;

        boolean gdprNeedsConsentDialog = false;
        if (personalInformationManager != null) {
            canCollectPersonalInformation = MoPubUtil.canCollectPersonalInformation();
            // gdprApplies returns a Boolean that may be null, meaning the region is unknown; the
            // check prevents a failure when the value is unboxed.
            if (personalInformationManager.gdprApplies() != null)
                gdprNeedsConsentDialog = personalInformationManager.gdprApplies();
        }

        mBtnLimitAdTracking = (CheckBoxPreference) findPreference("limitadtracking");
        // The tracking toggle is offered only when GDPR applies. Checked means personal data may
        // not be collected, which is the inverse of the consent state.
        if (mBtnLimitAdTracking != null && gdprNeedsConsentDialog) {
            mBtnLimitAdTracking.setEnabled(true);
            mBtnLimitAdTracking.setSelectable(true);

            mBtnLimitAdTracking.setChecked(!canCollectPersonalInformation);
            mBtnLimitAdTracking.setOnPreferenceClickListener(this);
        }
        else {
            // Removing the whole category hides its header together with the toggle.
            PreferenceCategory advertisingCategory = (PreferenceCategory) findPreference("ADVERTISING_PREFERENCE_CATEGORY");
            if (advertisingCategory != null) {
                getPreferenceScreen().removePreference(advertisingCategory);
            }
            Consts.LogD(TAG, "Remove limit tracking");
        }
    }

    /**
     * Called by the platform the first time showDialog is used for an id; later calls for the same
     * id reuse the dialog built then.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    /**
     * An id that matches no case falls through, and a dialog is built with nothing set on it.
     */
    private Dialog createDialog(int id) {
        int titleId;
        int messageId;

        AlertDialog.Builder dialogBuilder = AlertDialogUtils.builder(this);

        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                // Both billing problems share one layout and differ only in their title and
                // message strings.
                if (id == DIALOG_CANNOT_CONNECT_ID) {
                    titleId = R.string.cannotconnecttitle;
                    messageId = R.string.cannotconnectmessage;
                } else {
                    titleId = R.string.billingnotsupportedtitle;
                    messageId = R.string.billingnotsupportedmessage;
                }

                dialogBuilder
                        .setTitle(titleId)
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage(messageId)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.learnmore, new DialogInterface.OnClickListener() {
                            // Opens the help page in the app's web view, passing this screen's
                            // title as the back label.
                            public void onClick(DialogInterface dialog, int which) {
                                String helpUrlString = getLocalHelpUrl();

                                Consts.LogI(TAG, helpUrlString);

                                Intent u = new Intent(SettingActivity.this, CustomWebView.class);
                                u.putExtra("back", getTitle());
                                u.putExtra("title", getResources().getString(R.string.learnmore));
                                u.putExtra("uri", helpUrlString);
                                startActivity(u);
                            }
                        });

                break;

            // The only path that turns on weather pushes; onPreferenceClick reverts the checkbox
            // before showing this dialog.
            case DIALOG_WEATHER_NOTIFICATION:
                dialogBuilder
                        .setTitle(R.string.aroundmeweather)
                        .setMessage(R.string.weatherenablenotification)
                        .setCancelable(false)
                        .setPositiveButton(R.string.enableweather, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons write the preference directly and then keep the
                                // checkbox in step with it before re-applying the weather switch.
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                if (sp != null)
                                    sp.edit().putBoolean(getResources().getString(R.string.pref_WeatherSilentPush_key), true).apply();
                                if (mBtnWeather != null)
                                    mBtnWeather.setChecked(true);

                                // Must run after the preference is written, because the switch
                                // reads the stored value.
                                LoggingReceiver.switchWeatherBasedOnPref(context);
                            }
                        })
                        .setNegativeButton(R.string.notnow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                if (sp != null)
                                    sp.edit().putBoolean(getResources().getString(R.string.pref_WeatherSilentPush_key), false).apply();
                                if (mBtnWeather != null)
                                    mBtnWeather.setChecked(false);

                                LoggingReceiver.switchWeatherBasedOnPref(context);
                            }
                        });
        }

        // Cancelling is disabled, so the dialog closes only through its buttons.
        return dialogBuilder.create();
    }

    /**
     * Fills the placeholders with the lowercase language and country of the default locale; for
     * example, it_IT gives "it" and "it". A locale with no country leaves the region value empty.
     */
    private String getLocalHelpUrl() {
        Locale locale = Locale.getDefault();

        String localHelpUrl = "https://support.google.com/googleplay/answer/1050566?hl=%lang%&dl=%region%";
        localHelpUrl = localHelpUrl.replace("%lang%", locale.getLanguage().toLowerCase());
        localHelpUrl = localHelpUrl.replace("%region%", locale.getCountry().toLowerCase());

        return localHelpUrl;
    }


    /**
     * Called when the unit preference entry has changed
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The literal "mi" selects the miles label, and every other value shows kilometers.
        if (preference == mListPreference) {
            if ("mi".equals(newValue))
                mListPreference.setSummary(R.string.miles);
            else
                mListPreference.setSummary(R.string.kilometers);

            // Returning true lets the new value be stored; returning false would reject the
            // change.
            return true;
        }

        return false;
    }

    /**
     * A CheckBoxPreference has already flipped its checked state by the time this runs, so
     * isChecked reflects the value the user just chose. Weather and tracking clicks return false
     * after being handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        // The purchase box stays unchecked until a purchase or restore succeeds
        if ((preference == mBtnAdPurchase) || (preference == mBtnAdRestore))
            mBtnAdPurchase.setChecked(false);

        // The purchase and restore branches return true to mark the click as handled.
        if (preference == mBtnAdPurchase) {
            purchaseOrRestoreAdFree(PURCHASE_ACTION);
            return true;
        }
        if (preference == mBtnAdRestore) {
            purchaseOrRestoreAdFree(RESTORE_ACTION);
            return true;
        }
        if (preference == mBtnWeather) {
            // An unchecked box means the user turned weather off, and that is applied at once.
            // Turning it on is undone and sent through the confirmation dialog instead.
            if (!mBtnWeather.isChecked()) {
                LoggingReceiver.switchWeatherBasedOnPref(context);
                return true;
            }
            else {
                // Reset the toggle button
                mBtnWeather.setChecked(!mBtnWeather.isChecked());

                // The dialog's buttons decide the final checked state and the stored preference.
                showDialog(DIALOG_WEATHER_NOTIFICATION);
            }
        } else if (preference == mBtnLimitAdTracking) {
            // If no consent manager exists, the toggle changes only its own checkbox.
            PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
            if (personalInformationManager != null) {
                // Checked means consent is revoked and the Google adapter's npa value is set to
                // "1"; unchecked grants consent and clears that value.
                if (mBtnLimitAdTracking.isChecked()) {
                    personalInformationManager.revokeConsent();
                    GooglePlayServicesAdapterConfiguration.setNpaBundle("1");

                } else {
                    personalInformationManager.grantConsent();
                    GooglePlayServicesAdapterConfiguration.setNpaBundle(null);
                }
            }
        }

        return false;
    }

    @Override
    protected void onStop() {
        // The analytics stop call is paired with the start call in onStart.
        Trace.sendAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Trace.sendAnalyticsActivityStart(this);
    }

    /**
     * Runs only from the Glassfy purchase and restore callbacks. It assumes both ad-free buttons
     * exist, which holds only when the build flag is off. It marks the application ad-free and
     * then locks the purchase box in its checked state.
     */
    private void configureApplicationAdFree()
    {
        //Set the new state
        AroundMeApplication.getInstance().setAdFree(true);

        // Setup Buttons
        mBtnAdRestore.setEnabled(false);
        mBtnAdRestore.setSelectable(false);
        // Removal matches onCreate's handling of users who are already premium.
        getPreferenceScreen().removePreference(mBtnAdRestore);
        mBtnAdPurchase.setEnabled(false);
        mBtnAdPurchase.setChecked(true);
        mBtnAdPurchase.setSelectable(false);
    }

    /**
     * Runs two asynchronous Glassfy calls in a row: it fetches the offerings, picks the SKU, and
     * only then starts the purchase. Error details from the offerings call are ignored.
     */
    private void purchaseAdFree() {
        // Query Glassfy for offers
        Glassfy.offerings(new OfferingsCallback()
        {
            @Override
            public void onResult (Offerings offerings, GlassfyError e)
            {
                Offering offering = null;
                // Uses the first offering whose id is "premium"; the list is walked in the order
                // Glassfy returns it.
                if (offerings != null && offerings.getAll().size() > 0) {
                    for (Offering offer: offerings.getAll())
                    {
                        if (offer.getOfferingId().equals("premium"))
                        {
                            offering = offer;
                            break;
                        }
                    }
                }

                Sku sku = null;
                // Only the first SKU of the offering is bought, even when the offering has more
                // than one.
                if (offering != null && offering.getSkus().size() > 0) {
                    sku = offering.getSkus().get(0);
                }

                // When no offering or SKU is found, the flow ends without any message, and the
                // purchase box stays unchecked.
                if (sku == null)
                    return;

                // Start the purchase of the premium SKU
                Glassfy.purchase(context, sku, new PurchaseCallback()
                {
                    @Override
                    public void onResult (Transaction tx, GlassfyError e)
                    {
                        Consts.LogI(TAG, "Purchase finished: " + tx + ". Err: " + e);

                        if (e != null)
                        {
                            // An item that is already owned leads the user toward restore, and a
                            // cancelled purchase shows nothing. Any other error shows the
                            // try-again message.
                            if (e.getCode() == GlassfyErrorCode.ProductAlreadyOwned)
                                Toast.makeText(context, getResources().getString(R.string.pleasetrytorestorepurchase), Toast.LENGTH_SHORT).show();
                            else if (e.getCode() != GlassfyErrorCode.UserCancelPurchase)
                                Toast.makeText(context, getResources().getString(R.string.tryagainlater), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //Check if purchased permission is premium
                        if (tx != null && tx.getPermissions().getAll().size() > 0)
                        {
                            // Each permission with id "premium" triggers the ad-free setup; other
                            // permissions are ignored.
                            for (Permission p :tx.getPermissions().getAll())
                            {
                                if (p.getPermissionId().equals("premium"))
                                {
                                    // Configure the application for premium features now
                                    configureApplicationAdFree();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Restore ad free for user
     */
    private void restoreAdFree() {
        // Restore reports its result as a set of permissions rather than a transaction, but the
        // premium check is the same as in the purchase flow.
        Glassfy.restore(new PermissionsCallback()
        {
            public void onResult (Permissions p, GlassfyError e)
            {
                Consts.LogI(TAG, "Restore finished: " + p + ". Err: " + e);

                // Every restore error gets the same message, with no separate case for
                // cancellation.
                if (e != null)
                {
                        Toast.makeText(context, getResources().getString(R.string.tryagainlater), Toast.LENGTH_SHORT).show();
                    return;
                }

                //Check if there is a premium permission and configure the app accordingly
                if (p != null && p.getAll().size() > 0)
                {
                    // If the restore succeeds but returns no premium permission, nothing changes
                    // on screen, and the purchase box stays unchecked.
                    for (Permission permission: p.getAll())
                    {
                        if (permission.getPermissionId().equals("premium"))
                        {
                            // Configure the application for premium features now
                            configureApplicationAdFree();
                        }
                    }
                }
            }
        });
    }

    /**
     * Values other than the two action constants are ignored.
     */
    private void purchaseOrRestoreAdFree(int action) {
        if (action == RESTORE_ACTION) {
            restoreAdFree();
        } else if (action == PURCHASE_ACTION) {
            purchaseAdFree();
        }
    }

}
