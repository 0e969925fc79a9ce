/*
 * Renders a throwable's printed stack trace, causes included, into one String.
 */
package com.syvorix.commons.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {

	public static String stacktraceToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
