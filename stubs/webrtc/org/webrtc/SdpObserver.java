// Stand-in for the Android WebRTC library (org.webrtc), carrying data channels over loopback TCP.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
