/*
 * Holds the API and redirect base URLs for production and sandbox as mutable static fields visible
 * to the package and to subclasses.
 */
package tech.velreto.tpdirect.api;

public class TPDUrls {
    protected static String prodApiUrl = "https://prod.payapi.example/tpc";
    protected static String sandboxApiUrl = "https://sandbox.payapi.example/tpc";
    protected static String prodRedirectUrl = "https://prod-redirect.payapi.example";
    protected static String sandboxRedirectUrl = "https://sandbox-redirect.payapi.example";
}
