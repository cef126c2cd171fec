// Stand-in for the AdMob mediation adapter, whose class names the extras of an ad request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
