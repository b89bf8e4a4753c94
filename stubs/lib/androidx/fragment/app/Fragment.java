/*
 * Stand-in for androidx.fragment.app.Fragment (AndroidX is served only as AARs): the framework's
 * android.app.Fragment, so that <fragment> tags in layouts inflate through the framework.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
