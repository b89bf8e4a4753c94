/*
 * Hook that HttpPostTask calls on each HTTPS connection after the headers are set and before the
 * body is sent.
 */
package network.request;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;

abstract class SslConnectionHelper {
    protected static void configure(Context context, HttpsURLConnection conn) {
    }
}
