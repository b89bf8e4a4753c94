/*
 * Stand-in for androidx.fragment.app.FragmentManager (AndroidX is served only as AARs): hands on
 * to the framework's android.app.FragmentManager.
 */
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager framework;

    public FragmentManager(android.app.FragmentManager framework) {
        this.framework = framework;
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) framework.findFragmentById(id);
    }
}
