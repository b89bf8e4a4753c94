/*
 * Helps HTTPS requests by building a device-info JSON and by pinning the server's public keys.
 * verifyCertificatePin takes pin strings from SharedPreferences, or fetches and caches them
 * through GetTapPayCertificateTask when none are stored, then connects and has the platform trust
 * store validate the server chain. It hashes each validated certificate's public key with SHA-256
 * into Base64 and accepts the connection when any hash equals a stored pin. Cached pins that fail
 * get one refresh from the server before the method gives up with SSLPeerUnverifiedException.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.constant.TPDResponseStatus;
import tech.velreto.tpdirect.dto.TPDResultDto;

class PrimeRequestHelper {

    /**
     * Fixed device and SDK fields plus the OS release and model from Build; geoloc is always
     * "UNKNOWN".
     */
    protected static JSONObject buildDeviceInfo() throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("devicetype", 2);
        deviceInfo.put("sdkversion", 26);
        deviceInfo.put("osversion", "Android " + Build.VERSION.RELEASE);
        deviceInfo.put("devicemodel", Build.MODEL);
        deviceInfo.put("geoloc", "UNKNOWN");

        return deviceInfo;
    }

    protected static void prepare(Context context, HttpURLConnection connection) {
    }

    /**
     * Returns a success DTO on a pin match, or a DTO with the fetch status when pins cannot be
     * fetched; a pin mismatch or any error during connection or chain checking is thrown as an
     * SSLException instead. A plain http connection (a setting pointing the gateway at a local
     * server) has no certificate chain to pin: it passes without a fetch.
     */
    protected static TPDResultDto verifyCertificatePin(Context context, HttpURLConnection connection) throws SSLException {
        if (!(connection instanceof HttpsURLConnection)) {
            return TPDResultDto.fromStatus(TPDResponseStatus.SUCCESS);
        }
        // Marks that the pins in hand were downloaded during this call, so a mismatch does not
        // lead to a second fetch.
        Boolean haveFetchedCertificates = false;

        SharedPreferences sp = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        Set<String> certificates = sp.getStringSet("TPD_TAPPAY_CERTIFICATES", null);

        if (certificates == null) {
            haveFetchedCertificates = true;
            GetTapPayCertificateTask.GetTapPayCertificateResult result = GetTapPayCertificateTask.fetchCertificate(context);
            if (!result.isSuccess()) {
                return new TPDResultDto(result.getStatusCode(), result.getMessage());
            }
            certificates = result.getCertificates();
            // apply writes the pins asynchronously; later calls read them from this cache instead
            // of the network.
            sp.edit().putStringSet("TPD_TAPPAY_CERTIFICATES", certificates).apply();
        }

        String haveDoubleCheckCert = "";
        try {
            // Connecting comes before checkServerChain because getServerCertificates needs an
            // established connection.
            connection.connect();

            List<String> server_sha256Keys = new ArrayList<>();
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            List<? extends Certificate> serverCertificates = checkServerChain((HttpsURLConnection) connection);
            for(Certificate cert : serverCertificates) {
                byte[] publickey = cert.getPublicKey().getEncoded();
                md.update(publickey, 0, publickey.length);
                // digest() also resets md, so the one instance can hash each certificate in turn
                // without results mixing together.
                String server_sha256 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                // Collects a readable "sha256/<base64>" line per certificate for the failure
                // message thrown at the end.
                haveDoubleCheckCert += "    sha256/" + server_sha256 + "\n";
                server_sha256Keys.add(server_sha256);
            }

            if (containsMatchingPin(certificates, server_sha256Keys)) {
                return TPDResultDto.fromStatus(TPDResponseStatus.SUCCESS);
            } else if (!haveFetchedCertificates) {
                // Cached pins did not match: refresh them once from the server
                GetTapPayCertificateTask.GetTapPayCertificateResult result = GetTapPayCertificateTask.fetchCertificate(context);
                if (!result.isSuccess()) {
                    return new TPDResultDto(result.getStatusCode(), result.getMessage());
                }
                certificates = result.getCertificates();
                sp.edit().putStringSet("TPD_TAPPAY_CERTIFICATES", certificates).apply();
            }

            // After a refresh this rechecks against the new pins; if the pins were just fetched it
            // repeats the same test, which fails again and falls through to the throw.
            if (containsMatchingPin(certificates, server_sha256Keys)) {
                return TPDResultDto.fromStatus(TPDResponseStatus.SUCCESS);
            }

        } catch (Exception e) {
            // Wraps every exception in the block, including KeyStoreException and trust failures,
            // so callers only need to handle SSLException.
            throw  new SSLException(e);
        }
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + haveDoubleCheckCert);
    }

    /**
     * True when at least one pin appears among the server key hashes; an empty pin set always
     * gives false.
     */
    private static Boolean containsMatchingPin(Set<String> certificates, List<String> server_sha256Keys) {
        for (String pin : certificates) {
            if (server_sha256Keys.contains(pin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * certificate verification and host name verification against the current (platform-provided) trust store
     */
    private static List<X509Certificate> checkServerChain(final HttpsURLConnection con) throws KeyStoreException, NoSuchAlgorithmException, SSLException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) tm;
                break;
            }
        }
        final X509TrustManagerExtensions wrappedTrustManager = new X509TrustManagerExtensions(defaultTrustManager);

        java.security.cert.Certificate[] serverCertificates = con.getServerCertificates();
        // Arrays.copyOf with an X509Certificate[] type needs every server certificate to be an
        // X509Certificate.
        X509Certificate[] x509Certificates = Arrays.copyOf(serverCertificates, serverCertificates.length, X509Certificate[].class);
        String host = con.getURL().getHost();
        try {
            // The auth type is fixed to "RSA".
            return wrappedTrustManager.checkServerTrusted(x509Certificates, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }
}
