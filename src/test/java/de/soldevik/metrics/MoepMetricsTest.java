package de.soldevik.metrics;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MoepMetricsTest {

    /** One request as the test server saw it. */
    static class Request {
        String method;
        String uri;
        String userAgent;
        Map<String, String> fields = new LinkedHashMap<>();
    }

    static HttpServer server;
    static final List<Request> requests = new ArrayList<>();
    static volatile String answer = "";

    /** The plugin a host would hand in: records what the library does and runs tasks at once. */
    static class TestPlugin implements MoepMetrics.Plugin {
        final File file;
        final List<String> log = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        final Set<String> permissions = new HashSet<>();

        TestPlugin(File file) {
            this.file = file;
        }

        public String getName() { return "Moep Plugin"; }
        public String getVersion() { return "1.0"; }
        public String getServerVersion() { return "TestServer 1"; }
        public int runAsyncTask(Runnable runnable) { runnable.run(); return 1; }
        public int runTaskLater(Runnable runnable, int delay) {
            messages.add("delay " + delay);
            runnable.run();
            return 2;
        }
        public void log(Level level, String message) { log.add(level + " " + message); }
        public boolean sendMessage(UUID playerId, String message) { return messages.add(playerId + " " + message); }
        public boolean hasPermission(UUID playerId, String permission) { return permissions.contains(playerId + " " + permission); }
        public File getFile() { return file; }
    }

    @TempDir
    Path plugins;
    TestPlugin plugin;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            String body = read(exchange.getRequestBody());
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    request.fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            synchronized (requests) {
                requests.add(request);
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @BeforeEach
    void setUp() throws IOException {
        requests.clear();
        answer = "";
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Distribution-Type", "TestMarket");
        File jar = plugins.resolve("MoepPlugin.jar").toFile();
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        plugin = new TestPlugin(jar);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    void writeConfig(String folder, String line) throws IOException {
        Path dir = Files.createDirectories(plugins.resolve(folder));
        Files.write(dir.resolve("config.yml"), Arrays.asList("# metrics", line));
    }

    @Test
    void platformComesFromTheJarManifest() {
        new MoepMetrics(plugin).postUpdate();

        Request request = requests.get(0);
        assertEquals("TestMarket", request.fields.get("platform"));
        assertTrue(request.userAgent.startsWith("Moep Plugin/1.0 MoepMetrics/1.2.3 TestMarket "), request.userAgent);
        assertFalse(plugin.log.contains("INFO Metrics are disabled."));
    }

    @ParameterizedTest
    @CsvSource({"MoepMetrics, opt-out: true", "bStats, enabled: false", "PluginMetrics, opt-out: true"})
    void eachOptOutFileDisablesMetrics(String folder, String line) throws IOException {
        writeConfig(folder, line);

        assertFalse(new MoepMetrics(plugin).areMetricsEnabled());
        assertEquals(Arrays.asList("INFO Metrics are disabled."), plugin.log);
    }

    @Test
    void ownConfigWinsOverBStats() throws IOException {
        writeConfig("MoepMetrics", "opt-out: false");
        writeConfig("bStats", "enabled: false");

        assertTrue(new MoepMetrics(plugin).areMetricsEnabled());
        assertTrue(plugin.log.isEmpty());
    }

    @Test
    void postUpdateSendsUsageAndSpecials() {
        new MoepMetrics(plugin).postUpdate("storage", "mysql", "players", "12");

        assertEquals(1, requests.size());
        Request request = requests.get(0);
        assertEquals("POST", request.method);
        assertTrue(request.uri.endsWith("/addentry?plugin=Moep+Plugin&version=1.0"), request.uri);
        assertEquals(Arrays.asList("platform", "id", "version", "pass", "hash", "machine", "updatenotifications",
                        "serverversion", "javatitle", "javaversion", "javavendor", "storage", "players"),
                new ArrayList<>(request.fields.keySet()));
        assertEquals("1.0", request.fields.get("version"));
        assertEquals("true", request.fields.get("updatenotifications"));
        assertEquals("TestServer 1", request.fields.get("serverversion"));
        assertEquals("mysql", request.fields.get("storage"));
        assertEquals("12", request.fields.get("players"));
    }

    @Test
    void withoutMetricsOnlyTheUpdateCheckIsSent() {
        new MoepMetrics(plugin, true, true).postUpdate("storage", "mysql");
        assertEquals(1, requests.size());
        assertEquals("GET", requests.get(0).method);
        assertTrue(requests.get(0).fields.isEmpty());

        requests.clear();
        new MoepMetrics(plugin, true, false).postUpdate("storage", "mysql");
        assertTrue(requests.isEmpty());
    }

    @Test
    void updateNewsIsLoggedAtItsLevel() {
        answer = "json:{\"message\":\"Version 2.0 is out\\nDownload it now\",\"level\":\"WARNING\"}";

        new MoepMetrics(plugin).postUpdate();

        assertEquals(Arrays.asList("WARNING Version 2.0 is out", "WARNING Download it now"), plugin.log);
    }

    @ParameterizedTest
    @CsvSource({"false, 0", "true, 1"})
    void withoutNotificationsOnlyForcedNewsIsLogged(boolean forcesend, int lines) {
        answer = "json:{\"message\":\"Important\",\"forcesend\":" + forcesend + "}";

        new MoepMetrics(plugin, false).postUpdate();

        assertEquals(lines, plugin.log.stream().filter("INFO Important"::equals).count());
    }

    @Test
    void badAnswersAreLoggedAsErrors() throws IOException {
        answer = "json:{\"message\":";
        new MoepMetrics(plugin).postUpdate();
        assertEquals(1, plugin.log.size());
        assertTrue(plugin.log.get(0).startsWith("SEVERE Error while parsing response json. "), plugin.log.get(0));

        plugin.log.clear();
        answer = "Version 2.0 is out";
        new MoepMetrics(plugin).postUpdate();
        assertTrue(plugin.log.isEmpty());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            new MoepMetrics(plugin).postUpdate();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        assertEquals("SEVERE Error while searching for update/posting Metrics update.", plugin.log.get(0));
        assertEquals(2, plugin.log.size());
        assertTrue(plugin.log.get(1).startsWith("SEVERE Connection refused"), plugin.log.get(1));
    }

    @Test
    void loginNoticeReachesPermittedPlayersOnly() {
        UUID admin = UUID.randomUUID();
        UUID guest = UUID.randomUUID();
        plugin.permissions.add(admin + " moep plugin.updatenotification");
        answer = "json:{\"message\":\"Version 2.0 is out\\nDownload it now\",\"loginnotice\":true}";
        MoepMetrics metrics = new MoepMetrics(plugin);
        metrics.postUpdate();

        metrics.onPlayerJoin(guest);
        metrics.onPlayerJoin(admin);

        assertEquals(Arrays.asList("delay 5", admin + " &cVersion 2.0 is out", admin + " &cDownload it now"), plugin.messages);
    }

    @Test
    void switchesApplyToTheNextPost() {
        MoepMetrics metrics = new MoepMetrics(plugin);

        metrics.setMetricsEnabled(false);
        metrics.postUpdate();
        metrics.setUpdateNotificationsEnabled(false);
        metrics.postUpdate();
        metrics.setMetricsEnabled(true);
        metrics.postUpdate();

        assertEquals(2, requests.size());
        assertEquals("GET", requests.get(0).method);
        assertEquals("POST", requests.get(1).method);
        assertEquals("false", requests.get(1).fields.get("updatenotifications"));
    }
}
