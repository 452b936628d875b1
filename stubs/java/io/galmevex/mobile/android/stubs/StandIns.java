package io.galmevex.mobile.android.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app names and that can't be had here: one HTTPS server on
 * 127.0.0.1:443 answers for the identity service (login.example, and login.vendor.example where
 * the app signs out: IdentityService) and for the vendor's portal (mobile-api.vendor.example: Portal), from the accounts and devices in
 * stubs/stand-ins.json. The run's settings point these names here (stubs/hosts) and trust its
 * certificate (target/stand-ins.p12, which the build makes).
 */
public final class StandIns {

    public static final String IDENTITY_HOST = "login.example";
    public static final String SIGN_OUT_HOST = "login.vendor.example";
    public static final String PORTAL_HOST = "mobile-api.vendor.example";

    static final Data DATA = load();
    /** The access tokens that the identity service issued, and the account of each. */
    static final Map<String, Account> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Set<String> DOWN = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    static class Data {
        Client client;
        List<Account> accounts;
        List<Device> devices;
    }

    static class Client {
        String id;
        String secret;
        String redirectUri;
    }

    static class Account {
        String name;
        String password;
        List<String> permissions;
    }

    /** A device: its serial number (its tag's id in lowercase hex), owner, tag password and key (hex). */
    static class Device {
        String serial;
        String owner;
        String password;
        String key;
    }

    private StandIns() { }

    private static Data load() {
        try (Reader reader = new FileReader("stubs/stand-ins.json", StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server once a process; every host is up again. */
    public static synchronized void start() throws Exception {
        DOWN.clear();
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        IdentityService identity = new IdentityService();
        Portal portal = new Portal();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            try {
                if (DOWN.contains(host)) {
                    exchange.close();
                } else if (host.equals(IDENTITY_HOST) || host.equals(SIGN_OUT_HOST)) {
                    identity.handle(exchange);
                } else if (host.equals(PORTAL_HOST)) {
                    portal.handle(exchange);
                } else {
                    reply(exchange, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
                }
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Takes a host off the network, so that it gives no answer, or puts it back. */
    public static void setDown(String host, boolean down) {
        if (down) {
            DOWN.add(host);
        } else {
            DOWN.remove(host);
        }
    }

    static Account account(String name) {
        for (Account account : DATA.accounts) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    static Device device(String serial) {
        for (Device device : DATA.devices) {
            if (device.serial.equals(serial)) {
                return device;
            }
        }
        return null;
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange exchange, int status, Object value) throws IOException {
        reply(exchange, status, "application/json", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** The parameters of a query or of a form body. */
    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
