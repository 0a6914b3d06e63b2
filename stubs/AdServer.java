/*
 * Stand-in for the outside ad server (stubs/ only, not part of the game). It answers what
 * game.t.requestAd asks of the server named by the JAD's hg-ad-server-url:
 *   GET /clientRequestAd?v=..&aid=..&po=..&cid=..&w=..&h=..  -> the tns:Text, tns:Image, tns:URL
 *       and tns:Client Id tags, built from the request (a new client id when cid is -1);
 *   GET /image?w=..&h=..&cid=..  -> a PNG banner drawn for that screen size;
 *   GET /click?cid=..            -> the page the ad's URL opens.
 * Run: java stubs/AdServer.java <port>   (JDK only; ./run starts it on $AD_PORT)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdServer {
    private static final AtomicInteger lastClientId = new AtomicInteger();
    private static final AtomicInteger served = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/clientRequestAd", AdServer::requestAd);
        server.createContext("/image", AdServer::image);
        server.createContext("/click", AdServer::click);
        server.start();
        System.out.println("ad stand-in on http://localhost:" + port + "/");
    }

    private static void requestAd(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String cid = q.getOrDefault("cid", "-1");
        if (cid.equals("-1")) {
            cid = Integer.toString(lastClientId.incrementAndGet());
        }
        int w = number(q.get("w"), 240), h = number(q.get("h"), 320);
        int n = served.incrementAndGet();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String body = "<tns:Ad>"
                + "<tns:Text>Ad " + n + " for " + q.get("aid") + " (" + q.get("po") + "), client " + cid + "</tns:Text>"
                + "<tns:Image>" + base + "image?w=" + w + "&amp;h=" + h + "&amp;cid=" + cid + "&amp;n=" + n + "</tns:Image>"
                + "<tns:URL>" + base + "click?cid=" + cid + "&amp;n=" + n + "</tns:URL>"
                + "<tns:Client Id>" + cid + "</tns:Client Id>"
                + "</tns:Ad>";
        send(ex, "text/xml", body.getBytes("US-ASCII"));
    }

    /** A banner as wide as the screen less a margin and a quarter of its height, coloured by client and ad. */
    private static void image(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int w = Math.max(16, number(q.get("w"), 240) - 20), h = Math.max(8, number(q.get("h"), 320) / 4);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((q.getOrDefault("cid", "0") + q.get("n")).hashCode() / 97f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        for (int x = -h; x < w; x += 12) {
            g.fillPolygon(new int[] {x, x + 6, x + 6 + h, x + h}, new int[] {0, 0, h, h}, 4);
        }
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, "image/png", png.toByteArray());
    }

    private static void click(HttpExchange ex) throws IOException {
        send(ex, "text/plain", ("ad clicked: " + ex.getRequestURI().getQuery() + "\n").getBytes("US-ASCII"));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
