/*
 * Stand-in for androidx.viewpager.widget.ViewPager (AndroidX is served only as AARs): a FrameLayout
 * that makes all of its adapter's pages and shows the current one (no swiping).
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> onPageChangeListeners = new ArrayList<>();
    private PagerAdapter adapter;
    private Object[] items = new Object[0];
    private int currentItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        items = new Object[adapter == null ? 0 : adapter.getCount()];
        if (adapter != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = adapter.instantiateItem(this, i);
            }
            adapter.finishUpdate(this);
        }
        showCurrentItem();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        if (items.length == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, items.length - 1));
        if (item == currentItem) {
            return;
        }
        currentItem = item;
        showCurrentItem();
        for (OnPageChangeListener listener : new ArrayList<>(onPageChangeListeners)) {
            listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListeners.add(listener);
    }

    /** Pages may come in later than instantiateItem (a fragment's view), so each is placed here. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrentItem();
    }

    private void showCurrentItem() {
        Object current = currentItem < items.length ? items[currentItem] : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean shown = current != null && adapter.isViewFromObject(child, current);
            child.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
