/*
 * Single-method callback that receives a cardSecretKey string on success.
 */
package tech.velreto.tpdirect.callback;

public interface TPDCcvGetPrimeSuccessCallback {
    public void onPrimeReceived(String cardSecretKey);
}
