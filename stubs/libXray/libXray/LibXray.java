// Stand-in for the gomobile binding of the Xray core (libXray), which cannot be had on the JVM.
// invoke() takes the JSON request the app sends and answers {"success":…,"data":{…}}. runXray with
// a socks inbound runs a real SOCKS5 server (RFC 1928, RFC 1929 user/password) that connects to the
// requested host itself; a tun inbound needs a descriptor (env xray.tun.fd) and is otherwise ignored.
package libXray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private static ServerSocket socks;
    private static boolean running;

    private LibXray() {
    }

    /**
     * Empty body: the controller is dropped, whereas the real binding hands it to the core so it
     * is applied to each socket the core dials.
     */
    public static void registerDialerController(DialerController controller) {
    }

    /**
     * Empty body: lookups keep using the JVM's resolver, whereas the real binding points the
     * core's DNS queries at the given server.
     */
    public static void setDNS(DialerController controller, String server) {
    }

    public static void resetDNS() {
    }

    public static synchronized String invoke(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject payload = request.optJSONObject("payload");
            JSONObject data = new JSONObject();
            switch (request.getString("method")) {
                // Answers a fixed version string, while the real library reports the version of
                // the Xray core it was built with.
                case "xrayVersion": data.put("version", "26.10.21"); break;
                case "getXrayState": data.put("running", running); break;
                case "testXray": check(new JSONObject(payload.getString("xrayJson"))); break;
                case "runXray": run(new JSONObject(payload.getString("xrayJson"))); break;
                case "stopXray": stop(); break;
                default: throw new IOException("unknown method");
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    private static void check(JSONObject config) throws Exception {
        if (config.getJSONArray("outbounds").length() == 0) throw new IOException("no outbounds");
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String protocol = inbound.getString("protocol");
            if (protocol.equals("socks")) {
                inbound.getString("listen");
                inbound.getInt("port");
                accounts(inbound.getJSONObject("settings"));
            } else if (!protocol.equals("tun") || Integer.parseInt(config.getJSONObject("env").getString("xray.tun.fd")) < 0) {
                throw new IOException("unsupported inbound " + protocol);
            }
        }
    }

    private static void run(JSONObject config) throws Exception {
        check(config);
        stop();
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            // A tun inbound only gets through check(): no packets are ever read from its
            // descriptor, whereas Xray would carry the device's traffic over it.
            if (inbound.getString("protocol").equals("tun")) continue;
            Map<String, String> accounts = accounts(inbound.getJSONObject("settings"));
            ServerSocket server = new ServerSocket(inbound.getInt("port"), 50,
                    InetAddress.getByName(inbound.getString("listen")));
            socks = server;
            daemon(() -> {
                while (true) {
                    Socket client;
                    try { client = server.accept(); } catch (IOException closed) { return; }
                    open.add(client);
                    // Each client is served by connecting straight to the host it asks for, so the
                    // config's outbounds and routing are never used, whereas Xray sends the
                    // traffic through the chosen outbound.
                    daemon(() -> serve(client, accounts));
                }
            });
        }
        running = true;
    }

    private static void stop() {
        running = false;
        close(socks);
        socks = null;
        for (Socket socket : open) close(socket);
        open.clear();
    }

    /** Null means the inbound asks for no authentication. */
    private static Map<String, String> accounts(JSONObject settings) throws Exception {
        if ("noauth".equals(settings.optString("auth", "noauth"))) return null;
        if (!"password".equals(settings.getString("auth"))) throw new IOException("unsupported auth");
        Map<String, String> accounts = new HashMap<>();
        JSONArray list = settings.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++)
            accounts.put(list.getJSONObject(i).getString("user"), list.getJSONObject(i).getString("pass"));
        return accounts;
    }

    private static void serve(Socket client, Map<String, String> accounts) {
        Socket target = new Socket();
        try {
            client.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int method = accounts == null ? 0 : 2;
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            out.write(new byte[]{5, (byte) (offered ? method : 0xFF)});
            if (!offered) return;
            if (accounts != null) {
                if (in.readUnsignedByte() != 1) return;
                String user = field(in), pass = field(in);
                boolean ok = pass.equals(accounts.get(user));
                out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
                if (!ok) return;
            }
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            if (head[3] == 3) {
                host = field(in);
            } else {
                byte[] address = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : 0];
                if (address.length == 0) return;
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (head[0] != 5 || head[1] != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            open.add(target);
            try {
                target.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException unreachable) {
                out.write(new byte[]{5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            byte[] bound = target.getLocalAddress().getAddress();
            out.write(new byte[]{5, 0, 0, (byte) (bound.length == 4 ? 1 : 4)});
            out.write(bound);
            out.write(new byte[]{(byte) (target.getLocalPort() >> 8), (byte) target.getLocalPort()});
            client.setSoTimeout(0);
            Thread back = daemon(() -> copy(target, client));
            copy(client, target);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            close(client);
            close(target);
            open.remove(client);
            open.remove(target);
        }
    }

    private static String field(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "xray-standin");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(java.io.Closeable closeable) {
        try { if (closeable != null) closeable.close(); } catch (IOException ignored) { }
    }
}
