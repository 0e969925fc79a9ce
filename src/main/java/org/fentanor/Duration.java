/*
 * Immutable time amount held as whole seconds plus a nanosecond part, so a negative amount has
 * negative seconds and positive nanos. The factories normalize into that form and return the
 * shared ZERO for a zero amount, which toString checks by identity. Ordering, equality, hashing
 * and the ISO-8601 style text all read the same two fields.
 */
package org.fentanor;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.regex.Pattern;

import org.fentanor.time.util.Maths;

public final class Duration implements Serializable, Comparable {
    public static final Duration ZERO = new Duration(0L, 0);
    private static final BigInteger NANOS_PER_SECOND = BigInteger.valueOf(1000000000L);
    private static final Pattern PARSE_PATTERN = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)D)?(T(?:([-+]?[0-9]+)H)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)(?:[.,]([0-9]{0,9}))?S)?)?", 2);
    private final long seconds;
    /**
     * Kept within 0..999,999,999 by the factories, which keeps the subtraction in compareWith from
     * overflowing.
     */
    private final int nanos;

    private Duration(long seconds, int nanoAdjustment) {
        this.seconds = seconds;
        this.nanos = nanoAdjustment;
    }

    public static Duration ofDays(long days) {
        // A day is 86400 seconds, so ofDays(2) gives 172,800 s.
        return create(Maths.safeMultiply(days, 86400), 0);
    }

    private static Duration create(long seconds, int nanoAdjustment) {
        // The OR is zero only when both parts are zero, so a zero amount reuses ZERO.
        return (seconds | (long) nanoAdjustment) == 0 ? ZERO : new Duration(seconds, nanoAdjustment);
    }

    /**
     * Whole seconds in the nano part carry into seconds with floor rounding, so the remainder
     * stays non-negative: ofSeconds(5, -1) gives 4 s and 999,999,999 ns.
     */
    public static Duration ofSeconds(long secondsToAdd, long nanosToAdd) {
        return create(
                Maths.safeAdd(secondsToAdd, Maths.floorDiv(nanosToAdd, 1000000000L)),
                Maths.floorMod(nanosToAdd, 1000000000)
        );
    }

    public static Duration ofSecondsOnly(long seconds) {
        return create(seconds, 0);
    }

    public static Duration ofNanos(long nanos) {
        long secs = nanos / 1000000000;
        int nos = (int) (nanos % 1000000000);
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one
        // second: -1 ns becomes -1 s plus 999,999,999 ns.
        if (nos < 0) {
            nos += 1000000000;
            secs--;
        }
        return create(secs, nos);
    }

    public int compareWith(Duration otherDuration) {
        int cmp = Maths.compare(this.seconds, otherDuration.seconds);
        return cmp != 0 ? cmp : this.nanos - otherDuration.nanos;
    }

    public long getMillis() {
        // Sub-millisecond nanos are truncated: 2 s and 1,500,000 ns give 2001.
        return Maths.safeAdd(Maths.safeMultiply(this.seconds, 1000), (long) (this.nanos / 1000000));
    }

    @Override
    public int compareTo(Object object) {
        return this.compareWith((Duration) object);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object instanceof Duration) {
            Duration other = (Duration) object;
            return this.seconds == other.seconds && this.nanos == other.nanos;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (int) (this.seconds ^ this.seconds >>> 32) + this.nanos * 51;
    }

    @Override
    public String toString() {
        if (this == ZERO) {
            return "PT0S";
        } else {
            long hours = this.seconds / 3600L;
            int minutes = (int) (this.seconds % 3600L / 60L);
            int secs = (int) (this.seconds % 60L);
            StringBuilder buf = new StringBuilder(24);
            buf.append("PT");
            if (hours != 0L) {
                buf.append(hours).append('H');
            }
            if (minutes != 0) {
                buf.append(minutes).append('M');
            }
            // Whole hours or minutes with nothing left over stop here, so 3600 s prints "PT1H"; a
            // zero second count is still printed when nothing came before it.
            if (secs == 0 && this.nanos == 0 && buf.length() > 2) {
                return buf.toString();
            } else {
                // A negative amount with a fraction prints secs + 1, and the fraction is printed
                // separately. For -1 s plus 500,000,000 ns the text is "PT-0.5S"; a secs of -1
                // needs "-0" because a plain 0 would drop the sign.
                if (secs < 0 && this.nanos > 0) {
                    if (secs == -1) {
                        buf.append("-0");
                    } else {
                        buf.append(secs + 1);
                    }
                } else {
                    buf.append(secs);
                }

                if (this.nanos > 0) {
                    // The appended ten-digit number has a leading filler digit that the dot
                    // overwrites. For 1 s plus 250,000,000 ns, 1250000000 is appended, trailing
                    // zeros trim it to 125, and the filler at pos becomes ".", giving "PT1.25S".
                    int pos = buf.length();
                    if (secs < 0) {
                        buf.append(2000000000 - this.nanos);
                    } else {
                        buf.append(this.nanos + 1000000000);
                    }

                    while (buf.charAt(buf.length() - 1) == 48) {
                        buf.setLength(buf.length() - 1);
                    }

                    buf.setCharAt(pos, '.');
                }

                buf.append('S');
                return buf.toString();
            }
        }
    }
}
