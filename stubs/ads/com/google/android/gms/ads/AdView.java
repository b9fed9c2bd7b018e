// Stand-in for the ads SDK's banner view: there is no ad server here, so every load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL) and the screens hide the banner, as they do when no ad
// is served.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
