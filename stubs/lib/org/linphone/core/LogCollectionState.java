/*
 * Stand-in for org.linphone.core.LogCollectionState (the Linphone SIP engine can't be had here):
 * whether the engine collects its logs into files; the stand-in only keeps it.
 */
package org.linphone.core;

public enum LogCollectionState {
    Enabled
}
