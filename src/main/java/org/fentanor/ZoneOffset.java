/*
 * Fixed offset from UTC, limited to ±18 hours, whose text id such as "+05:30" is built once per
 * instance. Offsets on a 15-minute boundary are kept in concurrent caches, so equal values share
 * one instance. Other offsets are created fresh on each call and still compare equal by seconds
 * alone.
 */
package org.fentanor;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.fentanor.time.types.TypeToken;

public final class ZoneOffset extends ZoneId implements Serializable, Comparable {
    public static final TypeToken<ZoneOffset> ZONE_TYPE = new TypeToken<ZoneOffset>() {
    };
    /**
     * Declared before UTC, MIN and MAX, so the maps exist when those constants call
     * forOffsetSeconds during class initialization.
     */
    private static final ConcurrentMap<Integer, ZoneOffset> offsetCache = new ConcurrentHashMap<>(16, 0.75F, 4);
    private static final ConcurrentMap<String, ZoneOffset> idCache = new ConcurrentHashMap<>(16, 0.75F, 4);
    public static final ZoneOffset UTC = forOffsetSeconds(0);
    public static final ZoneOffset MIN = forOffsetSeconds(-64800);
    public static final ZoneOffset MAX = forOffsetSeconds(64800);
    private final int totalSeconds;
    private final transient String offsetId;

    private ZoneOffset(int offset) {
        this.totalSeconds = offset;
        this.offsetId = buildId(offset);
    }

    public static ZoneOffset forOffsetSeconds(int offsetSeconds) {
        // 64800 seconds is 18 hours.
        if (Math.abs(offsetSeconds) > 64800) {
            throw new RangeException("Zone offset not in valid range: -18:00 to +18:00");
        } else if (offsetSeconds % 900 == 0) {
            // Reached only for multiples of 900 seconds, that is, 15 minutes.
            Integer totalSecs = offsetSeconds;
            ZoneOffset result = offsetCache.get(totalSecs);
            if (result == null) {
                result = new ZoneOffset(offsetSeconds);
                offsetCache.putIfAbsent(totalSecs, result);
                // Reading again after putIfAbsent makes a thread that lost the race return the
                // instance the winner stored.
                result = offsetCache.get(totalSecs);
                idCache.putIfAbsent(result.getId(), result);
            }

            return result;
        } else {
            return new ZoneOffset(offsetSeconds);
        }
    }

    private static String buildId(int totalSeconds) {
        if (totalSeconds == 0) {
            return "Z";
        } else {
            int absTotalSeconds = Math.abs(totalSeconds);
            StringBuilder buf = new StringBuilder();
            int absHours = absTotalSeconds / 3600;
            int absMinutes = absTotalSeconds / 60 % 60;
            // For -19800 the hours are 5 and the minutes 30, giving "-05:30"; seconds are appended
            // only when non-zero, as in 3661 giving "+01:01:01".
            buf.append(totalSeconds < 0 ? "-" : "+").append(absHours < 10 ? "0" : "").append(absHours).append(absMinutes < 10 ? ":0" : ":").append(absMinutes);
            int absSeconds = absTotalSeconds % 60;
            if (absSeconds != 0) {
                buf.append(absSeconds < 10 ? ":0" : ":").append(absSeconds);
            }

            return buf.toString();
        }
    }

    public int compareOffset(ZoneOffset otherOffset) {
        // Larger offsets order first: +01:00 against UTC gives -3600. The ±18 hour limit keeps the
        // difference far from int overflow.
        return otherOffset.totalSeconds - this.totalSeconds;
    }

    /**
     * The id is transient, so a deserialized offset is replaced by one built from its seconds.
     */
    private Object readResolve() {
        return forOffsetSeconds(totalSeconds);
    }

    @Override
    public String getId() {
        return this.offsetId;
    }

    @Override
    public int compareTo(Object object) {
        return this.compareOffset((ZoneOffset) object);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object instanceof ZoneOffset) {
            ZoneOffset other = (ZoneOffset) object;
            return this.totalSeconds == other.totalSeconds;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the seconds.
        return this.totalSeconds;
    }

    @Override
    public String toString() {
        return this.offsetId;
    }
}
