/*
 * Host side: stands in for the device's android.widget.TabHost.TabSpec (a Robolectric shadow,
 * registered in src/test/resources/robolectric.properties beside DeviceTabHost). It is empty, so the
 * platform's TabSpec builds its indicator and content as on a device, for the platform's TabHost.
 */
package com.prilevel.aroundme.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class DeviceTabSpec {
}
