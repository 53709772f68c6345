/*
 * Stand-in for com.mopub.nativeads.MoPubAdRenderer (MoPub SDK, retired and not served by any
 * registry here): the type MoPubAdAdapter.registerAdRenderer takes. The stand-in shows no native
 * ads, so a renderer renders nothing.
 */
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
