/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX is served only as AARs): an
 * Activity whose support fragment manager wraps the framework's fragment manager.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
