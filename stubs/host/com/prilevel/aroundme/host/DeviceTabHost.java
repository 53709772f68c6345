/*
 * Host side: stands in for the device's android.widget.TabHost (a Robolectric shadow, registered
 * for every test and the run command in src/test/resources/robolectric.properties). Robolectric's
 * own TabHost shadow fakes the tabs and looks the TabWidget up among the activity's attached views,
 * so a TabHost in a view inflated later (the cinema's showtimes) had none. This empty shadow lets
 * the platform's TabHost run as on a device, where setup() finds the TabWidget in its own children.
 */
package com.prilevel.aroundme.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
}
