/*
 * Seven public int constants with consecutive values, grouped in one final class so other code can
 * reference them by field name.
 */
package com.google.android.gms.ads.s;

public final class a_2 {

    public static final int s1 = 2131558442;

    public static final int s2 = 2131558443;

    public static final int s3 = 2131558444;

    public static final int s4 = 2131558445;

    public static final int s5 = 2131558446;

    public static final int s6 = 2131558447;

    public static final int s7 = 2131558448;
}
