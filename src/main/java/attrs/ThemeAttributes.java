/*
 * Looks theme attributes up for ThemeColors. resolve gives null when the context's theme does not
 * set the attribute; resolveWithName throws instead, naming what asked for it, and resolveFromView
 * does the same through the view's context, naming the view's class.
 */
package attrs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public abstract class ThemeAttributes {

    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value;
        }
        return null;
    }

    public static TypedValue resolveWithName(Context context, int attr, String name) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(String.format(
                    "%s requires a value for the %s attribute to be set in your app theme.",
                    name, context.getResources().getResourceName(attr)));
        }
        return value;
    }

    public static TypedValue resolveFromView(View view, int attr) {
        return resolveWithName(view.getContext(), attr, view.getClass().getCanonicalName());
    }
}
