// Stand-in for the Android WebRTC library (org.webrtc), carrying data channels over loopback TCP.
// A channel is one framed stream on its PeerConnection's socket; messages keep their order.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Has no label(), id() or close(), which WebRTC's DataChannel has; here a channel ends only
 * through dispose() or its PeerConnection.
 */
public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    /** Accepted as given: TCP already delivers every message, in order. */
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    final String label;
    private final PeerConnection pc;
    private final AtomicLong buffered = new AtomicLong();
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;

    DataChannel(PeerConnection pc, String label) {
        this.pc = pc;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /**
     * Still answers CLOSED after dispose(), unlike WebRTC's class, which throws
     * IllegalStateException once disposed.
     */
    public State state() {
        return state;
    }

    /** Bytes handed to send() and not yet written to the socket. */
    public long bufferedAmount() {
        return buffered.get();
    }

    /** Queues the buffer's remaining bytes (its position is left alone); false unless OPEN. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        buffered.addAndGet(bytes.length);
        if (pc.write(buffer.binary ? PeerConnection.BINARY : PeerConnection.TEXT, bytes, this)) {
            return true;
        }
        buffered.addAndGet(-bytes.length);
        return false;
    }

    public void dispose() {
        state = State.CLOSED;
        observer = null;
    }

    // Called by PeerConnection on its event thread or while it holds its lock.
    void setState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        pc.post(() -> {
            Observer o = observer;
            if (o != null) {
                o.onStateChange();
            }
        });
    }

    void written(int length) {
        long previous = buffered.getAndAdd(-length);
        pc.post(() -> {
            Observer o = observer;
            if (o != null) {
                o.onBufferedAmountChange(previous);
            }
        });
    }

    // Frames read before the socket dropped are still delivered, ahead of the CLOSED change.
    void received(Buffer buffer) {
        Observer o = observer;
        if (o != null) {
            o.onMessage(buffer);
        }
    }
}
