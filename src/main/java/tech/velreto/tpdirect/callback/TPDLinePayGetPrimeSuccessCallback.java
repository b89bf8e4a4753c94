package tech.velreto.tpdirect.callback;

/**
 * Callback that receives only the prime string for a LinePay request.
 */
public interface TPDLinePayGetPrimeSuccessCallback {
    void onPrimeReceived(String prime);
}
