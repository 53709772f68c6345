/*
 * Shows one vendor's menu, bios, products or events as a sectioned list loaded from a remote URL.
 * onCreate reads the intent extras for list type, title, back label and URL. It then starts a
 * CustomAsyncTaskV3 with this activity as its OnTaskCompleted listener and shows a progress
 * dialog. onTaskCompleted closes the dialog and either shows an empty view with a message or
 * builds a MergeAdapter with one typed VendorListAdapter per named category. It then adds a
 * footer: a tappable attribution image when an image URL extra is given, otherwise blank bottom
 * padding. Tapping a row whose JSON has a non-empty url opens it with ACTION_VIEW.
 */
package com.prilevel.aroundme;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorList extends ListActivity implements OnTaskCompleted, AdapterView.OnItemClickListener {
    /**
     * The intent's type extra picks one of these layouts; NONE produces no adapter and so leads to
     * the empty view.
     */
    public enum VendorListType {
        NONE,
        MENU,
        BIOS,
        PRODUCTS,
        EVENTS;

        /**
         * Matches case-insensitively, so "menu" and "Menu" both give MENU; null or any unknown
         * text gives NONE instead of throwing as valueOf would.
         */
        public static VendorListType fromString(String name) {
            if ("MENU".equalsIgnoreCase(name)) {
                return MENU;
            } else if ("BIOS".equalsIgnoreCase(name)) {
                return BIOS;
            } else if ("PRODUCTS".equalsIgnoreCase(name)) {
                return PRODUCTS;
            } else if ("EVENTS".equalsIgnoreCase(name)) {
                return EVENTS;
            }
            return NONE;
        }
    }

    private static final String TAG = "VendorList";

    /**
     * Set once in onCreate and read in onTaskCompleted to pick the parse method.
     */
    private VendorListType vendorListMode = VendorListType.NONE;
    /**
     * The parse methods hand this single instance to every section adapter they build.
     */
    private AQuery aq;
    private LayoutInflater mInflater;

    /**
     * Stays null when no remote URL was given, which is why onTaskCompleted checks it before
     * dismissing.
     */
    private ProgressDialog _progressDialog;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows return null from VendorListAdapter.getItem and footer rows carry no
        // JSONObject, so the instanceof check makes taps on them do nothing.
        Object item = parent.getItemAtPosition(position);

        if (item instanceof JSONObject) {
            JSONObject subitem = (JSONObject) item;
            // optString's empty default covers a missing key, so items without a usable url are
            // simply ignored on tap.
            String uriStr = subitem.optString("url", "");
            if (uriStr.length() > 0) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriStr));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cast_and_crew);

        mInflater = LayoutInflater.from(this);
        aq = new AQuery(this);

        Intent intent = getIntent();

        // A missing type extra arrives as null, which fromString turns into NONE.
        vendorListMode = VendorListType.fromString(intent.getStringExtra("type"));
        ListView lv = getListView();
        lv.setDividerHeight(1);

        //set Title
        String title = intent.getStringExtra("title");
        // Null extras become empty text so setTitle and setText always get a string.
        if (title == null) title = "";
        setTitle(title);
        ((TextView) findViewById(R.id.main_title)).setText(title);

        // set Back Button
        String backButton = intent.getStringExtra("back");
        if (backButton == null) backButton = "";
        ((Button) findViewById(R.id.backButton)).setText(backButton);

        ((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VendorList.this.finish();
            }
        });

        // Without a remote URL no task starts, no dialog is shown and the list stays empty.
        String remoteUrl = intent.getStringExtra("remoteUrl");
        if (remoteUrl != null && remoteUrl.length() > 0) {
            new CustomAsyncTaskV3(VendorList.this).start(remoteUrl);

            setProgressBarIndeterminateVisibility(true);

            // The final true makes the dialog indeterminate; it stays up until onTaskCompleted
            // dismisses it.
            _progressDialog = ProgressDialog.show(this, getResources().getString(R.string.pleasewait),
                    getResources().getString(R.string.downloading), true);
        }
    }

    @Override
    public void onTaskCompleted(JSONObject jsObj, Consts.ErrorCode errorCode) {

        setProgressBarIndeterminateVisibility(false);
        // Exceptions from dismiss are swallowed so that a failed dismiss cannot stop the list from
        // being filled.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            try {
                _progressDialog.dismiss();
            } catch (Exception ex) {}
        }

        if (jsObj == null) {
            ListView lv = getListView();
            // With attachToRoot true the layout is added to the list's parent and inflate returns
            // that parent, so findViewById still finds the message inside it.
            View emptyView = mInflater.inflate(R.layout.list_empty_view, (ViewGroup) lv.getParent(), true);

            TextView tv = (TextView) emptyView.findViewById(R.id.errorMsgText);
            // A null result with OK means the fetch worked but returned nothing; other codes show
            // their own text, falling back to the no-result message when the code's message id is
            // 0.
            int msgId = (errorCode == Consts.ErrorCode.OK) ? R.string.noresultfound : errorCode.getLocalizedDescriptionId();
            if (msgId == 0) msgId = R.string.noresultfound;
            tv.setText(msgId);

            lv.setEmptyView(emptyView);
            return;
        }

        ListAdapter adapter = null;

        // NONE matches no case, leaving adapter null.
        switch (vendorListMode) {
            case MENU:
                adapter = parseVendorMenu(jsObj);
                break;
            case BIOS:
                adapter = parseVendorBio(jsObj);
                break;
            case PRODUCTS:
                adapter = parseVendorProducts(jsObj);
                break;
            case EVENTS:
                adapter = parseVendorEvents(jsObj);
                break;
        }
        // A count of 0 also covers results whose categories all lacked items, because the parse
        // methods then return an empty MergeAdapter.
        if (adapter == null || adapter.getCount() == 0) {
            ListView lv = getListView();
            View emptyView = mInflater.inflate(R.layout.list_empty_view, (ViewGroup) lv.getParent(), true);

            TextView tv = (TextView) emptyView.findViewById(R.id.errorMsgText);
            tv.setText(R.string.noresultfound);

            lv.setEmptyView(emptyView);
            return;
        }

        ListView lv = getListView();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        Intent intent = getIntent();
        final String backTitle;
        if (getTitle() != null) {
            backTitle = getTitle().toString();
        } else {
            backTitle = "";
        }

        final String imagePath = intent.getStringExtra("attributionImageUrl");
        final String attributionLink = intent.getStringExtra("attributionLink");

        // The check above already guarantees a positive count, so the image URL alone decides
        // between the attribution footer and the blank spacer.
        if (adapter.getCount() > 0 && imagePath != null && imagePath.length() > 0) {

            AQuery aq = new AQuery(this);
            LinearLayout ll = new LinearLayout(this);
            // 48 is multiplied by Consts.SCALE and 0.5 is added so the int cast rounds; with SCALE
            // 1.5 this is 72.5, giving 72 pixels.
            AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * Consts.SCALE + 0.5f));
            ll.setLayoutParams(lParams);
            ll.setGravity(Gravity.CENTER);

            final ImageView imageView = new ImageView(this);
            // AQuery loads the image from imagePath in the background, with memory and file
            // caching enabled, and fades it in.
            aq.id(imageView).image(imagePath, true, true, 0, 0, null, android.R.anim.fade_in);
            ll.addView(imageView);
            lv.addFooterView(ll);
            ll.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Opens the attribution link in CustomWebView with this screen's title as its
            		// back label, and slides the new screen in from the right.
            		Intent webIntent = new Intent(VendorList.this, CustomWebView.class);
            		webIntent.putExtra("back", backTitle);
            		webIntent.putExtra("title", "Yext");
            		webIntent.putExtra("uri", attributionLink);
            		startActivityForResult(webIntent, 16);
            		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            	}
            });
        } else {
            View view = new View(this);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    this.getResources().getDimensionPixelSize(R.dimen.blankSpaceBottomList));

            view.setLayoutParams(params);
            // The spacer is added as not selectable, so it gives room at the bottom without
            // reacting to taps.
            lv.addFooterView(view, null, false);
        }
    }

    /**
     * Each object in "result" that has a non-empty "items" array becomes one section, headed by
     * its "name" when the name is non-empty. A null or empty "result" returns null, but skipped
     * entries can still leave an empty MergeAdapter.
     */
    private ListAdapter parseVendorProducts(JSONObject json) {
        JSONArray products = json.optJSONArray("result");
        if (products == null || products.length() == 0) return null;

        MergeAdapter adapter = new MergeAdapter();
        for (int i = 0; i < products.length(); i++) {
            JSONObject o = products.optJSONObject(i);
            if (o == null) continue;

            String category = o.optString("name", "");
            // An empty name becomes null, which VendorListAdapter treats as no header row.
            if (category.length() == 0) category = null;

            JSONArray items = o.optJSONArray("items");
            // A category with no items is dropped entirely, header included.
            if (items == null || items.length() == 0) continue;
            adapter.addAdapter(new ProductAdapter(items, category, mInflater, aq));
        }
        return adapter;
    }

    /**
     * Same rules as parseVendorProducts, building BioAdapter sections.
     */
    private ListAdapter parseVendorBio(JSONObject json) {
        JSONArray bios = json.optJSONArray("result");
        if (bios == null || bios.length() == 0) return null;

        MergeAdapter adapter = new MergeAdapter();
        for (int i = 0; i < bios.length(); i++) {
            JSONObject o = bios.optJSONObject(i);
            if (o == null) continue;

            String category = o.optString("name", "");
            if (category.length() == 0) category = null;

            JSONArray items = o.optJSONArray("items");
            if (items == null || items.length() == 0) continue;
            adapter.addAdapter(new BioAdapter(items, category, mInflater, aq));
        }

        return adapter;
    }

    /**
     * Same rules as parseVendorProducts, building EventAdapter sections.
     */
    private ListAdapter parseVendorEvents(JSONObject json) {
        JSONArray events = json.optJSONArray("result");
        if (events == null || events.length() == 0) return null;

        MergeAdapter adapter = new MergeAdapter();
        for (int i = 0; i < events.length(); i++) {
            JSONObject o = events.optJSONObject(i);
            if (o == null) continue;

            String category = o.optString("name", "");
            if (category.length() == 0) category = null;

            JSONArray items = o.optJSONArray("items");
            if (items == null || items.length() == 0) continue;
            adapter.addAdapter(new EventAdapter(items, category, mInflater, aq));
        }

        return adapter;
    }

    /**
     * Same rules as parseVendorProducts, building MenuAdapter sections.
     */
    private ListAdapter parseVendorMenu(JSONObject json) {
        JSONArray menu = json.optJSONArray("result");
        if (menu == null || menu.length() == 0) return null;

        MergeAdapter adapter = new MergeAdapter();
        for (int i = 0; i < menu.length(); i++) {
            JSONObject o = menu.optJSONObject(i);
            if (o == null) continue;

            String category = o.optString("name", "");
            if (category.length() == 0) category = null;

            JSONArray items = o.optJSONArray("items");
            if (items == null || items.length() == 0) continue;
            adapter.addAdapter(new MenuAdapter(items, category, mInflater, aq));
        }
        return adapter;
    }
}
