package ui;

import android.content.Context;
import android.widget.Toast;

/** A toast to post to the main thread: the text, and duration (Toast.LENGTH_SHORT or LENGTH_LONG). */
public class ToastMessage implements Runnable {
    final Context context;
    final String text;
    public int duration = Toast.LENGTH_LONG;

    public ToastMessage(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(context, text, duration).show();
    }
}
