/*
 * Runs an embedded Xray core through LibXray's JSON invoke API, either as a tun-backed VPN or as a
 * password-protected local SOCKS probe. preflight validates a profile and test-runs it; startSocks
 * and startTun stop any running core, install a Protector so the core's sockets skip the VPN and
 * bind to the physical network, build a runtime JSON and pass it to start, which tests and then
 * runs it. A runtime is either a supplied full profile or one validated outbound, pinned to a
 * resolved IP and wrapped by base. preflight, startSocks, startTun and stop are static
 * synchronized, so they serialize on the class lock. The BooleanSupplier is polled between steps,
 * and a true value aborts the start.
 */
package ru.daldevo.vpn;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; the core, its DNS hook and the protector field are shared state for the
 * whole process.
 */
final class NativeXrayRuntime {
    /**
     * Port and credentials of the local SOCKS inbound returned by startSocks; user and password
     * each come from random() and are 48 hex characters.
     */
    static final class Socks {
        final int port;
        final String user;
        final String password;
        Socks(int port, String user, String password) {
            this.port = port;
            this.user = user;
            this.password = password;
        }
    }

    /**
     * Ensures registerDialerController runs at most once per process; only touched inside
     * configureProtection, whose callers hold the class lock.
     */
    private static boolean registered;
    /**
     * Current socket protector, or null after stop. The registered callbacks read it on every
     * call, so replacing it redirects protection without registering again, and null makes them
     * return false.
     */
    private static volatile Protector protector;

    /**
     * Validates the profile as a full profile or as a single outbound, requires the core's version
     * string to contain the expected build, then, only if no core is running, test-runs the
     * profile with geo assets and no inbounds. When a core is already running the test step is
     * skipped.
     */
    static synchronized void preflight(String config) throws Exception {
        VpnDiagnostics.emit(VpnDiagnostics.Code.PREFLIGHT_BEGIN);
        try {
            JSONObject profile = new JSONObject(config);
            if (GansRuntimeProfile.isFull(profile)) GansRuntimeProfile.validateFull(profile);
            else validateOutbound(profile);
            // optString defaults to "", so a missing version field also fails the contains check.
            if (!invoke("xrayVersion", new JSONObject()).optString("version", "")
                    .contains("26.10.21"))
                throw new IOException("Версия сетевого ядра не совпала с проверенной сборкой");
            if (!invoke("getXrayState", new JSONObject()).optBoolean("running")) {
                JSONObject runtime = base(profile);
                // Replaces any inbounds from the profile with an empty array, so the tested config
                // declares no listener.
                runtime.put("inbounds", new JSONArray());
                GansGeoAssets.attach(runtime);
                invoke("testXray", new JSONObject().put("xrayJson", runtime.toString()));
            }
            VpnDiagnostics.emit(VpnDiagnostics.Code.PREFLIGHT_OK);
        } catch (Exception | LinkageError e) {
            VpnDiagnostics.emit(VpnDiagnostics.Code.PREFLIGHT_FAILED);
            VpnDiagnostics.reason(e);
            throw e;
        }
    }

    static synchronized Socks startSocks(VpnService vpn, Network network, String dns, String config,
                                         BooleanSupplier current) throws Exception {
        // Checked before and after stop, because cancellation may arrive while the previous core
        // shuts down.
        checkCurrent(current);
        stop();
        checkCurrent(current);
        configureProtection(vpn, network, dns);
        int port;
        // Port 0 makes the OS pick a free loopback port; the socket closes at the end of the try
        // so the core can bind that port itself.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        // New credentials on every start, so a previous probe's credentials no longer match.
        Socks socks = new Socks(port, random(), random());
        JSONObject settings = new JSONObject()
                .put("auth", "password")
                .put("accounts", new JSONArray()
                        .put(new JSONObject().put("user", socks.user).put("pass", socks.password)))
                .put("udp", false);
        JSONObject external = new JSONObject(config);
        JSONObject inbound = new JSONObject()
                .put("tag", GansRuntimeProfile.localInboundTag(external, "gans-probe"))
                .put("listen", "127.0.0.1")
                .put("port", port)
                .put("protocol", "socks")
                .put("settings", settings);
        // A full profile gets the inbound through runtimeCopy; otherwise pinEndpoint rewrites the
        // parsed config in place and base wraps a copy of it.
        JSONObject runtime = GansRuntimeProfile.isFull(external)
                ? GansRuntimeProfile.runtimeCopy(external, inbound)
                : base(pinEndpoint(external, network, current));
        // The single-outbound path has no inbounds of its own, so the SOCKS inbound is the only
        // one.
        if (!GansRuntimeProfile.isFull(external))
            runtime.put("inbounds", new JSONArray().put(inbound));
        start(runtime, current);
        return socks;
    }

    /**
     * Same sequence as startSocks, but the inbound is a tun device fed from the caller's
     * descriptor instead of a loopback SOCKS port; returns nothing.
     */
    static synchronized void startTun(VpnService vpn, Network network, String dns, String config,
                                      int tunFd, BooleanSupplier current) throws Exception {
        checkCurrent(current);
        stop();
        checkCurrent(current);
        configureProtection(vpn, network, dns);
        JSONObject external = new JSONObject(config);
        JSONObject tun = new JSONObject()
                .put("name", "gans0")
                .put("mtu", 1500);
        JSONObject inbound = new JSONObject()
                .put("tag", GansRuntimeProfile.localInboundTag(external, "gans-tun"))
                .put("protocol", "tun")
                .put("settings", tun);
        JSONObject runtime = GansRuntimeProfile.isFull(external)
                ? GansRuntimeProfile.runtimeCopy(external, inbound)
                : base(pinEndpoint(external, network, current));
        // The env object is created when absent so the fd key can be added for both full and
        // single-outbound runtimes.
        JSONObject env = runtime.optJSONObject("env");
        if (env == null) {
            env = new JSONObject();
            runtime.put("env", env);
        }
        // The descriptor is passed as a decimal string, e.g. fd 57 becomes "57".
        env.put("xray.tun.fd", Integer.toString(tunFd));
        if (!GansRuntimeProfile.isFull(external))
            runtime.put("inbounds", new JSONArray().put(inbound));
        start(runtime, current);
    }

    /**
     * Attaches geo assets, test-runs the config, checks cancellation, runs it, and then asks the
     * core whether it is running. Both testXray and runXray get the same serialized JSON.
     */
    private static void start(JSONObject runtime, BooleanSupplier current) throws Exception {
        checkCurrent(current);
        GansGeoAssets.attach(runtime);
        invoke("testXray", new JSONObject().put("xrayJson", runtime.toString()));
        checkCurrent(current);
        invoke("runXray", new JSONObject().put("xrayJson", runtime.toString()));
        // Polled directly rather than via checkCurrent, because by now the core may be running and
        // must be stopped before throwing.
        if (current.getAsBoolean()) {
            stop();
            throw new IOException("Запуск подключения отменён");
        }
        // A successful runXray reply alone is not accepted; the state query must report running,
        // otherwise CORE_NOT_RUNNING is emitted.
        if (!invoke("getXrayState", new JSONObject()).optBoolean("running")) {
            VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_NOT_RUNNING);
            throw new IOException("Ядро не подтвердило запуск");
        }
    }

    private static void checkCurrent(BooleanSupplier current) throws IOException {
        if (current.getAsBoolean()) throw new IOException("Проверка подключения отменена");
    }

    /**
     * Rejects a null network or a null or empty DNS string before touching the core. Each call
     * installs a new Protector and re-sets DNS, but registers the dialer controller only the first
     * time.
     */
    private static void configureProtection(VpnService vpn, Network network, String dns) throws Exception {
        if (network == null || dns == null || dns.isEmpty())
            throw new IOException("Физическая сеть недоступна");
        protector = new Protector(vpn, network);
        if (!registered) {
            LibXray.registerDialerController(fd -> {
                // The volatile field is read once into a local, so a concurrent stop cannot null
                // it between the check and the call.
                Protector active = protector;
                return active != null && active.protectFd(fd);
            });
            registered = true;
        }
        // The DNS hook protects its sockets the same way as the dialer, through whichever
        // Protector is current.
        LibXray.setDNS(fd -> {
            Protector active = protector;
            return active != null && active.protectFd(fd);
        }, dns);
    }

    /**
     * Tolerant of every failure, including LinkageError, so it can run when no core was started or
     * the native library is unusable. Once it returns, the callbacks refuse to protect sockets
     * until configureProtection runs again.
     */
    static synchronized void stop() {
        try { invoke("stopXray", new JSONObject()); } catch (Throwable ignored) {}
        try { LibXray.resetDNS(); } catch (Throwable ignored) {}
        protector = null;
    }

    /**
     * Wraps method and payload in an apiVersion 3 envelope, sends it through LibXray.invoke and
     * parses the reply. Unless the reply has success true it throws IOException. A missing data
     * object becomes an empty one, so callers' optString and optBoolean return their defaults.
     * Diagnostics are emitted only for testXray and runXray.
     */
    private static JSONObject invoke(String method, JSONObject payload) throws Exception {
        boolean coreTest = "testXray".equals(method);
        boolean coreRun = "runXray".equals(method);
        if (coreTest) VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_TEST_BEGIN);
        if (coreRun) VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_RUN_BEGIN);
        try {
            String raw = LibXray.invoke(new JSONObject()
                    .put("apiVersion", 3)
                    .put("method", method)
                    .put("payload", payload)
                    .toString());
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("success"))
                throw new IOException("Сетевое ядро отклонило операцию");
            if (coreTest) VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_TEST_OK);
            if (coreRun) VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_RUN_OK);
            JSONObject data = response.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (Exception | LinkageError e) {
            if (coreTest) VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_TEST_FAILED);
            if (coreRun) VpnDiagnostics.emit(VpnDiagnostics.Code.CORE_RUN_FAILED);
            if (coreTest || coreRun) VpnDiagnostics.reason(e);
            throw e;
        }
    }

    /**
     * A full profile is validated and returned as a deep copy made by a string round trip. A
     * single outbound is validated, copied, tagged gans-proxy and wrapped with logging off and one
     * routing rule that sends all TCP and UDP to it; callers add inbounds.
     */
    private static JSONObject base(JSONObject outbound) throws Exception {
        if (GansRuntimeProfile.isFull(outbound)) {
            GansRuntimeProfile.validateFull(outbound);
            return new JSONObject(outbound.toString());
        }
        validateOutbound(outbound);
        JSONObject proxy = new JSONObject(outbound.toString());
        proxy.put("tag", "gans-proxy");
        return new JSONObject()
                .put("log", new JSONObject().put("loglevel", "none"))
                .put("outbounds", new JSONArray().put(proxy))
                .put("routing", new JSONObject()
                        .put("domainStrategy", "AsIs")
                        .put("rules", new JSONArray().put(new JSONObject()
                                .put("type", "field")
                                .put("network", "tcp,udp")
                                .put("outboundTag", "gans-proxy"))));
    }

    // Resolves the server over the physical network and pins its IP; the original host name
    // is kept for TLS server name and transport host headers.
    private static JSONObject pinEndpoint(JSONObject outbound, Network network, BooleanSupplier current)
            throws Exception {
        // Validation runs first, so the getters below cannot hit a missing key or more than one
        // endpoint. The outbound object is mutated in place and also returned.
        validateOutbound(outbound);
        JSONObject settings = outbound.getJSONObject("settings");
        String protocol = outbound.getString("protocol");
        String key = protocol.equals("vless") || protocol.equals("vmess") ? "vnext" : "servers";
        JSONArray endpoints = settings.getJSONArray(key);
        if (endpoints.length() != 1) throw new IOException("Ожидается один адрес подключения");
        JSONObject endpoint = endpoints.getJSONObject(0);
        String host = endpoint.getString("address");
        // 253 is the longest DNS name in text form; %, / and @ are refused before resolving.
        if (host.isEmpty() || host.length() > 253 || host.contains("%")
                || host.contains("/") || host.contains("@"))
            throw new IOException("Некорректный адрес подключения");
        VpnDiagnostics.emit(VpnDiagnostics.Code.ENDPOINT_DNS_BEGIN);
        String address;
        try {
            // Resolution runs on the physical network with a 4500 ms bound and the cancel
            // supplier; the address chosen by PublicAddressGuard.select is stored as text.
            address = PublicAddressGuard
                    .select(BoundedNetworkDns.resolve(network, host, 4500L, current)).getHostAddress();
            VpnDiagnostics.emit(VpnDiagnostics.Code.ENDPOINT_DNS_OK);
        } catch (Exception | LinkageError e) {
            VpnDiagnostics.emit(VpnDiagnostics.Code.ENDPOINT_DNS_FAILED);
            VpnDiagnostics.reason(e);
            throw e;
        }
        if (current.getAsBoolean())
            throw new IOException("Проверка подключения отменена");
        endpoint.put("address", address);
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (stream != null) {
            // Only plain TLS gets a serverName; REALITY settings are left as they are.
            if ("tls".equals(stream.optString("security"))) {
                JSONObject tls = stream.optJSONObject("tlsSettings");
                if (tls == null) {
                    tls = new JSONObject();
                    stream.put("tlsSettings", tls);
                }
                // An empty serverName counts as missing and is replaced by the host name.
                if (tls.optString("serverName", "").isEmpty()) tls.put("serverName", host);
            }
            JSONObject ws = stream.optJSONObject("wsSettings");
            if (ws != null) {
                JSONObject headers = ws.optJSONObject("headers");
                if (headers == null) {
                    headers = new JSONObject();
                    ws.put("headers", headers);
                }
                // Here presence alone counts, so an explicit Host header is kept even when empty.
                if (!headers.has("Host")) headers.put("Host", host);
            }
            for (String streamKey : new String[]{"httpupgradeSettings", "xhttpSettings"}) {
                JSONObject settingsPart = stream.optJSONObject(streamKey);
                if (settingsPart != null && !settingsPart.has("host")) settingsPart.put("host", host);
            }
            JSONObject grpc = stream.optJSONObject("grpcSettings");
            // The gRPC authority is set only when absent.
            if (grpc != null && !grpc.has("authority")) grpc.put("authority", host);
        }
        return outbound;
    }

    /**
     * validateShape runs first; it throws on structural errors, including JSONException for
     * missing fields. The checks after it then limit top-level keys, protocol, sockopt and
     * allowInsecure, and require TLS or REALITY for vless and trojan.
     */
    static void validateOutbound(JSONObject outbound) throws Exception {
        validateShape(outbound);
        Iterator<String> keys = outbound.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if (!name.equals("tag") && !name.equals("protocol") && !name.equals("settings")
                    && !name.equals("streamSettings") && !name.equals("mux"))
                throw new IOException("Профиль содержит недопустимые параметры");
        }
        // Only these four protocols pass; any other, such as socks, is refused here.
        String protocol = outbound.optString("protocol", "");
        if (!protocol.equals("vless") && !protocol.equals("vmess")
                && !protocol.equals("trojan") && !protocol.equals("shadowsocks"))
            throw new IOException("Протокол профиля не поддерживается");
        if (outbound.optJSONObject("settings") == null)
            throw new IOException("Нет параметров подключения");
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (stream != null) {
            if (stream.has("sockopt"))
                throw new IOException("Произвольные настройки сокетов запрещены");
            JSONObject tls = stream.optJSONObject("tlsSettings");
            if (tls != null && tls.optBoolean("allowInsecure"))
                throw new IOException("Небезопасная проверка сертификата запрещена");
        }
        if (protocol.equals("vless") || protocol.equals("trojan")) {
            String security = stream == null ? "" : stream.optString("security", "");
            if (!security.equals("tls") && !security.equals("reality"))
                throw new IOException("Подключение требует шифрования TLS или REALITY");
        }
    }

    /**
     * Throws IOException for a null object or for any key outside the allowed list; an empty
     * object passes.
     */
    private static void only(JSONObject object, String... allowed) throws Exception {
        if (object == null) throw new IOException("Отсутствуют обязательные настройки");
        Set<String> names = new HashSet<>(Arrays.asList(allowed));
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
            if (!names.contains(keys.next()))
                throw new IOException("Недопустимые параметры подключения");
    }

    /**
     * Requires the array under key to exist with exactly one element; a missing key or a non-array
     * throws JSONException.
     */
    private static JSONObject single(JSONObject parent, String key) throws Exception {
        JSONArray values = parent.getJSONArray(key);
        if (values.length() != 1) throw new IOException("Ожидается одно подключение");
        return values.getJSONObject(0);
    }

    /**
     * Allowlist check of the outbound at every nesting level: top-level keys, endpoint, user or
     * password, mux, stream, and each transport and security block. Any unlisted key anywhere
     * fails.
     */
    private static void validateShape(JSONObject outbound) throws Exception {
        only(outbound, "tag", "protocol", "settings", "streamSettings", "mux");
        String protocol = outbound.getString("protocol");
        JSONObject settings = outbound.getJSONObject("settings");
        String endpointsKey = protocol.equals("vless") || protocol.equals("vmess") ? "vnext" : "servers";
        // vless and vmess keep endpoints under vnext; the other protocols use servers.
        only(settings, endpointsKey);
        JSONObject endpoint = single(settings, endpointsKey);
        int port = endpoint.getInt("port");
        if (port < 1 || port > 65535) throw new IOException("Некорректный порт");
        String address = endpoint.getString("address");
        // Refuses control characters, /, @ and % anywhere in the address.
        if (address.isEmpty() || address.length() > 253
                || address.matches(".*[\\p{Cntrl}/@%].*"))
            throw new IOException("Некорректный адрес");
        if (endpointsKey.equals("vnext")) {
            only(endpoint, "address", "port", "users");
            JSONObject user = single(endpoint, "users");
            if (protocol.equals("vless")) {
                only(user, "id", "encryption", "flow", "level");
                // A missing encryption defaults to "none" and passes.
                if (!"none".equals(user.optString("encryption", "none")))
                    throw new IOException("Неподдерживаемое шифрование");
                String flow = user.optString("flow", "");
                if (!flow.isEmpty() && !flow.equals("xtls-rprx-vision"))
                    throw new IOException("Неподдерживаемый поток");
            } else {
                only(user, "id", "alterId", "security", "level");
                List<String> secure = Arrays.asList("auto", "aes-128-gcm", "chacha20-poly1305");
                // alterId must be absent or 0, and security must be one of three values,
                // defaulting to auto when absent.
                if (user.optInt("alterId") != 0
                        || !secure.contains(user.optString("security", "auto")))
                    throw new IOException("Небезопасный профиль VMess");
            }
            // The id must have the 8-4-4-4-12 hex layout, and level must be absent or 0.
            if (!user.getString("id").matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
                    || user.optInt("level") != 0)
                throw new IOException("Некорректная идентичность");
        } else {
            only(endpoint, "address", "port", "password", "method", "level");
            String password = endpoint.getString("password");
            // Password must be 1 to 512 characters with no control characters.
            if (password.isEmpty() || password.length() > 512
                    || password.matches(".*[\\p{Cntrl}].*")
                    || endpoint.optInt("level") != 0)
                throw new IOException("Некорректная идентичность");
            // A missing method reads as "" and fails this list.
            if (protocol.equals("shadowsocks")
                    && !Arrays.asList("aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305")
                    .contains(endpoint.optString("method")))
                throw new IOException("Небезопасное шифрование Shadowsocks");
            if (protocol.equals("trojan") && endpoint.has("method"))
                throw new IOException("Некорректный профиль Trojan");
        }
        // mux is allowed only as {"enabled": false}; the string "false" fails because
        // Boolean.FALSE.equals needs a real Boolean.
        if (outbound.has("mux")) {
            JSONObject mux = outbound.getJSONObject("mux");
            only(mux, "enabled");
            if (!Boolean.FALSE.equals(mux.opt("enabled")))
                throw new IOException("Произвольный multiplex запрещён");
        }
        // getJSONObject throws when streamSettings is absent, so every outbound that passes
        // validation has one.
        JSONObject stream = outbound.getJSONObject("streamSettings");
        only(stream, "network", "security", "tlsSettings", "realitySettings",
                "wsSettings", "grpcSettings", "tcpSettings");
        // network defaults to tcp when absent.
        String network = stream.optString("network", "tcp");
        String security = stream.optString("security", "");
        if (!Arrays.asList("tcp", "ws", "grpc").contains(network))
            throw new IOException("Транспорт не поддерживается");
        // Example: shadowsocks with security none passes here, while vless with none fails.
        if (!security.equals("tls") && !security.equals("reality")
                && !(protocol.equals("shadowsocks") && security.equals("none")))
            throw new IOException("Защита транспорта не подтверждена");
        // REALITY is accepted only for vless over tcp or grpc.
        if (security.equals("reality") && (!protocol.equals("vless")
                || !(network.equals("tcp") || network.equals("grpc"))))
            throw new IOException("Неподдерживаемый REALITY");
        if (stream.has("tlsSettings")) {
            JSONObject tls = stream.getJSONObject("tlsSettings");
            only(tls, "serverName", "fingerprint", "alpn", "allowInsecure",
                    "enableSessionResumption", "cipherSuites");
            // Must be a JSON boolean; the string "true" fails.
            if (tls.has("enableSessionResumption") && !(tls.opt("enableSessionResumption") instanceof Boolean))
                throw new IOException("Некорректная настройка TLS");
            if (tls.has("cipherSuites")) {
                String rawSuites = tls.getString("cipherSuites");
                if (rawSuites.length() > 1024)
                    throw new IOException("Некорректные шифры TLS");
                // split with limit -1 keeps empty pieces, so "X:" or "X::Y" fail on the empty
                // suite.
                for (String suite : rawSuites.split(":", -1))
                    if (!suite.matches("TLS_ECDHE_(RSA|ECDSA)_WITH_(AES_128_GCM_SHA256|AES_256_GCM_SHA384|CHACHA20_POLY1305_SHA256)"))
                        throw new IOException("Неподдерживаемые шифры TLS");
            }
            // A tlsSettings block requires security tls, so it cannot sit beside reality;
            // allowInsecure, if present, must be Boolean false.
            if (!security.equals("tls") || (tls.has("allowInsecure") && !Boolean.FALSE.equals(tls.opt("allowInsecure"))))
                throw new IOException("Проверка TLS обязательна");
            if (tls.has("alpn")) {
                JSONArray alpn = tls.getJSONArray("alpn");
                // One or two entries, each h2 or http/1.1; repeats such as ["h2","h2"] pass.
                if (alpn.length() < 1 || alpn.length() > 2)
                    throw new IOException("Некорректный ALPN");
                for (int index = 0; index < alpn.length(); index++)
                    if (!Arrays.asList("h2", "http/1.1").contains(alpn.getString(index)))
                        throw new IOException("Некорректный ALPN");
            }
        }
        if (stream.has("realitySettings")) {
            JSONObject reality = stream.getJSONObject("realitySettings");
            only(reality, "serverName", "fingerprint", "publicKey", "shortId", "spiderX", "show");
            // realitySettings require security reality, and show, if present, must be Boolean
            // false.
            if (!security.equals("reality") || (reality.has("show") && !Boolean.FALSE.equals(reality.opt("show"))))
                throw new IOException("Недопустимые настройки REALITY");
        }
        if (stream.has("wsSettings")) {
            JSONObject ws = stream.getJSONObject("wsSettings");
            only(ws, "path", "headers");
            // A missing path defaults to "/" and passes; any given path must start with "/".
            if (!network.equals("ws") || !ws.optString("path", "/").startsWith("/"))
                throw new IOException("Недопустимый WebSocket");
            // Only a Host header is allowed.
            if (ws.has("headers")) only(ws.getJSONObject("headers"), "Host");
        }
        if (stream.has("grpcSettings")) {
            only(stream.getJSONObject("grpcSettings"), "serviceName", "multiMode", "authority");
            if (!network.equals("grpc")) throw new IOException("Недопустимый gRPC");
        }
        if (stream.has("tcpSettings")) {
            JSONObject tcp = stream.getJSONObject("tcpSettings");
            only(tcp, "header");
            if (!network.equals("tcp")) throw new IOException("Недопустимый TCP");
            if (tcp.has("header")) {
                JSONObject header = tcp.getJSONObject("header");
                only(header, "type");
                // A header object without type reads as "" and fails; only "none" passes.
                if (!"none".equals(header.optString("type")))
                    throw new IOException("Недопустимый заголовок");
            }
        }
    }

    /**
     * 24 bytes from SecureRandom become 48 lowercase hex characters; b & 0xff stops sign
     * extension, so byte -1 prints as "ff" and not "ffffffff".
     */
    private static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Dialer callback target: excludes each core socket from the VPN with VpnService.protect and
     * binds it to the physical network.
     */
    private static final class Protector implements DialerController {
        final VpnService service;
        final Network network;
        Protector(VpnService service, Network network) {
            this.service = service;
            this.network = network;
        }
        @Override public boolean protectFd(long rawFd) {
            // Values outside the int range cannot be cast without changing the descriptor number,
            // so they are refused.
            if (rawFd < 0 || rawFd > Integer.MAX_VALUE) {
                VpnDiagnostics.emit(VpnDiagnostics.Code.SOCKET_PROTECT_FAILED);
                return false;
            }
            // fromFd holds a duplicate of the descriptor, so closing it here leaves the core's own
            // socket open.
            try (ParcelFileDescriptor socket = ParcelFileDescriptor.fromFd((int) rawFd)) {
                if (!service.protect((int) rawFd)) {
                    VpnDiagnostics.emit(VpnDiagnostics.Code.SOCKET_PROTECT_FAILED);
                    return false;
                }
                // Binding errors, like any other exception in this block, are reported as
                // SOCKET_BIND_FAILED and make the callback return false.
                network.bindSocket(socket.getFileDescriptor());
                VpnDiagnostics.emit(VpnDiagnostics.Code.SOCKET_PROTECT_OK);
                return true;
            } catch (Exception e) {
                VpnDiagnostics.emit(VpnDiagnostics.Code.SOCKET_BIND_FAILED);
                VpnDiagnostics.reason(e);
                return false;
            }
        }
    }
}
