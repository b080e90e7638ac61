// Stand-in for a Shoutcast server, which can't be had here. It serves a live stream (an endless
// WAV tone) at every path but /7.html, and at /7.html the status page with the listener figures
// it counts itself. Start it on this machine with:
//   java -cp target/classes shoutcast.ShoutcastServer [port, 8000 by default]
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each stream request adds the caller's address to the unique set, raises the current count and
 * lifts the peak to match, then lowers the current count when writing fails or the thread is
 * interrupted; the /7.html page reports these counts without changing them.
 */
public class ShoutcastServer {
    static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    /** 8000 one-byte samples a second. */
    static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;

    private final HttpServer server;
    private final String songTitle;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public ShoutcastServer(int port, String songTitle) throws IOException {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("/7.html".equals(exchange.getRequestURI().getPath())) {
            // The second field, stream status, is always 1 here, whereas a real Shoutcast server
            // reports 0 while no source is connected.
            String body = currentListeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle;
            byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            byte[] second = new byte[SAMPLE_RATE];
            for (int i = 0; i < second.length; i++) {
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            }
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        }
        catch (IOException | InterruptedException listenerLeft) {
            // The listener hung up.
        }
        finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    /** A mono 8-bit WAV header whose sizes say "as long as it lasts". */
    private static byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        header.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
        new ShoutcastServer(port, "Live Radio");
        System.out.println("Shoutcast stand-in on http://localhost:" + port + "/ (status page /7.html)");
    }
}
