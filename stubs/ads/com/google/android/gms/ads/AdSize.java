// Stand-in for the ads SDK's banner sizes: only the size the screens pass.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize e = new AdSize();
}
