// Stand-in for the time-zone data set-up of the threetenbp Android port: it hands on to
// threetenbp, whose own zone rules provider loads the data.
package com.jakewharton.threetenabp;

import android.content.Context;

import org.threeten.bp.zone.ZoneRulesProvider;

public final class AndroidThreeTen {

    public static void init(Context context) {
        ZoneRulesProvider.getAvailableZoneIds();
    }
}
