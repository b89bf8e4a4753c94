package app.util;

import android.view.View;

/** Dims a tapped view for a moment, so that the tap is seen. */
public class ClickFeedbackTask extends Thread {
    static final long FEEDBACK_MILLIS = 150;
    final View view;

    public ClickFeedbackTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            public void run() {
                view.setAlpha(0.5f);
            }
        });
        view.postDelayed(new Runnable() {
            public void run() {
                view.setAlpha(1f);
            }
        }, FEEDBACK_MILLIS);
    }
}
