/*
 * Marker interface for Samsung Pay status listeners; it declares no methods.
 */
package tech.velreto.tpdirect.callback;

public interface TPDSamsungPayStatusListener {

}
