/*
 * Initializes the Google Mobile Ads SDK with the app id when the process starts, before any banner
 * loads.
 */
package com.ixtebex.englishbible;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        com.google.android.gms.ads.MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");
    }

}
