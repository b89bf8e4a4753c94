/*
 * Callback that receives only the prime string for an EasyWallet request.
 */
package tech.velreto.tpdirect.callback;

public interface TPDEasyWalletGetPrimeSuccessCallback {
    void onPrimeReceived(String prime);
}
