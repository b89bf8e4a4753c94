/*
 * Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView (a camera scanner; no camera here): a
 * view that takes scan results through deliverResult(Result) instead of decoding camera frames.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

public class ZXingScannerView extends FrameLayout {
    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** The formats to decode; all of them when none are set. */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats == null ? null : new ArrayList<BarcodeFormat>(formats);
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * Hands a scanned code to the handler, on the main thread, as a decoded camera frame would be:
     * only while the camera runs and only for a format that is being decoded. The handler is then
     * cleared and the preview stops, so another result needs setResultHandler and startCamera
     * again. Returns whether the result was handed on.
     */
    public boolean deliverResult(final Result result) {
        if (result == null || !cameraStarted || resultHandler == null) {
            return false;
        }
        if (formats != null && !formats.contains(result.getBarcodeFormat())) {
            return false;
        }
        final ResultHandler handler = resultHandler;
        resultHandler = null;
        cameraStarted = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.handleResult(result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.handleResult(result);
                }
            });
        }
        return true;
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
