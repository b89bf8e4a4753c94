/*
 * Stand-in for androidx.drawerlayout.widget.DrawerLayout (AndroidX is served only as AARs): a
 * FrameLayout whose children with a left/right (start/end) layout_gravity are drawers, hidden
 * until opened (no sliding).
 */
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawerWithGravity(drawerGravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        requireDrawer(gravity).setVisibility(VISIBLE);
    }

    public void closeDrawer(int gravity) {
        requireDrawer(gravity).setVisibility(INVISIBLE);
    }

    /** Drawers start closed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerGravity(child) != 0) {
            child.setVisibility(INVISIBLE);
        }
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawerWithGravity(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        return drawer;
    }

    private View findDrawerWithGravity(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for other children. */
    private int drawerGravity(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return 0;
        }
        int gravity = ((FrameLayout.LayoutParams) params).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }
}
