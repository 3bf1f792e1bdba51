/*
 * Stand-in for the service's servers (service.example, vpn.example, updates.example,
 * apps.vendor.example and the probe hosts): one local HTTPS server that hands each request to the
 * areas below by Host header and path. Not the real service.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

public final class StandInServer {
    /** One part of the service's API. Returns false when the request is not its own. */
    interface Area {
        boolean handle(Request request) throws Exception;
    }

    /** Every area, asked in this order; each one is added by one line. */
    private static final List<Area> AREAS = List.of(
            new AccountApi(),
            new ProfileApi(),
            new UpdatesApi(),
            new CatalogApi(),
            new CallsApi(),
            new CommunityApi(),
            new CommerceApi());

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on https://" + System.getProperty("standin.running"));
    }

    /** Starts the server once per JVM (Robolectric may load this class more than once). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.running") != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        ServerState.load();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")),
                Integer.getInteger("standin.port", 443)), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty("standin.running", server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange) {
        try (exchange) {
            Request request = new Request(exchange);
            try {
                if (request.method.equals("POST") && request.host.equals("service.example")
                        && !"https://service.example".equals(request.headers.getFirst("Origin"))) {
                    throw new Request.Failure(403, "ORIGIN_REJECTED", "Запрос отклонён");
                }
                synchronized (ServerState.class) {
                    for (Area area : AREAS) {
                        if (area.handle(request)) return;
                    }
                }
                throw new Request.Failure(404, "NOT_FOUND", "Не найдено");
            } catch (Request.Failure failure) {
                request.error(failure.status, failure.code, failure.getMessage());
            } catch (JSONException bad) {
                request.error(400, "BAD_REQUEST", "Недопустимый запрос");
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
