// Stand-in for the Android WebRTC library (org.webrtc), carrying data channels over loopback TCP.
// The offerer listens on 127.0.0.1 and names the port in its description and its candidate; the
// answerer connects and proves which offer it answers by echoing the offer's ice-ufrag. Frames on
// the socket are [type:1][length:4][payload]. Callbacks run in order on one thread per connection.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    /**
     * Lacks HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER, which WebRTC's enum has, so provisional
     * answers cannot be set here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /** Kept as given; this stand-in never contacts ICE servers. */
    public static class IceServer {
        public final List<String> urls;

        IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url));
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}
        default void onConnectionChange(PeerConnectionState newState) {}
        /**
         * Never called by this stub, whereas WebRTC reports receiving changes while a connection
         * is up.
         */
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
    }

    static final byte CHECK = 0, OPEN = 1, TEXT = 2, BINARY = 3;
    private static final String LOOPBACK = "127.0.0.1";

    final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-events"));
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-send"));
    private final String ufrag = String.format("%08x", ThreadLocalRandom.current().nextInt());
    private final long sessionId = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
    private SignalingState signaling = SignalingState.STABLE;
    private SessionDescription local, remote;
    private String remoteUfrag;
    private ServerSocket server;          // offerer only
    private Socket checked;               // offerer: accepted socket that named our ufrag
    private String checkedUfrag;          // ... and the answerer's own ufrag it sent
    private Socket socket;
    private DataOutputStream out;
    private volatile DataChannel channel;
    private boolean connecting, connected, closed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /**
     * Only one channel is kept: a second call replaces the first, which then gets no frames or
     * state changes, whereas WebRTC keeps every channel created on a connection.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(this, label);
        post(observer::onRenegotiationNeeded);
        return channel;
    }

    public synchronized SessionDescription getLocalDescription() {
        return local;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (this) {
            try {
                if (server == null) {
                    ServerSocket ss = new ServerSocket(0, 4, InetAddress.getByName(LOOPBACK));
                    server = ss;
                    daemon(() -> accept(ss), "webrtc-accept").start();
                }
            } catch (IOException e) {
                post(() -> sdpObserver.onCreateFailure("cannot listen on " + LOOPBACK + ": " + e));
                return;
            }
            String sdp = describe(server.getLocalPort(), LOOPBACK, "actpass");
            post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (this) {
            if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
                post(() -> sdpObserver.onCreateFailure("no remote offer to answer"));
                return;
            }
            String sdp = describe(9, "0.0.0.0", "active");
            post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
        }
    }

    /** Setting a description starts gathering: GATHERING, this side's one candidate, COMPLETE. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        boolean offer = desc.type == SessionDescription.Type.OFFER;
        if (!expect(sdpObserver, offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER, "local " + desc.type)) {
            return;
        }
        local = desc;
        signal(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        post(sdpObserver::onSetSuccess);
        boolean passive = server != null;
        IceCandidate candidate = new IceCandidate("0", 0, "candidate:" + (passive ? "1 1 tcp 2130706431 " : "2 1 tcp 1518280447 ")
                + LOOPBACK + " " + (passive ? server.getLocalPort() : 9) + " typ host tcptype " + (passive ? "passive" : "active")
                + " ufrag " + ufrag);
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        post(() -> {
            synchronized (this) {
                String nl = local.description.endsWith("\r\n") ? "\r\n" : "\n";
                local = new SessionDescription(local.type, local.description + "a=" + candidate.sdp + nl + "a=end-of-candidates" + nl);
            }
            observer.onIceCandidate(candidate);
        });
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** A remote offer makes this side connect to the port it names; a remote answer lets the offerer accept. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        boolean offer = desc.type == SessionDescription.Type.OFFER;
        if (!expect(sdpObserver, offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER, "remote " + desc.type)) {
            return;
        }
        String address = null, theirUfrag = null;
        int port = 0;
        try {
            for (String line : desc.description.split("\r?\n")) {
                if (line.startsWith("a=ice-ufrag:")) {
                    theirUfrag = line.substring(12);
                } else if (line.startsWith("c=IN IP4 ")) {
                    address = line.substring(9);
                } else if (line.startsWith("m=application ")) {
                    port = Integer.parseInt(line.split(" ")[1]);
                }
            }
        } catch (RuntimeException e) {
            theirUfrag = null;
        }
        if (theirUfrag == null) {
            post(() -> sdpObserver.onSetFailure("remote description has no ice-ufrag"));
            return;
        }
        remote = desc;
        remoteUfrag = theirUfrag;
        signal(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        post(sdpObserver::onSetSuccess);
        for (String line : desc.description.split("\r?\n")) {
            if (line.startsWith("a=candidate:")) {
                addIceCandidate(new IceCandidate("0", 0, line.substring(2)));
            }
        }
        if (offer && port != 9) {
            connect(address, port, theirUfrag);
        }
        establish();
    }

    /** A passive candidate (the offerer's) is connected to; the answerer's active one needs nothing. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        String[] t = candidate.sdp.split(" ");
        if (closed || t.length < 8 || !t[2].equalsIgnoreCase("tcp")) {
            return false;
        }
        Map<String, String> ext = new HashMap<>();
        for (int i = 6; i + 1 < t.length; i += 2) {
            ext.put(t[i], t[i + 1]);
        }
        String theirUfrag = ext.get("ufrag");
        // A candidate is accepted before any remote description is set (remoteUfrag still null),
        // and a passive one even starts the connection. WebRTC's addIceCandidate returns false
        // until a remote description is in place.
        if (theirUfrag == null || (remoteUfrag != null && !remoteUfrag.equals(theirUfrag))) {
            return false;
        }
        if ("passive".equals(ext.get("tcptype")) && server == null) {
            try {
                connect(t[4], Integer.parseInt(t[5]), theirUfrag);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /** Closes the socket (the other side sees it drop) and reports CLOSED here; nothing is reported after. */
    public void dispose() {
        DataChannel ch;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            ch = channel;
            closeSockets();
            signal(SignalingState.CLOSED);
        }
        if (ch != null) {
            ch.setState(DataChannel.State.CLOSED);
        }
        ice(IceConnectionState.CLOSED);
        events.shutdown();
        writer.shutdownNow();
    }

    // --- transport ---

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                try {
                    s.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    String[] check = in.readByte() == CHECK ? new String(payload(in), StandardCharsets.UTF_8).split(" ") : new String[0];
                    if (check.length == 2 && check[0].equals(ufrag)) {
                        s.setSoTimeout(0);
                        ss.close();
                        synchronized (this) {
                            checked = s;
                            checkedUfrag = check[1];
                            establish();
                        }
                        return;
                    }
                } catch (IOException ignored) {
                    // not an answer to this offer
                }
                s.close();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Offerer: once a checked socket and the remote answer are both here, the channel opens. */
    private void establish() {
        if (connected || closed || checked == null || remote == null || signaling != SignalingState.STABLE) {
            return;
        }
        if (!checkedUfrag.equals(remoteUfrag)) {
            lost(checked);
            return;
        }
        attach(checked);
        connected = true;
        // The offerer goes from NEW straight to CONNECTED with no CHECKING report, since only
        // connect() reports CHECKING. WebRTC reports CHECKING on both sides first.
        ice(IceConnectionState.CONNECTED);
        if (channel != null) {
            write(OPEN, channel.label.getBytes(StandardCharsets.UTF_8), null);
            channel.setState(DataChannel.State.OPEN);
        }
        Socket s = checked;
        daemon(() -> read(s), "webrtc-read").start();
    }

    private void connect(String address, int port, String theirUfrag) {
        if (connecting || closed) {
            return;
        }
        connecting = true;
        ice(IceConnectionState.CHECKING);
        daemon(() -> {
            Socket s;
            try {
                s = new Socket(InetAddress.getByName(address), port);
                s.setTcpNoDelay(true);
                synchronized (this) {
                    if (closed) {
                        s.close();
                        return;
                    }
                    attach(s);
                    write(CHECK, (theirUfrag + " " + ufrag).getBytes(StandardCharsets.UTF_8), null);
                }
            } catch (IOException e) {
                lost(null);
                return;
            }
            read(s);
        }, "webrtc-connect").start();
    }

    private void attach(Socket s) {
        try {
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
        } catch (IOException e) {
            closeSockets();
        }
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
            while (true) {
                byte type = in.readByte();
                byte[] bytes = payload(in);
                if (type == OPEN) {
                    opened(new String(bytes, StandardCharsets.UTF_8));
                } else {
                    DataChannel ch = channel;
                    DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(bytes), type == BINARY);
                    if (ch != null) {
                        post(() -> ch.received(buffer));
                    }
                }
            }
        } catch (IOException e) {
            lost(s);
        }
    }

    /** Answerer: the offerer accepted our check and opened its channel. */
    private void opened(String label) {
        DataChannel ch;
        synchronized (this) {
            if (closed || channel != null) {
                return;
            }
            connected = true;
            ch = channel = new DataChannel(this, label);
        }
        ice(IceConnectionState.CONNECTED);
        post(() -> observer.onDataChannel(ch));
        ch.setState(DataChannel.State.OPEN);
    }

    /** The socket dropped or never came up: the channel closes; ICE reports DISCONNECTED, then FAILED, as a TCP link never recovers. */
    private void lost(Socket s) {
        DataChannel ch;
        boolean wasConnected;
        synchronized (this) {
            if (closed || (s != null && s != socket && s != checked)) {
                return;
            }
            ch = channel;
            wasConnected = connected;
            connected = false;
            closeSockets();
            checked = null;
        }
        if (ch != null) {
            ch.setState(DataChannel.State.CLOSED);
        }
        if (wasConnected) {
            ice(IceConnectionState.DISCONNECTED);
        }
        ice(IceConnectionState.FAILED);
    }

    boolean write(byte type, byte[] bytes, DataChannel from) {
        DataOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            return false;
        }
        try {
            writer.execute(() -> {
                try {
                    o.writeByte(type);
                    o.writeInt(bytes.length);
                    o.write(bytes);
                    o.flush();
                } catch (IOException e) {
                    synchronized (this) {
                        closeSockets();     // the reader then reports the loss
                    }
                }
                if (from != null) {
                    from.written(bytes.length);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void closeSockets() {
        for (java.io.Closeable c : new java.io.Closeable[] {server, socket, checked}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
        out = null;
    }

    // --- helpers ---

    private String describe(int port, String address, String setup) {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
                + "a=ice-options:trickle\r\nm=application " + port + " TCP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 " + address + "\r\na=ice-ufrag:" + ufrag + "\r\na=setup:" + setup + "\r\na=mid:0\r\n";
    }

    private boolean expect(SdpObserver sdpObserver, SignalingState needed, String what) {
        if (!closed && signaling == needed) {
            return true;
        }
        String state = closed ? "CLOSED" : signaling.name();
        post(() -> sdpObserver.onSetFailure("cannot set " + what + " in state " + state));
        return false;
    }

    private void signal(SignalingState state) {
        signaling = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void ice(IceConnectionState state) {
        PeerConnectionState pcs = state == IceConnectionState.CHECKING
                ? PeerConnectionState.CONNECTING : PeerConnectionState.valueOf(state.name());
        post(() -> {
            observer.onIceConnectionChange(state);
            observer.onStandardizedIceConnectionChange(state);
            observer.onConnectionChange(pcs);
        });
    }

    void post(Runnable r) {
        try {
            events.execute(r);
        } catch (RejectedExecutionException ignored) {
            // disposed: nothing more is reported
        }
    }

    private static byte[] payload(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
