// Stand-in for the maker's servers (bot backend, device activation and verification, feedback, uploads, the audio,
// images and pages its answers point at) and for AMap's web service (restapi.amap.com, reached as an HTTP proxy). JDK only.
package stubserver;

import static stubserver.Json.at;
import static stubserver.Json.list;
import static stubserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    static final Map<String, Object> DATA = Json.map(Json.parse(resource("data.json")));
    private static final Map<String, List<String>> RECEIVED = new HashMap<>();
    static final Map<String, List<Object>> CONTACTS = new HashMap<>();
    private static final Map<String, String> DEVICES = new HashMap<>(), CODES = new HashMap<>();
    private static HttpServer server;

    static {
        DATA.putAll(Json.map(Json.parse(resource("amap.json"))));
        for (Object d : rows("devices")) DEVICES.put(at(d, 1), at(d, 0));
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1:port; does nothing when this server already listens there. */
    public static synchronized void start(int port) throws IOException {
        if (server != null && server.getAddress().getPort() == port) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The JSON texts posted to "bot", "upload", "operation/feedbackV2", "device/activate" or "device/verify", oldest first. */
    public static List<String> received(String path) {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED.getOrDefault(path, new ArrayList<String>()));
        }
    }

    private static void record(String path, String json) {
        synchronized (RECEIVED) {
            RECEIVED.computeIfAbsent(path, k -> new ArrayList<>()).add(json);
        }
    }

    static List<Object> rows(String key) {
        return list(DATA.get(key));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""), type = "application/json;charset=UTF-8";
        Object out;
        int code = 200;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8), query = ex.getRequestURI().getRawQuery();
            String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/";
            Map<String, String> form = form(text + "&" + (query == null ? "" : query));
            boolean kept = key.matches("bot|upload|device/(activate|verify)|operation/feedbackV2");
            if (key.startsWith("v3/")) {
                out = Amap.answer(key, form, base);
            } else if (kept && ex.getRequestMethod().equals("GET")) {
                out = "[" + String.join(",", received(key)) + "]";
            } else if (key.equals("bot")) {
                record(key, text);
                out = Json.write(new Bot(Json.map(Json.parse(text)), base).answer());
            } else if (key.startsWith("device/")) {
                record(key, text);
                out = Json.write(device(key.endsWith("activate"), Json.map(Json.parse(text))));
            } else if (kept) {
                out = key.equals("upload") ? Json.write(upload(text)) : feedback(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (key.matches("audio/.+\\.wav")) {
                type = "audio/wav";
                out = wav(key.substring(6, key.length() - 4));
            } else if (key.matches("images/.+\\.png")) {
                type = "image/png";
                out = png(key.substring(7, key.length() - 4));
            } else {
                type = "text/html;charset=UTF-8";
                out = Bot.page(key, form.containsKey("q") ? form.get("q") : form.getOrDefault("keyword", ""), base);
            }
        } catch (RuntimeException e) {
            code = 400;
            out = Json.write(obj("result_code", 0, "details", String.valueOf(e)));
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    private static Map<String, Object> device(boolean activate, Map<String, Object> req) {
        String address = Json.str(req, "address"), name = Json.str(req, "name"), code = Json.str(req, "serialcode"), message;
        boolean ok = false;
        synchronized (DEVICES) {
            if (address.isEmpty() || name.isEmpty()) message = "未检测到蓝牙设备，请连接设备后重试";
            else if (!activate) message = (ok = name.equals(DEVICES.get(address))) ? "设备验证成功" : "该设备未激活，请先激活";
            else if (!rows("codes").contains(code)) message = "激活码无效";
            else if (!address.equals(CODES.getOrDefault(code, address))) message = "该激活码已被其他设备使用";
            else {
                CODES.put(code, address);
                DEVICES.put(address, name);
                ok = true;
                message = "激活成功";
            }
        }
        return obj("result_code", 1, "data", obj("verfiycode", ok ? 20003 : 10003, "message", message));
    }

    private static Map<String, Object> upload(String text) {
        Map<String, Object> req = Json.map(Json.parse(text));
        String type = Json.str(req, "type");
        Object data = req.get("data");
        int size = data instanceof List ? ((List<?>) data).size() : data == null ? 0 : String.valueOf(data).length();
        String details = !type.matches("contact|app|log") ? "unknown type" : size == 0 ? "data is missing or empty" : null;
        if (details != null) return obj("result_code", 0, "type", type, "details", details);
        record("upload", text);
        if (type.equals("contact")) {
            synchronized (CONTACTS) {
                CONTACTS.put(Json.str(req, "device_id"), list(data));
            }
        }
        return obj("result_code", 1, "type", type, "details", "received " + size + (data instanceof List ? " records" : " characters"));
    }

    private static String feedback(String contentType, byte[] body) {
        Map<String, Object> fields = new LinkedHashMap<>();
        List<Object> images = new ArrayList<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        for (String part : b.find() ? new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(b.group(1))) : new String[0]) {
            Matcher p = Pattern.compile("(?s)name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*)\r\n$").matcher(part);
            if (!p.find()) continue;
            if (p.group(2) != null) images.add(obj("field", p.group(1), "filename", utf8(p.group(2)), "size", p.group(3).length()));
            else fields.put(p.group(1), utf8(p.group(3)));
        }
        fields.put("images", images);
        if (Json.str(fields, "msg").trim().isEmpty()) return Json.write(obj("result_code", 0, "status", "refused", "message", "反馈内容不能为空"));
        record("operation/feedbackV2", Json.write(fields));
        return Json.write(obj("result_code", 1, "status", "success", "message", "感谢您的反馈"));
    }

    static byte[] wav(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[][] header = {{0x46464952, 4}, {36 + 32000, 4}, {0x45564157, 4}, {0x20746d66, 4}, {16, 4}, {1, 2}, {1, 2}, {8000, 4}, {16000, 4}, {2, 2}, {16, 2}, {0x61746164, 4}, {32000, 4}};
        for (int[] f : header) le(out, f[0], f[1]);
        for (int k = 0; k < 16000; k++) le(out, (int) (Math.sin(k * (1 + (name.hashCode() >> k / 2000 * 3 & 7) / 8.0) / 4) * 8000 * (1 - k % 2000 / 2000.0)), 2);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int k = 0; k < bytes; k++) out.write(v >> (8 * k));
    }

    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
        g.fillOval(4, 4, 56, 56);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String media(String base, String kind, String name) {
        return base + kind + "/" + enc(name) + (kind.equals("audio") ? ".wav" : ".png");
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            try {
                if (kv.indexOf('=') > 0) m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
            }
        }
        return m;
    }

    private static String resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }
}
