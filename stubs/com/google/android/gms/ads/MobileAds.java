// Stand-in for AdMob's initialisation: there is no ad network to reach.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
