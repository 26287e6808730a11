// Stand-in for the Android WebRTC library (org.webrtc), carrying data channels over loopback TCP.
// Only named as a parameter type; this stand-in has a single candidate pair and never reports a change.
package org.webrtc;

/**
 * Holds no fields, unlike the WebRTC class, which carries the local and remote candidates.
 */
public final class CandidatePairChangeEvent {
    private CandidatePairChangeEvent() {
    }
}
