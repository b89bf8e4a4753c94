/*
 * Thrown while a Google Pay request is built from merchant settings that cannot make one (no auth
 * methods).
 */
package tech.velreto.tpdirect.exception;

public class TPDGooglePayException extends Exception {
    public TPDGooglePayException(String message) {
        super(message);
    }
}
