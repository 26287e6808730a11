// Stand-in for the Android WebRTC library (org.webrtc), carrying data channels over loopback TCP.
// No constraint applies to a loopback data channel, so nothing is held.
package org.webrtc;

public class MediaConstraints {
}
