/*
 * Stand-in for org.linphone.core.Factory (the Linphone SIP engine can't be had here): the single
 * factory that makes the Core; the config files it is given are accepted and not read.
 */
package org.linphone.core;

public class Factory {
    private static Factory instance;

    private String logCollectionPath;
    private LogCollectionState logCollectionState;
    private boolean debugMode;
    private String debugTag;

    private Factory() {
    }

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    public void setLogCollectionPath(String path) {
        logCollectionPath = path;
    }

    public void enableLogCollection(LogCollectionState state) {
        logCollectionState = state;
    }

    public void setDebugMode(boolean enable, String tag) {
        debugMode = enable;
        debugTag = tag;
    }

    /** A new core; configPath, factoryConfigPath and systemContext are accepted and ignored. */
    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core();
    }
}
