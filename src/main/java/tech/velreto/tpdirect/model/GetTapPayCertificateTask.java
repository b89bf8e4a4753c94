/*
 * Fetches the set of certificate pins from a certificate server and wraps the outcome in a result
 * object. fetchCertificate picks the production or sandbox URL from the server type, issues a GET
 * with short timeouts, reads the whole body, and passes it to
 * GetTapPayCertificateResult.parseCertificates when the reply is HTTP 200. Every failure path,
 * including any thrown exception, becomes a failure result carrying a TPDResponseStatus code and
 * message instead of propagating. Callers read isSuccess first, then getCertificates, which is
 * null on any failure.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDResponseStatus;

public class GetTapPayCertificateTask {

    /**
     * Connect timeout of 2000 ms and, below, a read timeout of 3000 ms; both are applied to each
     * connection this class opens.
     */
    private static int CONNECT_TIMEOUT = 2000;
    private static int READ_TIMEOUT = 3000;

    /**
     * Never throws: a null context, a non-200 reply, bad JSON or any exception all come back as a
     * failure result, so callers only need to check isSuccess.
     */
    public static GetTapPayCertificateResult fetchCertificate(Context context) {

        try {

            // Without a context the server type cannot be read, so this returns the generic
            // unknown-error status before any network work.
            if (context == null) {
                TPDResponseStatus status = TPDResponseStatus.UNKNOWN_ERROR;
                return GetTapPayCertificateResult.createFailure(status.getCode(), status.getMessage());
            }

            // getInstance is called first and its return value dropped; the server type is read
            // only after it.
            TPDSetup.getInstance(context);
            TPDServerType serverType = TPDSetup.getServerType();

            String tempUrl;
            // Production gets the production host; every other server type falls through to the
            // sandbox host.
            if (serverType.equals(TPDServerType.Production)) {
                tempUrl = "https://prod-crt.payment-sdk.example/certificate-server/certificate/get";
            } else {
                tempUrl = "https://sandbox-crt.payment-sdk.example/certificate-server/certificate/get";
            }

            URL targetUrl = new URL(tempUrl);
            HttpsURLConnection connection = (HttpsURLConnection) targetUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            // Runs before getResponseCode because request settings on an HttpsURLConnection can
            // only be changed before the request is sent.
            PrimeRequestHelper.prepare(context, connection);
            int connectionCode = connection.getResponseCode();
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder("");

            // A non-200 code is reported with the code number put into the status message, for
            // example "404".
            if (connectionCode != HttpsURLConnection.HTTP_OK) {
                connection.disconnect();
                TPDResponseStatus status = TPDResponseStatus.CERTIFICATE_POST_SERVER_FAILED;
                return GetTapPayCertificateResult.createFailure(status.getCode(), status.formatMessage(String.valueOf(connectionCode)));
            }

            // The body is read only after the status check has passed.
            try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
                connection.disconnect();
            }

            String resultString = sb.toString();
            return GetTapPayCertificateResult.parseCertificates(resultString);

        } catch (Exception error) {
            // Any exception text, including from timeouts or an unreachable host, is put into the
            // local-exception status message.
            TPDResponseStatus status = TPDResponseStatus.CERTIFICATE_POST_SERVER_LOCAL_EXCEPTION;
            return GetTapPayCertificateResult.createFailure(status.getCode(), status.formatMessage(error.getMessage()));
        }
    }

    /**
     * Immutable outcome of one fetch; only the private factory methods below create it, so
     * statusCode and message always come from a TPDResponseStatus.
     */
    public static class GetTapPayCertificateResult {
        private Integer statusCode;
        private String message;
        /**
         * Raw Set of pin strings; null for every failure result.
         */
        private Set certificates;

        private static GetTapPayCertificateResult createSuccess(Set certificates) {
            TPDResponseStatus status = TPDResponseStatus.SUCCESS;
            return new GetTapPayCertificateResult(status.getCode(), status.getMessage(), certificates);
        }

        private static GetTapPayCertificateResult createFailure(Integer status, String message) {
            return new GetTapPayCertificateResult(status, message, null);
        }

        private GetTapPayCertificateResult(Integer statusCode, String message, Set certificates) {
            this.statusCode = statusCode;
            this.message = message;
            this.certificates = certificates;
        }

        /**
         * Expects JSON with an int "status", a string "msg", and on status 0 a "certificate"
         * object holding a "pkcs8" string array; a missing key or wrong type throws and is mapped
         * to the wrong-content status, the same as a non-zero status.
         */
        private static GetTapPayCertificateResult parseCertificates(String jsonStr) {

            try {
                JSONObject object = new JSONObject(jsonStr);
                int status = object.getInt("status");
                // The value is ignored, but getString still throws when "msg" is absent, so a
                // reply without it is rejected.
                object.getString("msg");

                if (0 == status) {
                    JSONObject certificate = object.getJSONObject("certificate");
                    JSONArray pkcs8 = certificate.getJSONArray("pkcs8");
                    // A HashSet collapses duplicate entries, so ["a","a","b"] yields two pins; an
                    // empty array gives an empty set that still counts as success.
                    Set<String> certificatePins = new HashSet<String>();

                    for (int i = 0; i < pkcs8.length(); i++) {
                        certificatePins.add(pkcs8.getString(i));
                    }
                    return createSuccess(certificatePins);
                } else {
                    TPDResponseStatus temp = TPDResponseStatus.CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT;
                    return createFailure(temp.getCode(), temp.getMessage());
                }
            } catch (Exception e) {
                TPDResponseStatus temp = TPDResponseStatus.CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT;
                return createFailure(temp.getCode(), temp.getMessage());
            }
        }

        public String getMessage() {
            return message;
        }

        public Set getCertificates() {
            return certificates;
        }

        public Integer getStatusCode() {
            return statusCode;
        }

        /**
         * Success means a status code of exactly 0.
         */
        public Boolean isSuccess() {
            if (statusCode == 0) {
                return true;
            }
            return false;
        }
    }

}
