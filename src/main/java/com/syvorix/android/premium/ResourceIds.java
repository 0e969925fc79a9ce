/*
 * Maps the premium library's status and loading strings to the app's string resource ids, grouped
 * under Strings so callers read them as ResourceIds.Strings fields.
 */
package com.syvorix.android.premium;

import fema.musicttsteller.R;

/**
 * The app's resources that the premium library shows.
 */
public final class ResourceIds {

	public static final class Strings {
		public static final int premium_status_ok = R.string.premium_status_ok;
		public static final int utils_common_loading___ = R.string.utils_common_loading___;
		public static final int premium_status_error = R.string.premium_status_error;
		public static final int premium_status_invalid = R.string.premium_status_invalid;
		public static final int premium_status_not_present = R.string.premium_status_not_present;
	}
}
