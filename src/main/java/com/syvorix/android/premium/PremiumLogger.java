/*
 * Singleton that writes timestamped entries to the premium log database, each tagged with a scope
 * string. Each helper method fixes its own scope, and a null scope is stored as SQL NULL. The
 * timestamp is taken at the call. The insert runs inline on background threads but is queued from
 * the main thread.
 */
package com.syvorix.android.premium;

import android.os.AsyncTask;

import com.syvorix.android.core.AsyncUtils;
import com.syvorix.android.core.ThreadUtils;
import com.syvorix.commons.utils.ThrowableUtils;

import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

public final class PremiumLogger {

    public static final PremiumLogger INSTANCE;
    private static final DateTimeFormatter formatter;

    public final void logUntagged(String log) {
        this.log(null, log);
    }

    public final void logBillingService(String log) {
        this.log("Billing Service", log);
    }

    public final void logAppUnlock(String log) {
        this.log("App Unlock Key", log);
    }

    public final void logFemaAppUnlock(String log) {
        this.log("FEMA Unlock Key app", log);
    }

    public final void logFemaUnlock(String log) {
        this.log("FEMA Unlock Key", log);
    }

    public final void logThrowable(Throwable t) {
        String stacktrace = ThrowableUtils.stacktraceToString(t);
        this.log("FEMA Unlock Key", stacktrace);
    }

    /**
     * Main-thread entries run one at a time, in submission order, on AsyncTask's serial executor,
     * while background calls insert at once. The two paths can therefore interleave in the table,
     * and order comes from the stored timestamps.
     */
    public final void log(String scope, String log) {
        long timeStamp = System.currentTimeMillis();
        //On the main thread the insertion is moved to the serial executor
        if (ThreadUtils.isMainThread()) {
            AsyncUtils.executeOn(AsyncTask.SERIAL_EXECUTOR, new PendingLogRunnable(scope, log, timeStamp));
        } else {
            PremiumLogDatabase.instance.insertLog(scope, log, timeStamp);
        }

    }

    private PremiumLogger() {
    }

    static {
        INSTANCE = new PremiumLogger();
        // Builds a UTC pattern of four-digit year, dash-separated two-digit month and day, then
        // hour:minute.second.millis with three-digit milliseconds, ending in " UTC".
        formatter = new DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4).appendLiteral('-').appendValue(ChronoField.MONTH_OF_YEAR, 2).appendLiteral('-').appendValue(ChronoField.DAY_OF_MONTH, 2).appendLiteral(' ').appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2).appendLiteral('.').appendValue(ChronoField.SECOND_OF_MINUTE, 2).appendLiteral('.').appendValue(ChronoField.MILLI_OF_SECOND, 3).appendLiteral(" UTC").toFormatter().withZone(ZoneOffset.UTC);
    }
}
