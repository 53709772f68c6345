/*
 * Shows a detail screen for one movie, which is passed in as JSON text, and adds ratings, posters,
 * cast and synopsis from a remote lookup. onCreate parses the intent extra, hands a query built by
 * getQueryCinema to a lookup task, and calls init. init fills a header and fixed rows into a
 * MergeAdapter, then adds theatre rows through placeUpdate and placeView. init also reserves a
 * ViewAdapter slot between the link rows and the synopsis and theatres. onTaskCompleted hands the
 * first lookup result to parseRottenTomato and parseTmdb, which fill header widgets and append
 * rows into that slot; the hasFilmPoster and hasSynopsis flags let the first source that supplies
 * a poster or synopsis win.
 */
package com.prilevel.aroundme;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to the lookup task as its OnTaskCompleted listener, so lookup results
 * come back through onTaskCompleted on this same instance.
 */
public class DetailCinemaItem extends ListActivity implements OnTaskCompleted {
	private static final String TAG = "DetailCinemaItem";
	private LayoutInflater mInflater;
	private Resources resources;
	/**
	 * Shared image loader that all poster, cast and gallery slots use; each call gets a
	 * placeholder resource that stays in place until the remote image loads.
	 */
	private AQuery aq;
	//model
	private JSONObject jMovieItem;
	
	//List
	private MergeAdapter madapter;
	/**
	 * Holds rows added after the lookup answers. It is added to madapter before the synopsis and
	 * theatre rows, so anything appended here later shows up above them.
	 */
	private ViewAdapter viewAdapter;

	
	
	/**
	 * The header built in init. The lookup parsers later find their rating, star and poster
	 * widgets in it, so it must exist before onTaskCompleted runs.
	 */
	private View cinemaHeaderView;
	
	//Flag for synopsis
	private boolean hasSynopsis = false;
	/**
	 * Set by whichever source loads the poster first: the movie item's photos in init, then Rotten
	 * Tomatoes images, then TMDB poster_path. Later sources leave the image alone.
	 */
	private boolean hasFilmPoster = false;
	
	//Tomato
	private TextView criticsComment;
	/**
	 * Created hidden in init and only shown and added to viewAdapter once a non-empty critics
	 * consensus arrives.
	 */
	private View criticsCommentRow;

	/**
	 * The critics section label. Like criticsCommentRow it starts GONE, so the section takes no
	 * space when there is no consensus.
	 */
	private View dividerView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findViewById, and the inflater and adapter must exist
		// before init uses them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_cinema_item);
		Intent intent = getIntent();
		resources = getResources();
		mInflater = LayoutInflater.from(this);
		this.madapter = new MergeAdapter();
        
        String json = intent.getStringExtra("MovieItem");
        try {
			// Everything below reads jMovieItem, so the extra must hold a JSON object with at
			// least title and name; missing keys fall back to empty values through optString.
			jMovieItem = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String title = jMovieItem.optString("title");
		setTitle(title);
		
		// The query matches on the movie name and release year. When getQueryCinema returns null,
		// no lookup runs and the screen keeps only the data from the intent.
		String query = getQueryCinema(jMovieItem.optString("name"),jMovieItem.optString("release"));
		if(query != null){
			CustomAsyncTaskV3 customAT = new CustomAsyncTaskV3(this);
			customAT.start(query);
		}

		
		TextView titleView = (TextView)findViewById(R.id.main_title);
		titleView.setText(title);
		
		String backtext = intent.getStringExtra("Back");
		
		Button back = (Button) findViewById(R.id.backButton);
		// The caller can supply the back button caption; without it the button falls back to the
		// details string.
		if(backtext != null){
			back.setText(backtext);
		}else{
			back.setText(resources.getString(R.string.details));
		}
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		}
		);
		// The loader must exist before init, because init may start loading the poster at once.
		aq = new AQuery(this);
		
		init();
		

		//creo il footer
		ListView lv = getListView();
		// Dividers are turned off because init and placeUpdate add their own divider labels and
		// separator lines as rows.
		lv.setDivider(null);
		View footer= new View(this);
		footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.blankSpaceBottomList)));
		// A blank, non-selectable footer of fixed height leaves empty space below the last row.
		lv.addFooterView(footer, null, false);
		
		// The adapter is attached only after init has queued the header and rows into madapter.
		lv.setAdapter(madapter);
	}
	
	private void init(){
		// The four label texts get a ": " suffix here, at run time, so the header reads like
		// "Director: name".
		cinemaHeaderView  = mInflater.inflate(R.layout.detail_cinema_header, null);
		((TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_director_label)).append(": ");
		((TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_cast_label)).append(": ");
		((TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_rating_label)).append(": ");
		((TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_runtime_label)).append(": ");
		
		TextView director = (TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_director);
		TextView cast = (TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_cast);
		TextView duration =(TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_runtime);
		TextView rating =(TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_rating);
		
		JSONArray jPhotos = jMovieItem.optJSONArray("photos");
		// The poster is taken from the first entry of photos; an empty first entry swaps in the
		// placeholder path.
		if(jPhotos != null && jPhotos.length() > 0 && !hasFilmPoster){
			hasFilmPoster = true;
			String path = jPhotos.optString(0);

			if(path.length() == 0) path = "R.drawable.movieplaceholder";
			ImageView image = (ImageView)this.cinemaHeaderView.findViewById(R.id.image_detail_cinema_film_poster);
			aq.id(image).image(path, true, true, 0, R.drawable.movieplaceholder, null,android.R.anim.fade_in);
		}
		
		
		JSONArray jActors = jMovieItem.optJSONArray("actors");
		// A missing actors array becomes an empty one, so the cast text ends up as "" rather than
		// failing.
		if(jActors == null){
			jActors = new JSONArray();
		}
		String actors = "";
		// Joins actors one per line with no trailing newline: ["A","B","C"] gives "A\nB\nC". The
		// break on the last index skips the final separator.
		for(int i=0;i<jActors.length();i++){
			actors = actors + jActors.optString(i);
			if(i==jActors.length()-1) break;
			actors = actors + "\n";
		}
		cast.setText(actors);
		// Directors are joined with ", " instead of newlines, so ["X","Y"] gives "X, Y"; a missing
		// array leaves the field empty.
		JSONArray jDirector = jMovieItem.optJSONArray("directors");
		String directors = "";
		if(jDirector != null){
			for(int i=0;i<jDirector.length();i++){
				directors = directors + jDirector.optString(i);
				if(i==jDirector.length()-1) break;
				directors = directors + ", ";
			}
		}
		director.setText(directors);
		rating.setText(jMovieItem.optString("rating"));
		int runtime = jMovieItem.optInt("runtime");
		int minutes,hours;
		hours=minutes=0;
		// Runtime is in minutes and is split into hours and minutes: 135 gives 2 and 15. A missing
		// or zero runtime stays 0:00.
		if(runtime != 0){
			hours = runtime/60;
			minutes = runtime % 60;
		}
		
		// Minutes are zero-padded to two digits, so 65 shows as "1:05" and not "1:5".
		duration.setText(hours+":"+(new DecimalFormat("00").format(minutes)));
		
		
		this.viewAdapter = new ViewAdapter(this);
		// The critics row and its divider are built now but hidden; parseRottenTomato fills them
		// and adds them to viewAdapter only when it has text.
		criticsCommentRow = mInflater.inflate(R.layout.detail_item_nopadding, null);
		criticsComment = (TextView) criticsCommentRow.findViewById(R.id.detail_item_contents);
		criticsComment.setTextColor(ContextCompat.getColor(this,R.color.gray_text));
		criticsCommentRow.setVisibility(View.GONE);
		dividerView = dividerLabel(R.string.critics);
		dividerView.setVisibility(View.GONE);
		
		
		// The header is always the first item in the merged list, ahead of the links, the lookup
		// rows, the synopsis and the theatres.
		madapter.addView(cinemaHeaderView, false);
		
		boolean trailerandlink = false;
		
		// optString can return the literal text "null" for a JSON null, so both an empty string
		// and "null" count as no trailer.
		if(jMovieItem.optString("trailer").length() > 0 && !("null").equals(jMovieItem.optString("trailer"))){
			trailerandlink = true;
			madapter.addView(dividerLabel(R.string.trailerandlink),false);
			View trailerRow = mInflater.inflate(R.layout.detail_item_nopadding, null);
			TextView label = (TextView) trailerRow.findViewById(R.id.detail_item_contents);
			label.setText(resources.getString(R.string.originallanguagetrailer));
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			trailerRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Uri uri = Uri.parse(jMovieItem.optString("trailer"));
					Intent mp4intent = new Intent();
					mp4intent.setAction(android.content.Intent.ACTION_VIEW);
					// The trailer opens in an external player as an mp4 video via ACTION_VIEW; the
					// string is parsed as given, without any check.
					mp4intent.setDataAndType(uri,"video/mp4");
					startActivity(mp4intent);
				}
			});
			madapter.addView(trailerRow,false);
		}
		
		if(jMovieItem.optString("website").length() > 0 && !("null").equals(jMovieItem.optString("website"))){
			// The shared trailer-and-link divider is added once: with the trailer row when there
			// is a trailer, otherwise here before the website row.
			if(!trailerandlink) madapter.addView(dividerLabel(R.string.trailerandlink),false);
			View websiteRow = mInflater.inflate(R.layout.detail_item_nopadding, null);
			TextView label = (TextView) websiteRow.findViewById(R.id.detail_item_contents);
			label.setText(jMovieItem.optString("website"));
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			websiteRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					// The website opens in the app's own CustomWebView. It gets the current title
					// for its back button and a blank title, and the slide animation is undone in
					// onActivityResult.
					Intent intent = new Intent(DetailCinemaItem.this,CustomWebView.class);
					intent.putExtra("back", getTitle());
					intent.putExtra("title", " ");
					intent.putExtra("uri", jMovieItem.optString("website"));
					startActivityForResult(intent,1);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			madapter.addView(websiteRow,false);
		}
		
		// Placing viewAdapter here fixes where lookup rows appear: after the trailer and website
		// rows, before any synopsis and theatres added below.
		madapter.addAdapter(this.viewAdapter);
		
		if (jMovieItem.optString("synopsis").length() > 0 && !("null").equals(jMovieItem.optString("synopsis"))) {
			// Setting hasSynopsis here stops the lookup parsers from adding a second synopsis. The
			// intent's synopsis goes straight into madapter rather than viewAdapter.
			if (!hasSynopsis) {
				hasSynopsis = true;
				View synopsis = mInflater.inflate(R.layout.detail_item_nopadding, null);
				TextView label = (TextView) synopsis.findViewById(R.id.detail_item_contents);
				label.setTextColor(ContextCompat.getColor(this,R.color.gray_text));
				label.setText(jMovieItem.optString("synopsis"));
				madapter.addView(dividerLabel(R.string.synopsis), false);
				madapter.addView(synopsis, false);
			}
		}
		
		
		// Theatre rows are added last, so they follow the synopsis.
		placeUpdate();
	}
	
	private void placeUpdate(){
		JSONArray theaters = jMovieItem.optJSONArray("theaters");
		// With no theatres array the section is left out entirely, label included.
		if(theaters == null) return;
		
		int len = theaters.length();
		// The movie theatres label is added only when the array has entries.
		if(len > 0){
			madapter.addView(dividerLabel(R.string.movie_theatres),false);
		}
		for (int i = 0;i<len;i++) {
			
			final JSONObject cinema = theaters.optJSONObject(i);
			// Null entries are skipped, but the index still counts toward the separator check
			// below.
			if(cinema == null) continue;
			View row = placeView( cinema);
			if(row != null){
				// A thin separator goes before every theatre row except index 0, so rows are split
				// by lines with none above the first.
				if(i!=0){
					View line=  new View(this);
					// Height is one unit times Consts.SCALE, rounded to the nearest whole pixel by
					// adding 0.5 before truncating: a SCALE of 1.5 gives 2.
					line.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) (Consts.SCALE * 1 + 0.5f)));
					line.setBackgroundResource(R.color.gray_divier);
			
					madapter.addView(line,false);	
				}
				
				madapter.addView(row, false);
			}
		}
		
	}
	
	
	private View placeView(final JSONObject place) {
		// Null places give no row; placeUpdate checks for null before adding.
		if(place == null) return null;
		
		//Top
		View row = mInflater.inflate(R.layout.category_list_item	, null);
		TextView title = (TextView) row.findViewById(R.id.item_title);
		TextView address = (TextView) row.findViewById(R.id.item_address);
		TextView city = (TextView)row.findViewById(R.id.item_city);
		TextView dist = (TextView) row.findViewById(R.id.item_distance);
		CompassView compass = (CompassView)row.findViewById(R.id.item_compass);
		ImageView special_offer_image = (ImageView)row.findViewById(R.id.image_special_offer);
		TextView special_offer = (TextView)row.findViewById(R.id.text_special_offer);
		
		//Calculate distance
		Location loc = new Location("");
		// Missing lat or lng become NaN through optDouble, and that feeds both the distance and
		// the compass.
		loc.setLatitude(place.optDouble("lat"));
		loc.setLongitude(place.optDouble("lng"));
		

		Location newlocation = null;
		LocationInfo locationInfo = LocationInfo.getLocationInfo();
		if(locationInfo != null) newlocation = locationInfo.getLocation();
		double distance = 0;
		// With no current location known, the distance stays 0 and is formatted as such.
		if(newlocation != null)	distance=newlocation.distanceTo(loc);

		// The compass gets the same coordinates as the distance calculation.
		compass.updateCord( place.optDouble("lat"), place.optDouble("lng"));
		title.setText(place.optString("titleNoFormatting") );
		address.setText(place.optString("streetAddress"));
		city.setText(place.optString("city"));
		
		boolean special = false;
		int offerVisibility = View.GONE;
		JSONObject offer = place.optJSONObject("specialOffer");
		// The offer text and icon are shown only when specialOffer has a non-empty message;
		// otherwise both stay GONE.
		if(offer != null){
			String msg = offer.optString("message","");
			special_offer.setText(msg);
			special = msg.length() > 0;
		}
		if(special){
			offerVisibility = View.VISIBLE;
		}
		
		special_offer.setVisibility(offerVisibility);
		// The icon copies the text's visibility, so the two always show or hide together.
		special_offer_image.setVisibility(special_offer.getVisibility());
		
		String units = PrefsUtils.getStringFromPreference(R.string.pref_UpdateUnits_key,this, "");
		// Only the exact value "mi" switches to miles; an empty or any other preference value
		// gives kilometres.
		boolean isKm = (!units.equals("mi"));
		dist.setText(LocationInfo.formatedDistance(distance,isKm));
		
		
		View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(DetailCinemaItem.this, DetailActivity.class);
            	// The theatre is passed on as JSON text, together with a category bundle that
            	// names the movie title, or the generic movies string if the title is empty, with
            	// query "movie".
            	intent.putExtra("Details", place.toString());
            	
            	Bundle dataBundle = new Bundle();
            	
            	String category = jMovieItem.optString("title");
            	if(category != null && !category.equals("") ){
            		dataBundle.putString("category", category);
            	}else{
            		dataBundle.putString("category", getString(R.string.movies));
            	}
            	dataBundle.putString("query","movie");
            	intent.putExtra("category", dataBundle);
            	
                startActivityForResult(intent,Consts.DETAIL_ACTIVITY);	
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        }; 
         // The click is bound to the inner layout of the row, not the row view that madapter
         // holds.
         row.findViewById(R.id.detail_item_layout).setOnClickListener(listener);
	        
		return row;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves Consts.SCALE and a restore flag so the values survive recreation of the activity.
		outState.putFloat("consts.scale", Consts.SCALE);
		outState.putBoolean("restore", true);
	}

	
	private void parseRottenTomato(final JSONObject rottenTomatoResult){
		
		JSONArray jPhotos = rottenTomatoResult.optJSONArray("images");
		// Rotten Tomatoes images are used for the poster only when init found no photos in the
		// movie item.
		if(jPhotos != null && jPhotos.length() > 0 && !hasFilmPoster){
			hasFilmPoster = true;
			String path = jPhotos.optString(0);

			if(path.length() == 0) path = "R.drawable.movieplaceholder";
			ImageView image = (ImageView)this.cinemaHeaderView.findViewById(R.id.image_detail_cinema_film_poster);
			aq.id(image).image(path, true, true, 0, R.drawable.movieplaceholder, null,android.R.anim.fade_in);
		}

		
		final String critics_consensus = rottenTomatoResult.optString("criticsconsensus");
		// The critics section is revealed and added to viewAdapter only for a non-empty consensus;
		// otherwise it stays hidden and out of the list.
		if(critics_consensus.length() > 0){
			dividerView.setVisibility(View.VISIBLE);
			criticsComment.setText(critics_consensus);
			criticsCommentRow.setVisibility(View.VISIBLE);
			criticsCommentRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailCinemaItem.this,CustomWebView.class);
					intent.putExtra("back", getTitle());
					intent.putExtra("title", "Rotten Tomatoes");
					
					JSONObject link = rottenTomatoResult.optJSONObject("link");
					// A missing link object or an empty alternate URL gives "", and then the click
					// does nothing.
					String linkRottenTomato = link != null ? link.optString("alternate") : "";
					intent.putExtra("uri", linkRottenTomato);
					if(!linkRottenTomato.equals("")){
						startActivityForResult(intent,1);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					
				}
			});
			// The hidden views made in init are added now, so they appear in the viewAdapter slot
			// after the link rows.
			this.viewAdapter.addView(dividerView);
			this.viewAdapter.addView(criticsCommentRow);
		}

		//Tomato
		TextView criticsText = (TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_critics_vote);
		ImageView criticsImage = (ImageView)cinemaHeaderView.findViewById(R.id.image_detail_cinema_critics_tomato);
		
		TextView audienceText = (TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_audience_vote);
		ImageView audienceImage = (ImageView)cinemaHeaderView.findViewById(R.id.image_detail_cinema_audience_tomato);
		
		JSONObject rating = rottenTomatoResult.optJSONObject("rating");
		// The rating block and the shared ratings container become visible only when a rating
		// object exists.
		if(rating != null){
			cinemaHeaderView.findViewById(R.id.layout_detail_cinema_tmdb_tomato).setVisibility(View.VISIBLE);
			cinemaHeaderView.findViewById(R.id.text_detail_cinema_tomato_label).setVisibility(View.VISIBLE);
			cinemaHeaderView.findViewById(R.id.layout_detail_cinema_tomato_content).setVisibility(View.VISIBLE);
			
			int critics = rating.optInt("critics_score");

			// A score of 0 or a missing score hides the percentage but keeps its space
			// (INVISIBLE). At 60 or more the tomato icon shows, below 60 the splat: 59 shows
			// splat, 60 shows tomato.
			if(critics > 0){
				criticsText.setText(critics+"%");
				if(critics >= 60){
					criticsImage.setImageResource(R.drawable.tomato);
				}else{
					criticsImage.setImageResource(R.drawable.splat);
				}
				// "Certified Fresh", in any case, replaces whichever icon was just chosen.
				if(rating.optString("critics_rating").equalsIgnoreCase("Certified Fresh")) criticsImage.setImageResource(R.drawable.certifiedfresh);
			}else{
				criticsText.setVisibility(View.INVISIBLE);
			}
			
			int audience = rating.optInt("audience_score");
			// The audience score follows the same 60 threshold: upright at 60 or more, spilled
			// below, and the text hidden at 0.
			if(audience > 0){
				audienceText.setText(audience+"%");
				if(audience >= 60){
					audienceImage.setImageResource(R.drawable.upright);
				}else{
					audienceImage.setImageResource(R.drawable.spilled);
				}
			}else{
				audienceText.setVisibility(View.INVISIBLE);
			}
		}
		
		
		//Synopsis
		String synopsis = rottenTomatoResult.optString("synopsis");
		// Adds a synopsis only if neither the movie item nor an earlier source gave one; the
		// literal "null" counts as absent.
		if(!hasSynopsis && synopsis.length() > 0 && !("null").equals(synopsis)){
			hasSynopsis = true;
			View synopsisRow = mInflater.inflate(R.layout.detail_item_nopadding, null);
			TextView label = (TextView) synopsisRow.findViewById(R.id.detail_item_contents);
			label.setTextColor(ContextCompat.getColor(this,R.color.gray_text));
			label.setText(synopsis);
			this.viewAdapter.addView(dividerLabel(R.string.synopsis));
			this.viewAdapter.addView(synopsisRow);
		}
		
		// The merged list is refreshed so the rows added to viewAdapter and the changed header
		// show up.
		madapter.notifyDataSetChanged();
	}
	
	private void parseTmdb(JSONObject tmdbResult){
		//Photos
		JSONArray jPhotos = tmdbResult.optJSONArray("poster_path");
		if(jPhotos != null && jPhotos.length() > 0 && !hasFilmPoster){
			hasFilmPoster = true;
			String path = jPhotos.optString(0);

			if(path.length() == 0) path = "R.drawable.movieplaceholder";
			ImageView image = (ImageView)this.cinemaHeaderView.findViewById(R.id.image_detail_cinema_film_poster);
			aq.id(image).image(path, true, true, 0, R.drawable.movieplaceholder, null,android.R.anim.fade_in);
		}
		
		final JSONArray posters = tmdbResult.optJSONArray("posters");
		if(posters != null && posters.length() > 0){	
			// The gallery header shows four thumbnails; tapping it opens PhotoGallery with the
			// whole posters array as JSON text.
			final View photo_header  = mInflater.inflate(R.layout.photo_gallery, null);
			// A null inflate ends parseTmdb at once, so cast, synopsis, rating and the refresh
			// below are all skipped.
			if(photo_header == null){
				return;
			}		
			photo_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailCinemaItem.this,PhotoGallery.class);
					Bundle bPhoto = new Bundle();
					bPhoto.putString("ArrayListPhoto", posters.toString());
					intent.putExtra("Photo",bPhoto);
					startActivityForResult(intent,Consts.PHOTO_GALLERY);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			ImageView image = null;
			// Always fills four slots. Indexes past the end of posters give null from
			// optJSONObject and fall back to the placeholder: two posters fill slots 1 and 2 and
			// leave 3 and 4 as placeholders.
			for (int i = 0;i<4;i++) { 
				String path = "";
				JSONObject photo = posters.optJSONObject(i);
				if(photo != null) path = photo.optString("url");
				
				switch (i) { 
				case 0:
					image = (ImageView) photo_header.findViewById(R.id.image_photo1);
					break;
				case 1:
					image = (ImageView) photo_header.findViewById(R.id.image_photo2);
					break;
				case 2:
					image = (ImageView) photo_header.findViewById(R.id.image_photo3);
					break;
				case 3:
					image = (ImageView) photo_header.findViewById(R.id.image_photo4);
					break;
				}
				if(path.length() == 0) path = "R.drawable.movieplaceholder";
				aq.id(image).image(path, true, true, 0, R.drawable.movieplaceholder, null,android.R.anim.fade_in);
			}
			// The posters label is added before the gallery header, so it sits just above it in
			// the slot.
			viewAdapter.addLabel(R.string.posters);
			this.viewAdapter.addView(photo_header);
		}
		
		//Cast
		final JSONArray casts = tmdbResult.optJSONArray("casts");
		final JSONArray crew = tmdbResult.optJSONArray("crew");
		// The cast header needs at least one cast entry. crew is optional and is passed on only
		// when present.
		if(casts != null && casts.length() > 0){	
			final View tmdb_header  = mInflater.inflate(R.layout.photo_gallery, null);
			if(tmdb_header == null){
				return;
			}		
			tmdb_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailCinemaItem.this,CastAndCrew.class);
					Bundle bData = new Bundle();
					if(crew != null) bData.putString("crew", crew.toString());
					bData.putString("casts", casts.toString());
					bData.putString("back", getTitle().toString());
					intent.putExtra("data",bData);
					startActivityForResult(intent,Consts.CAST_AND_CREW);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			
			ImageView image = null;
			for (int i = 0;i<4;i++) { 
				String path = "";
				JSONObject photo = casts.optJSONObject(i);
				// Cast thumbnails read img instead of url and fall back to the user icon, not the
				// movie placeholder.
				if(photo != null) path = photo.optString("img");
				
				switch (i) { 
				case 0:
					image = (ImageView) tmdb_header.findViewById(R.id.image_photo1);
					break;
				case 1:
					image = (ImageView) tmdb_header.findViewById(R.id.image_photo2);
					break;
				case 2:
					image = (ImageView) tmdb_header.findViewById(R.id.image_photo3);
					break;
				case 3:
					image = (ImageView) tmdb_header.findViewById(R.id.image_photo4);
					break;
				}
				if(path.length() == 0) path = "R.drawable.icon_user";
				aq.id(image).image(path, true, true, 0, R.drawable.icon_user, null,android.R.anim.fade_in);
			}
			viewAdapter.addLabel(R.string.castandcrew);
			this.viewAdapter.addView(tmdb_header);
		}
		
		
		//Synopsis
		String synopsis = tmdbResult.optString("synopsis");
		// Uses the TMDB synopsis only when no other source supplied one. Because onTaskCompleted
		// parses Rotten Tomatoes first, its synopsis takes priority.
		if(!hasSynopsis && synopsis.length() > 0 && !("null").equals(synopsis)){
			hasSynopsis = true;
			View synopsisRow = mInflater.inflate(R.layout.detail_item_nopadding, null);
			TextView label = (TextView) synopsisRow.findViewById(R.id.detail_item_contents);
			label.setTextColor(ContextCompat.getColor(this,R.color.gray_text));
			label.setText(synopsis);
			this.viewAdapter.addView(dividerLabel(R.string.synopsis));
			this.viewAdapter.addView(synopsisRow);
		}
		//TMDB
		JSONObject rating = tmdbResult.optJSONObject("rating");
		if(rating != null){
			double average = rating.optDouble("vote_average");
			int count = rating.optInt("vote_count");
			// optDouble gives NaN for a missing vote_average, and a zero vote_count is treated as
			// no rating; either keeps the TMDB block hidden.
			if(!Double.isNaN(average) && count != 0){
				cinemaHeaderView.findViewById(R.id.layout_detail_cinema_tmdb_tomato).setVisibility(View.VISIBLE);
				cinemaHeaderView.findViewById(R.id.text_detail_cinema_tmdb_label).setVisibility(View.VISIBLE);
				cinemaHeaderView.findViewById(R.id.layout_detail_cinema_tmdb_content).setVisibility(View.VISIBLE);
				final int[] starArray={
						R.id.image_detail_cinema_stars_tmdb1,
						R.id.image_detail_cinema_stars_tmdb2,
						R.id.image_detail_cinema_stars_tmdb3,
						R.id.image_detail_cinema_stars_tmdb4,
						R.id.image_detail_cinema_stars_tmdb5,
						R.id.image_detail_cinema_stars_tmdb6,
						R.id.image_detail_cinema_stars_tmdb7,
						R.id.image_detail_cinema_stars_tmdb8,
						R.id.image_detail_cinema_stars_tmdb9,
						R.id.image_detail_cinema_stars_tmdb10,
				};
				
				for(int i=0;i<10;i++){
					ImageView stars = (ImageView)cinemaHeaderView.findViewById(starArray[i]);
					// Star i, counting from 0, is full when i+1 is at most the average, half when
					// some of the average remains above i, and empty otherwise. With 6.5, stars 1
					// to 6 are full, star 7 is half and 8 to 10 are empty; with 7.0, star 8 is
					// empty because 7.0 - 7 is 0.
					if(i+1 <= average){
						stars.setImageResource(R.drawable.moviestarfull);
					}else{
						if (average - i > 0){
							stars.setImageResource(R.drawable.moviestarhalf);
						}else{
							stars.setImageResource(R.drawable.moviestarempty);
						}
					}
				}
				
				
				TextView text_stars = (TextView)cinemaHeaderView.findViewById(R.id.text_detail_cinema_stars_tmdb);
				// Shows the raw average and vote count, such as "6.5/120".
				text_stars.setText(average+"/"+count);	
			}	
		}
		madapter.notifyDataSetChanged();
		
	}
	
	
	private String getQueryCinema(String name,String release){
		// Only the first four characters of release are kept, so "2014-05-16" becomes "2014";
		// shorter values are sent as they are.
		if(release.length() >= 4){
			release = release.substring(0,4);
		}
		// The scheme and host come from a URI stored in the preferences; if that value fails to
		// parse, the fixed https host below is used.
		String extra = PrefsUtils.getStringFromPreference(R.string.pref_Cinemaextra_key, this, R.string.pref_Cinemaextra_def);
		URI uri = null;
		try {
			uri = new URI(extra);
		} catch (Exception e) {
			Consts.LogE(TAG, "URI exception: "+e.getMessage());
		}
		String scheme,authority;
		scheme = authority = null;
		
		if(uri != null){
			scheme = uri.getScheme();
			authority = uri.getAuthority();
		}else{
			scheme = "https";
			authority = "cinema-lookup.example";
		}

		// Both values are percent-escaped one by one, so spaces and reserved characters in the
		// title cannot break the query.
		String query = "title="+Uri.encode(name) + "&release_year="+Uri.encode(release);
		String path = "/v2/match";
		uri = null;
		try {
			// The query is escaped above, so an "&" or "=" in the title stays part of it, and is
			// added after the constructor, which would quote its "%" again. A URISyntaxException
			// returns null, and onCreate then skips the lookup.
			uri = new URI(scheme, authority, path, null, null);
		} catch (URISyntaxException e) {
			return null;
		}
	
			
		return uri.toASCIIString() + "?" + query;
	}
	@Override
	public void onTaskCompleted(JSONObject json, Consts.ErrorCode code) {
		// A null response or an empty result array leaves the screen as init built it.
		if(json == null) return;
		
		JSONArray jSearch = json.optJSONArray("result");
		if(jSearch == null || jSearch.length() == 0) return;
		
		// Only the first match is used; other results are ignored.
		JSONObject jMovie = jSearch.optJSONObject(0);
		
		JSONObject rottentomato  = jMovie.optJSONObject("rottentomatoes");
		JSONObject tmdb  = jMovie.optJSONObject("tmdb");
			
		// Rotten Tomatoes is parsed before TMDB, so it wins for the poster and synopsis when both
		// sources supply them.
		if(rottentomato != null) parseRottenTomato(rottentomato);
		if(tmdb != null) parseTmdb(tmdb);
		
		
	}


	private View dividerLabel(int id){
		View divider  = mInflater.inflate(R.layout.detail_divider, null);
        TextView label = (TextView) divider.findViewById(R.id.detail_text_divider);
        
        // Every section label is shown in upper case, using the device's default locale.
        label.setText(resources.getString(id).toUpperCase(Locale.getDefault()));
		return divider;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Plays the reverse slide when returning from any activity started here, to match the
		// slide-in used when opening it.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop, so each visible period is
		// reported once.
		Trace.sendAnalyticsActivityStart(this);
	}
	@Override
	protected void onStop() {
		Trace.sendAnalyticsActivityStop(this);
		super.onStop();
	}

}
