package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.api.TPDJkoPayResult;

/**
 * Receives either a TPDJkoPayResult or an error status with its message.
 */
public interface TPDJkoPayResultListener {
    void onResult(TPDJkoPayResult jkoPayResult);
    void onError(int status, String message);
}
