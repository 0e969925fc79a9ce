// Stand-in for the ads SDK's AdMob adapter; only its class names the request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
