// Stand-in for the job scheduling library: the app schedules no jobs, so the manager only exists.
package com.evernote.android.job;

import android.content.Context;

public final class JobManager {
    private static JobManager instance;

    private JobManager() {
    }

    public static synchronized JobManager create(Context context) {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }
}
