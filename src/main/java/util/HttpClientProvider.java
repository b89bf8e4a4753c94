package util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/** The app's one shared HTTP client, with its time-outs. */
public class HttpClientProvider {
    static final int TIMEOUT_MILLIS = 15000;
    private static HttpClient client;

    public static synchronized HttpClient getClient() {
        if (client == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MILLIS)
                    .setSocketTimeout(TIMEOUT_MILLIS)
                    .build();
            client = HttpClients.custom().setDefaultRequestConfig(config).build();
        }
        return client;
    }
}
