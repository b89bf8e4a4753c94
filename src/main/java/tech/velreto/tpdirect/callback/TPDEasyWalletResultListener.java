package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.api.TPDEasyWalletResult;

/**
 * Receives either a TPDEasyWalletResult or an error status with its message.
 */
public interface TPDEasyWalletResultListener {
    void onResult(TPDEasyWalletResult easyWalletResult);
    void onError(int status, String message);
}
