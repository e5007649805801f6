/*
 * Plain stand-in for the ad SDK's AdMob adapter class (the SDK is not served here): the app uses
 * it only as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
