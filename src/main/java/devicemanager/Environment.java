/*
 * The device manager's server: production or sandbox (TPDSetup maps its own server type to it).
 */
package devicemanager;

public enum Environment {
    Production,
    Sandbox
}
