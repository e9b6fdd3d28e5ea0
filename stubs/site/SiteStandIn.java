/*
 * Stand-in for the portal web site the app talks to (mobile entry/login, pages, theme settings,
 * lists, images, files, captcha), for local runs and tests. It listens on 127.0.0.1 only and builds
 * every answer from its own address, its data file (site-data.json) and what the request carries.
 */
package site;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStandIn {

    /** The site's mobile entry (login and app map): path plus query, appended to the server address. */
    public static final String CHECKOUT_PATH = "/mobile/";
    public static final String CORDOVA_VERSION = "3.6.3";
    public static final String SESSION_COOKIE = "PHPSESSID";
    public static final Path DEFAULT_DATA_FILE = Paths.get("stubs", "site", "site-data.json");

    private enum Check { OK, NEED_OTP, WRONG }

    private final HttpServer server;
    private final HttpHandler handler;
    private HttpsServer httpsServer;
    private final ExecutorService executor;
    private final JSONObject data;
    private final String settingsHash;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    private final Set<String> captchaPassed = ConcurrentHashMap.newKeySet();
    private final List<String> requestLog = new ArrayList<String>();
    private Map<String, String> lastHeaders = Collections.emptyMap();
    private String lastBody = "";
    private volatile boolean mobileEntry = true;
    private volatile boolean cordovaHeader = true;

    private SiteStandIn(int port, Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        settingsHash = md5(data.getJSONObject("settings").toString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static SiteStandIn start(int port, Path dataFile) {
        try {
            return new SiteStandIn(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad data file " + dataFile, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Serves the same site over HTTPS on another loopback port, with a self-signed certificate for
     * 127.0.0.1 made on the first call (keytool into a temporary key store, deleted once read).
     * Returns the HTTPS address; answers still name the HTTP address.
     */
    public synchronized String startHttps() {
        try {
            if (httpsServer == null) {
                char[] password = "stand-in".toCharArray();
                Path store = Files.createTempDirectory("site").resolve("site.p12");
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(password))
                        .redirectErrorStream(true).start();
                String output = readAll(keytool.getInputStream());
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + output);
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, password);
                }
                Files.delete(store);
                Files.delete(store.getParent());
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keyManagers.getKeyManagers(), null, null);
                httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
                httpsServer.createContext("/", handler);
                httpsServer.setExecutor(executor);
                httpsServer.start();
            }
            return "https://127.0.0.1:" + httpsServer.getAddress().getPort();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("no HTTPS: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        executor.shutdownNow();
    }

    /** "METHOD path[?query]" for every request received, oldest first. */
    public synchronized List<String> requestLog() {
        return new ArrayList<String>(requestLog);
    }

    /** Headers of the last request (names case-insensitive, values joined with ", "). */
    public synchronized Map<String, String> lastHeaders() {
        return lastHeaders;
    }

    public synchronized String lastBody() {
        return lastBody;
    }

    /** false: the site has no mobile entry (checkout path answers 404). */
    public void setMobileEntry(boolean enabled) {
        mobileEntry = enabled;
    }

    /** false: checkout answers lack the BX-Cordova-Version header. */
    public void setCordovaHeader(boolean enabled) {
        cordovaHeader = enabled;
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String body = readAll(ex.getRequestBody());
        URI uri = ex.getRequestURI();
        String path = requestPath(uri);
        String query = uri.getRawQuery();
        Map<String, String> params = parseForm(query);
        record(method + " " + path + (query != null ? "?" + query : ""), ex.getRequestHeaders(), body);

        URI checkout = URI.create(CHECKOUT_PATH);
        if (path.equals("/mobile/") && params.containsKey("captcha_sid")) {
            String word = captchas.get(params.get("captcha_sid"));
            if (word == null) {
                notFound(ex);
            } else {
                send(ex, 200, "image/png", captchaPng(word));
            }
        } else if (path.equals(checkout.getPath())) {
            if (mobileEntry) {
                checkout(ex, method, parseForm(body));
            } else {
                notFound(ex);
            }
        } else if (path.equals("/mobile/index.html")) {
            page(ex, "main");
        } else if (path.equals("/mobile/menu.html")) {
            page(ex, "menu");
        } else if (path.equals("/mobile/right.html")) {
            page(ex, "right");
        } else if (path.equals("/mobile/settings.json")) {
            sendJson(ex, data.getJSONObject("settings"));
        } else if (path.equals("/mobile/list.json")) {
            sendJson(ex, data.getJSONObject("list"));
        } else if (path.startsWith("/images/") && path.endsWith(".png")
                && data.getJSONObject("images").has(path.substring(8, path.length() - 4))) {
            String color = data.getJSONObject("images").getString(path.substring(8, path.length() - 4));
            send(ex, 200, "image/png", solidPng(Integer.parseInt(color.substring(1), 16)));
        } else if (path.startsWith("/upload/") && data.getJSONObject("files").has(path)) {
            String type = URLConnection.guessContentTypeFromName(path);
            send(ex, 200, type != null ? type : "application/octet-stream",
                    data.getJSONObject("files").getString(path).getBytes(StandardCharsets.UTF_8));
        } else {
            notFound(ex);
        }
    }

    /**
     * POST (login without cookies) and GET with Basic credentials check the credentials; a GET
     * without them is answered from the session cookie, or with the app map and status "failed".
     */
    private void checkout(HttpExchange ex, String method, Map<String, String> form) throws IOException, JSONException {
        String[] credentials = basicCredentials(ex.getRequestHeaders().getFirst("Authorization"));
        JSONObject answer;
        String user = null;
        if (method.equals("POST") || credentials != null) {
            if (credentials == null) {
                answer = failed();
            } else {
                answer = login(credentials[0], credentials[1], form, ex.getRequestHeaders().getFirst("BX-APP-PASS"));
                user = credentials[0];
            }
        } else {
            user = sessions.get(cookies(ex.getRequestHeaders()).getOrDefault(SESSION_COOKIE, ""));
            answer = user != null ? success(findUser(user)) : failed().put("appmap", appMap());
        }
        if (answer.getString("status").equals("success")) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, user);
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
        }
        if (cordovaHeader) {
            ex.getResponseHeaders().add("BX-Cordova-Version", CORDOVA_VERSION);
        }
        sendJson(ex, answer);
    }

    private JSONObject login(String login, String password, Map<String, String> form, String appPass) throws JSONException {
        JSONObject user = findUser(login);
        if (user == null) {
            return failed();
        }
        Check check = checkPassword(user, password, appPass);
        String captchaWord = user.optString("captcha", "");
        if (!captchaWord.isEmpty() && !captchaPassed.contains(login)) {
            String sid = form.get("captcha_sid");
            String expected = sid != null ? captchas.remove(sid) : null;
            if (expected == null || !expected.equalsIgnoreCase(form.get("captcha_word")) || check == Check.WRONG) {
                String newSid = UUID.randomUUID().toString().replace("-", "");
                captchas.put(newSid, captchaWord);
                return failed().put("captchaCode", newSid);
            }
            captchaPassed.add(login);
        }
        if (check == Check.NEED_OTP) {
            return failed().put("needOtp", "true");
        }
        return check == Check.OK ? success(user) : failed();
    }

    /** The OTP is sent appended to the password together with "BX-APP-PASS: mobile"; an app password skips it. */
    private static Check checkPassword(JSONObject user, String password, String appPass) {
        String real = user.optString("password");
        String otp = user.optString("otp", "");
        String appPassword = user.optString("appPassword", "");
        if (!appPassword.isEmpty() && password.equals(appPassword)) {
            return Check.OK;
        }
        if (otp.isEmpty()) {
            return password.equals(real) ? Check.OK : Check.WRONG;
        }
        if ("mobile".equals(appPass) && password.equals(real + otp)) {
            return Check.OK;
        }
        return password.equals(real) ? Check.NEED_OTP : Check.WRONG;
    }

    private JSONObject success(JSONObject user) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", "success");
        answer.put("appmap", appMap());
        answer.putOpt("target", user.opt("target"));
        answer.putOpt("photoUrl", user.opt("photo"));
        answer.put("useModernStyle", data.optBoolean("modernStyle"));
        answer.putOpt("appPassword", user.opt("appPassword"));
        return answer;
    }

    private static JSONObject failed() throws JSONException {
        return new JSONObject().put("status", "failed");
    }

    private JSONObject appMap() throws JSONException {
        String mobile = baseUrl() + "/mobile/";
        JSONObject map = new JSONObject();
        map.put("main", new JSONObject().put("url", mobile + "index.html").put("bx24ModernStyle", data.optBoolean("modernStyle")));
        map.put("left", new JSONObject().put("url", mobile + "menu.html"));
        map.put("right", new JSONObject().put("url", mobile + "right.html"));
        map.put("settings", new JSONObject().put("url", mobile + "settings.json"));
        map.put("hash", settingsHash);
        return map;
    }

    private JSONObject findUser(String login) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("login").equals(login)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private void page(HttpExchange ex, String name) throws IOException, JSONException {
        send(ex, 200, "text/html; charset=utf-8", data.getJSONObject("pages").getString(name).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void record(String line, Headers headers, String body) {
        requestLog.add(line);
        Map<String, String> copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            copy.put(header.getKey(), String.join(", ", header.getValue()));
        }
        lastHeaders = Collections.unmodifiableMap(copy);
        lastBody = body;
    }

    /** Decoded path; "//a/b" (parsed by URI as authority "a") stays "//a/b", a page that is not there. */
    private static String requestPath(URI uri) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (uri.getScheme() == null && uri.getAuthority() != null) {
            path = "//" + uri.getAuthority() + path;
        }
        return path;
    }

    /** login and password from "Basic base64(login:password)", whitespace in the token ignored; null without one. */
    private static String[] basicCredentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String[] {"", ""};
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static Map<String, String> cookies(Headers headers) {
        Map<String, String> result = new HashMap<String, String>();
        List<String> values = headers.get("Cookie");
        if (values != null) {
            for (String value : values) {
                for (String pair : value.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        result.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        return result;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] solidPng(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return png(image);
    }

    /** 120x40, a one-pixel border and one bar per letter of the word, its height taken from the letter. */
    private static byte[] captchaPng(String word) throws IOException {
        int width = 120;
        int height = 40;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int slot = (width - 2) / Math.max(1, word.length());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                int index = Math.min((x - 1) / slot, word.length() - 1);
                int bar = 6 + (word.charAt(Math.max(0, index)) * 7) % (height - 10);
                boolean ink = !border && x - 1 - index * slot > 2 && x - 1 - index * slot < slot - 2 && y >= height - 1 - bar;
                image.setRGB(x, y, border ? 0x333333 : ink ? 0x3949AB : 0xF5F5F5);
            }
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("site.port", 8765);
        Path dataFile = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA_FILE;
        SiteStandIn site = start(port, dataFile);
        System.out.println("Site stand-in at " + site.baseUrl() + " (checkout " + site.baseUrl() + CHECKOUT_PATH + ")");
    }
}
