/*
 * Subclass of the support FileProvider that adds no behaviour of its own.
 */
package com.syvorix.android.premium;

import android.support.v4.content.FileProvider;

public final class PremiumFileProvider extends FileProvider {
}
