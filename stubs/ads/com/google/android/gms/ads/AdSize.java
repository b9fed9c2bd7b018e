// Stand-in for the ads SDK's banner sizes: only the banner size the screens pass.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
