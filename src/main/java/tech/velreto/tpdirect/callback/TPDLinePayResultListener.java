package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.api.TPDLinePayResult;

/**
 * Receives either a TPDLinePayResult or an error status with its message.
 */
public interface TPDLinePayResultListener {
    void onResult(TPDLinePayResult linePayResult);
    void onError(int status, String message);
}
