/*
 * Callback that receives only the prime string for a JkoPay request.
 */
package tech.velreto.tpdirect.callback;

public interface TPDJkoPayGetPrimeSuccessCallback {
    void onPrimeReceived(String prime);
}
