/*
 * Callback that receives a TPDCcvStatus each time it is updated.
 */
package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.model.TPDCcvStatus;

public interface TPDCcvFormUpdateListener {
    void onStatusUpdated(TPDCcvStatus status);
}
