/*
 * Declares seven public int constants in a nested class; their values run consecutively, in step
 * with names s1 through s7.
 */
package com.google.android.gms.ads.d;

public final class a_2 {

	public static final class a_3 {
		public static final int s1 = 2131689571;
		public static final int s2 = 2131689572;
		public static final int s3 = 2131689573;
		public static final int s4 = 2131689574;
		public static final int s5 = 2131689575;
		public static final int s6 = 2131689576;
		public static final int s7 = 2131689577;
	}

}
