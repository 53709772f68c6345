/*
 * Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads, not served by any
 * registry here). The app uses it only as the key of a network-extras bundle in an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
