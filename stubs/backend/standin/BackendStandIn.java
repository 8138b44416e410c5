/*
 * Stand-in for the backend's register.php (https://backend.example/develop/scripts/elsario2/register.php),
 * a server that can't be had here. It answers the app's actions in plain text over HTTPS on
 * 127.0.0.1:443 and keeps its users while it runs. Its certificate for backend.example is made by
 * keytool into the trust store file that the app's JVM is given (javax.net.ssl.trustStore).
 * Run alone, as root: java stubs/backend/standin/BackendStandIn.java
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStandIn {

    public static class User {
        public String email, name, pin, token;
        public boolean registered;
    }

    /** Users by number; one is registered once register2 brings the pin that was sent to it. */
    public static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static Thread server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in: https://backend.example/develop/scripts/elsario2/register.php on 127.0.0.1:443");
        server.join();
    }

    /** Starts the server once for this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        String store = System.getProperty("javax.net.ssl.trustStore", "target/backend.p12");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        if (!new File(store).exists()) {
            new File(store).getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "backend", "-keyalg", "RSA", "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", store, "-storepass", password).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        server = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "backend stand-in");
        server.setDaemon(true);
        server.start();
    }

    /** Answers one HTTP/1.1 GET and closes the connection. */
    private static void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
        URI uri = URI.create(in.readLine().split(" ")[1]);
        String header;
        do header = in.readLine(); while (header != null && !header.isEmpty());
        boolean found = uri.getPath().equals("/develop/scripts/elsario2/register.php");
        byte[] body = (found ? answer(query(uri.getRawQuery())) : "").getBytes(UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
        out.flush();
    }

    static String answer(Map<String, String> query) {
        String number = query.getOrDefault("number", "");
        User user = users.get(number);
        boolean registered = user != null && user.registered;
        switch (query.getOrDefault("action", "")) {
            case "register1":
                String email = query.getOrDefault("email", ""), name = query.getOrDefault("name", "");
                if (email.isEmpty() || name.isEmpty() || !number.matches("[0-9]+")) return "-3";
                if (registered) return user.email.equals(email) ? "2" : "-2";
                user = new User();
                user.email = email;
                user.name = name;
                user.pin = String.format("%04d", random.nextInt(10000));
                users.put(number, user);
                System.out.println("SMS to " + number + ": your pin is " + user.pin);
                return "1";
            case "register2":
                if (user == null || !user.pin.equals(query.get("userpin"))) return "0";
                user.registered = true;
                return "1";
            case "loginmanual":
                return registered && user.email.equals(query.get("email")) ? user.pin : "";
            case "forgotemail":
                if (!registered) return "0";
                System.out.println("SMS to " + number + ": your email is " + user.email);
                return "1";
            case "registerpush":
                if (!registered || !user.pin.equals(query.get("userpin"))) return "0";
                user.token = query.get("token");
                return "1";
            default:
                return "";
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return query;
    }
}
