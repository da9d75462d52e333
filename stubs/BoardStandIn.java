package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the YoutubeBoard device, which these machines lack. It listens on an address and
 * port and speaks the board's TCP protocol as the app does: the client writes 'Y','B', the board
 * answers 'O','K', then the client writes a mode byte (0 probe, 1 MAC, 2 Wi-Fi name and password,
 * 3 channel and interval, 4 read all back, 5 button triples until one ends in 1). It keeps what
 * modes 2, 3 and 5 send and prints each thing it receives. With inPieces set, it sends each reply
 * of modes 1 and 4 in two writes 200 ms apart, as a board's TCP stack may.
 *
 * Run: java stubs/BoardStandIn.java ADDRESS PORT MAC, e.g. java stubs/BoardStandIn.java 127.0.0.2 8080 5C:CF:7F:0A:0B:0C
 */
public class BoardStandIn implements Closeable {

    public final byte[] mac;
    public volatile String network = "";
    public volatile String password = "";
    public volatile String channelId = "";
    public volatile int interval;
    public volatile boolean inPieces;
    /** Everything received, in order, as printed. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final ServerSocket server = new ServerSocket();

    public BoardStandIn(String address, int port, byte[] mac) throws IOException {
        this.mac = mac;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread acceptor = new Thread(this::accept, "board " + address);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void note(String what) {
        received.add(what);
        System.out.println("board " + server.getLocalSocketAddress() + ": " + what);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] hello = new byte[2];
            in.readFully(hello);
            if (hello[0] != 'Y' || hello[1] != 'B') {
                note("bad handshake");
                return;
            }
            out.write(new byte[]{'O', 'K'});
            int mode = in.readUnsignedByte();
            note("mode " + mode);
            switch (mode) {
                case 1:
                    reply(out, mac);
                    break;
                case 2:
                    network = field(in, 33);
                    password = field(in, 64);
                    note("network " + network);
                    note("password " + password);
                    break;
                case 3:
                    channelId = field(in, 50);
                    interval = in.readUnsignedByte();
                    note("channel " + channelId);
                    note("interval " + interval);
                    break;
                case 4:
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    all.write(Arrays.copyOf(network.getBytes(), 33));
                    all.write(Arrays.copyOf(channelId.getBytes(), 50));
                    all.write(interval);
                    all.write(mac);
                    reply(out, all.toByteArray());
                    break;
                case 5:
                    byte[] triple = new byte[3];
                    do {
                        in.readFully(triple);
                        note("triple " + (triple[0] & 255) + "," + triple[1] + "," + triple[2]);
                    } while (triple[2] != 1);
                    break;
                default:
                    break;
            }
            note("connection closed");
        } catch (IOException e) {
            // A scan's probe connects and leaves without a word: nothing was received.
        }
    }

    private void reply(OutputStream out, byte[] bytes) throws IOException {
        int first = inPieces ? bytes.length / 2 : bytes.length;
        out.write(bytes, 0, first);
        if (first < bytes.length) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(bytes, first, bytes.length - first);
        }
    }

    /** Reads a zero-padded field of n bytes whole and gives the text before the first zero. */
    private static String field(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        int l = 0;
        while (l < n && b[l] != 0) l++;
        return new String(b, 0, l);
    }

    public static void main(String[] args) throws Exception {
        String[] parts = args[2].split("[:-]");
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        BoardStandIn board = new BoardStandIn(args[0], Integer.parseInt(args[1]), mac);
        System.out.println("Board stand-in listening on " + args[0] + ":" + board.port());
        Thread.sleep(Long.MAX_VALUE);
    }
}
