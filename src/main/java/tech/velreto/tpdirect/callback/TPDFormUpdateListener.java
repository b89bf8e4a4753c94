/*
 * Callback that receives a TPDStatus each time it is updated.
 */
package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.model.TPDStatus;

public interface TPDFormUpdateListener {
    void onStatusUpdated(TPDStatus status);
}
