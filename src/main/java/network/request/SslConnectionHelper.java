/*
 * Hook that HttpPostTask calls on each connection (HTTPS, or plain HTTP when a setting points the
 * device manager at a local server) after the headers are set and before the body is sent.
 */
package network.request;

import android.content.Context;

import java.net.HttpURLConnection;

abstract class SslConnectionHelper {
    protected static void configure(Context context, HttpURLConnection conn) {
    }
}
