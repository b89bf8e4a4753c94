package tech.velreto.tpdirect.callback;

/**
 * Reports whether Google Pay is ready to pay, along with an error string.
 */
public interface TPDGooglePayListener {
    void onResult(boolean isReadyToPay, String error);
}
