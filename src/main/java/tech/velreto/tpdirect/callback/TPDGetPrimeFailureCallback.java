/*
 * Shared failure callback with a numeric status and a message; the Samsung Pay listener sends -4
 * when it cannot parse a response.
 */
package tech.velreto.tpdirect.callback;

public interface TPDGetPrimeFailureCallback {
    void onFailure(int status, String message);
}
