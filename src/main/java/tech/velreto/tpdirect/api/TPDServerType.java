/*
 * The payment server that the SDK talks to: the sandbox for testing or production. TPDSetup stores
 * the choice, and the API helper picks the base URL from it.
 */
package tech.velreto.tpdirect.api;

public enum TPDServerType {
    Sandbox,
    Production
}
