// Stand-in for the AdMob mediation adapter class. Stand-in only: it has no
// behaviour and is used solely as the key for AdRequest network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
