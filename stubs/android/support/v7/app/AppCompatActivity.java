// Stand-in for the support library's AppCompatActivity: a platform Activity whose g() returns the
// action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The platform action bar, or null when the theme has none.
     */
    public ActionBar g() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
