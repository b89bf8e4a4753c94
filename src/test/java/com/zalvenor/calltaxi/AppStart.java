package com.zalvenor.calltaxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalvenor.calltaxi.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (not a test): the replacement servers on 127.0.0.1, LoginActivity launched under
 * Robolectric through the launcher intent, a picture of the screen in target/app-start.png and the
 * screen's texts on standard output. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness().start();
        try {
            LoginActivity login = harness.launch();
            AppHarness.waitFor(() -> true);
            View root = login.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + login.getClass().getSimpleName() + " (picture: target/app-start.png)");
            for (String text : AppHarness.texts(root)) {
                System.out.println("  " + text);
            }
        } finally {
            harness.close();
        }
    }
}
