package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native country lookup that AroundMe falls back to when the Geocoder has no answer. */
@RunWith(RobolectricTestRunner.class)
public class CountryDatabaseTest {

	@Test
	public void countryFromJNIAnswersTheCountryAtAPointAndNothingElsewhere() {
		AroundMe activity = Robolectric.buildActivity(AroundMe.class).get();
		String[][] cities = {
				{"37.7749", "-122.4194", "US"}, {"52.5200", "13.4050", "DE"}, {"43.6532", "-79.3832", "CA"},
				{"45.5017", "-73.5673", "CA"}, {"51.5074", "-0.1278", "GB"}, {"54.5973", "-5.9301", "GB"},
				{"53.3498", "-6.2603", "IE"}, {"48.8566", "2.3522", "FR"}, {"48.5734", "7.7521", "FR"},
				{"43.6047", "1.4442", "FR"}, {"47.3769", "8.5417", "CH"}, {"41.9028", "12.4964", "IT"},
				{"40.4168", "-3.7038", "ES"}, {"-33.8688", "151.2093", "AU"}, {"55.7558", "37.6173", "RU"},
				{"32.7157", "-117.1611", "US"}, {"25.6866", "-100.3161", "MX"},
				{"50.4501", "30.5234", ""}, {"38.7223", "-9.1393", ""}, {"35.6762", "139.6503", ""},
				{"50.8503", "4.3517", ""}, {"0", "0", ""} };
		for (String[] city : cities) {
			assertEquals(city[0] + "," + city[1], city[2],
					activity.countryFromJNI(Double.parseDouble(city[0]), Double.parseDouble(city[1])));
		}
	}
}
