/*
 * Stand-in for org.linphone.core.TransportType (the Linphone SIP engine can't be had here): the
 * SIP transport of an account; the stand-in only keeps it.
 */
package org.linphone.core;

public enum TransportType {
    Udp
}
