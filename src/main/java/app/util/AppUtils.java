/*
 * Static bitmap and process helpers: placing two images side by side with overlap, adding a
 * caption band below an image, and reading the first running process's name when it is in the
 * foreground. The methods share no state.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvenor.calltaxi.R;

import java.util.List;

public abstract class AppUtils {

    /**
     * The canvas is as wide as both images and as tall as the taller one. After folding negatives
     * (-90 becomes 270), a direction in (0,180] puts the second image on the right and any other
     * direction puts it on the left. The first image always starts half the second's width in, so
     * widths 40 and 20 place the first at 10-50 and the second at 40-60 or 0-20.
     */
    public static Bitmap mergeBitmaps(Bitmap firstBitmap, Bitmap secondBitmap, double direction) {

        if (direction < 0d) {
            direction = 360d + direction;
        }
        boolean appendToFirst = direction > 0d && direction <= 180d;

        Bitmap result;
        Paint paint = new Paint();
        Bitmap.Config config = firstBitmap.getConfig();
        int width = firstBitmap.getWidth() + secondBitmap.getWidth();
        int height = firstBitmap.getHeight() > secondBitmap.getHeight() ? firstBitmap.getHeight() : secondBitmap.getHeight();
        if (appendToFirst) {
            result = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(firstBitmap, secondBitmap.getWidth() / 2, 0f, paint);
            canvas.drawBitmap(secondBitmap, width - secondBitmap.getWidth(), 0f, paint);
        } else {
            result = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(firstBitmap, secondBitmap.getWidth() / 2, 0f, paint);
            canvas.drawBitmap(secondBitmap, 0f, 0f, paint);
        }
        return result;
    }

    /**
     * Returns a new bitmap with the text in yellow on a black band below the image, or the
     * original bitmap if anything throws.
     */
    public static Bitmap addCaption(Context context, Bitmap bitmap, String text) {

        Bitmap result = bitmap;
        try {
            float scale = context.getResources().getDisplayMetrics().scaledDensity;
            // The pixel size is divided by scaledDensity, so a 42 px dimension at density 3 gives
            // a text size of 14.
            int adjustedSize = (int) (context.getResources().getDimensionPixelSize(R.dimen.primary_font_normal) / scale);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(adjustedSize);

            Rect size = new Rect();
            paint.getTextBounds(text, 0, text.length(), size);
            // Adds 10 px of padding: a 100x50 image with 80x20 text bounds gives a 100x80 result,
            // with the band from y 50 to 80 and the baseline at 70.
            int textHeight = size.height() + 10;
            int textWidth = size.width() + 10;

            Bitmap.Config config = bitmap.getConfig();

            int width = bitmap.getWidth() > textWidth ? bitmap.getWidth() : textWidth;
            int height = bitmap.getHeight() + textHeight;

            Bitmap captioned = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(captioned);

            Rect rectangle = new Rect(0, bitmap.getHeight(), width, height);
            RectF box = new RectF(rectangle);

            box.right = paint.measureText(text, 0, text.length());
            box.bottom = paint.descent() - paint.ascent();

            box.left += (rectangle.width() - box.right) / 2.0f;
            box.top += (rectangle.height() - box.bottom) / 2.0f;

            if (bitmap.getWidth() > textWidth) {
                canvas.drawBitmap(bitmap, 0f, 0f, paint);
            } else {
                // An image narrower than the padded text is centered horizontally.
                canvas.drawBitmap(bitmap, (textWidth - bitmap.getWidth()) / 2, 0f, paint);
            }

            paint.setColor(Color.BLACK);
            canvas.drawRect(rectangle, paint);

            paint.setColor(Color.YELLOW);
            // The x position is box.left, centered in the band by the measured text width; the
            // baseline sits 10 px above the bottom.
            canvas.drawText(text, box.left, height - 10, paint);

            result = captioned;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the first reported process's name only when its importance is foreground, otherwise
     * ""; an empty or null list throws and the catch returns "".
     */
    public static String getForegroundProcessName(Context context) {
        String result = "";

        try {
            @SuppressLint("WrongConstant")
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo appInfo = runningApps.get(0);

            if (appInfo != null) {
                if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    result = appInfo.processName;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }


}
