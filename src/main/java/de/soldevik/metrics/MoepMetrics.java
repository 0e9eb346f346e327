package de.soldevik.metrics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * If you are leaking/cracking this plugin then please leave the Metrics and nonce intact and
 * only change your user id.
 * The metrics cannot disable the plugin or identify you as the leaker and are only used to
 * track usage/settings and for update notifications.
 * <p>
 * BIG THANKS to those who already switched to keeping the metrics intact!
 * Feel free to replace the user id with your name, maybe I get around creating a statistic page
 * and then I make a ranking for you guys separately. ;D
 * (And maybe we can compare leak vs paid?)
 * <p>
 * In the end I care more about people using my work than money but getting something back
 * for your work also feels nice.
 * So if people want to support me they have a good way of doing so with the premium purchase,
 * otherwise they can just download the leak.
 * And as long as no malicious code gets included into leaks I wont bother doing any serious
 * protection =D
 * <p>
 * If you want to tell me something, feel free to replace the string below ;)
 */
public class MoepMetrics {

    /**
     * The plugin interface
     */
    public interface Plugin {

        /**
         * Get the name of the plugin
         *
         * @return the name of the plugin
         */
        String getName();

        /**
         * Get the version of the plugin
         *
         * @return the version of the plugin
         */
        String getVersion();

        /**
         * Get the version of the server
         *
         * @return the version of the server
         */
        String getServerVersion();

        /**
         * Runs the given runnable asynchronously
         *
         * @param runnable the runnable
         */
        int runAsyncTask(Runnable runnable);

        /**
         * Runs the runnable sync after the given delay
         *
         * @param runnable the runnable
         * @param delay    the delay in ticks
         */
        int runTaskLater(Runnable runnable, int delay);

        /**
         * Logs a message on the given level to the console
         *
         * @param level   the {@link Level} to log on
         * @param message the message to log
         */
        void log(Level level, String message);

        /**
         * Sends a message to a player
         *
         * @param playerId    the uuid of the player
         * @param message the message to send
         * @return {@link true} if the player got messaged
         */
        boolean sendMessage(UUID playerId, String message);

        /**
         * Checks if a player has a permission
         *
         * @param playerId   the uuid of the player
         * @param permission the permission
         * @return {@link true} if the player has the permission
         */
        boolean hasPermission(UUID playerId, String permission);

        /**
         * Gets the plugins file
         *
         * @return the plugin file
         */
        File getFile();
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Plugin plugin;
    private boolean metricsOptOut = false;
    private boolean metricsAreDisabled = false;
    private boolean updateNotifications = true;
    private String platform = "Unknown";

    private String downloaderId = "%%__USER__%%";
    private String nonce = "%%__NONCE__%%";
    private String machine = "0";

    private String toTheLeakers1 = "If you are leaking/cracking this plugin then please leave the Metrics and nonce intact and only change your user id.";
    private String toTheLeakers2 = "The metrics cannot disable the plugin or identify you as the leaker and are only used to track usage/settings and for update notifications.";
    private String thanksToTheLeakers1 = "BIG THANKS to those who already switched to keeping the metrics intact!";
    private String thanksToTheLeakers2 = "Feel free to replace the user id with your name, maybe I get around creating a statistic page and then I make a ranking for you guys separately. ;D (And maybe we can compare leak vs paid?)";
    private String thanksToTheLeakers3 = "In the end I care more about people using my work than money but getting something back for your work also feels nice.";
    private String thanksToTheLeakers4 = "So if people want to support me they have a good way of doing so with the premium purchase, otherwise they can just download the leak.";
    private String thanksToTheLeakers5 = "And as long as no malicious code gets included into leaks I wont bother doing any serious protection =D";
    private String leakerResponse = "If you want to tell me something, feel free to replace this string ;)";

    // Where to send data
    private String url = "http://metrics.example/addentry?plugin=%plugin%&version=%version%";

    private final String userAgent;

    /**
     * An empty array means there is no login notice to show. It is replaced as a whole and never
     * modified in place.
     */
    private volatile String[] responseMsg = {};

    /**
     * Constructs a new MoepMetrics instance.
     */
    public MoepMetrics(Plugin plugin) {
        // By default, metrics and update notifications are both enabled.
        this(plugin, true);
    }

    /**
     * Constructs a new MoepMetrics instance.
     *
     * @param updateNotifications Whether update notifications should be sent
     */
    public MoepMetrics(Plugin plugin, boolean updateNotifications) {
        this(plugin, false, updateNotifications);
    }

    /**
     * Constructs a new MoepMetrics instance.
     *
     * @param disableMetrics      If the metrics should be disabled
     * @param updateNotifications Whether update notifications should be sent
     */
    public MoepMetrics(Plugin plugin, boolean disableMetrics, boolean updateNotifications) {
        this.plugin = plugin;

        //get platform from the jar manifest
        try (JarFile jarFile = new JarFile(plugin.getFile())) {
            // A jar without a Distribution-Type attribute keeps "Unknown". An unreadable jar is
            // ignored.
            String distributionType = jarFile.getManifest().getMainAttributes().getValue("Distribution-Type");
            if (distributionType != null)
                this.platform = distributionType;
        } catch (IOException ignored) {
        }

        this.metricsAreDisabled = disableMetrics;
        this.updateNotifications = updateNotifications;

        //get machine id
        try {
            // This hashes the hardware address of the first network interface. Any failure,
            // including an interface without an address, leaves machine at "0".
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(NetworkInterface.getNetworkInterfaces().nextElement().getHardwareAddress());
            this.machine = MoepMetrics.toHexString(md.digest()).toLowerCase();
        } catch (Exception ignored) {
        }

        try {
            // URLEncoder turns spaces into "+". The fallback only replaces spaces with "%20" and
            // leaves other characters unencoded.
            this.url = url.replace("%plugin%", URLEncoder.encode(plugin.getName(), "UTF-8"))
                    .replace("%version%", URLEncoder.encode(plugin.getVersion(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.url = url.replace("%plugin%", plugin.getName().replace(" ", "%20"))
                    .replace("%version%", plugin.getVersion().replace(" ", "%20"));
        }


        // This must follow the platform and machine lookups above, because the user agent captures
        // their values once and never changes afterwards.
        userAgent = plugin.getName() + "/" + plugin.getVersion()
                + " MoepMetrics/1.2.3"
                + " " + platform + " " + downloaderId + " " + nonce + " " + machine;

        // Load the opt-out configs
        try {
            File pluginsFolder = plugin.getFile().getParentFile();
            if (pluginsFolder.isDirectory()) {
                boolean configExists = false;
                File moepMetricsFolder = new File(pluginsFolder, "MoepMetrics");
                if (moepMetricsFolder.isDirectory()) {
                    File configFile = new File(moepMetricsFolder, "config.yml");
                    if (configFile.exists()) {
                        configExists = true;
                        try (Stream<String> stream = Files.lines(configFile.toPath())) {
                            // A MoepMetrics config.yml, once present, decides alone, even when it
                            // does not opt out, and the bStats and PluginMetrics files are then
                            // never read. Keys are matched only at the start of a line, so
                            // indented keys are ignored.
                            metricsOptOut = stream.anyMatch(line -> line.startsWith("opt-out") && line.contains("true"));
                        }
                    }
                }
                if (!configExists) {
                    if (!metricsOptOut) {
                        File configFolder = new File(pluginsFolder, "bStats");
                        if (configFolder.isDirectory()) {
                            File configFile = new File(configFolder, "config.yml");
                            if (configFile.exists()) {
                                try (Stream<String> stream = Files.lines(configFile.toPath())) {
                                    metricsOptOut = stream.anyMatch(line -> line.startsWith("enabled:") && line.contains("false"));
                                }
                            }
                        }
                    }

                    // This is reached only while no earlier file has opted out, so an opt-out
                    // found in the bStats file is never reset by this one.
                    if (!metricsOptOut) {
                        File configFolder = new File(pluginsFolder, "PluginMetrics");
                        if (configFolder.isDirectory()) {
                            File configFile = new File(configFolder, "config.yml");
                            if (configFile.exists()) {
                                try (Stream<String> stream = Files.lines(configFile.toPath())) {
                                    metricsOptOut = stream.anyMatch(line -> line.startsWith("opt-out:") && line.contains("true"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read error only logs a warning. Any opt-out already found before the error is
            // kept.
            plugin.log(Level.WARNING, "Error while trying to parse metrics config files");
        }

        if (!areMetricsEnabled())
            plugin.log(Level.INFO, "Metrics are disabled.");
    }

    /**
     * Make a call to the Metrics webserver to let people know you are still getting
     * downloads ;-)
     */
    public void postUpdate(String... specials) {
        Map<String, String> args = new LinkedHashMap<>();
        // Arguments are read as key/value pairs, so a trailing key without a value is dropped. A
        // repeated key keeps its last value.
        for (int i = 0; i + 1 < specials.length; i += 2) {
            args.put(specials[i], specials[i + 1]);
        }
        postUpdate(args);
    }

    /**
     * Make a call to the Metrics webserver to let people know you are still getting
     * downloads ;-)
     */
    public void postUpdate(Map<String, String> specials) {
        // Nothing to do if both metrics and update notifications are disabled
        if (!areMetricsEnabled() && !areUpdateNotificationsEnabled())
            return;

        // When metrics are off but update notifications are on, this map stays empty, and
        // request() then sends a plain GET with no body.
        Map<String, String> args = new LinkedHashMap<>();
        if (areMetricsEnabled()) {
            args.put("platform", platform);
            args.put("id", downloaderId);
            args.put("version", plugin.getVersion());
            args.put("pass", "%%__NONCE__%%");
            args.put("hash", getHash());
            args.put("machine", machine);
            args.put("updatenotifications", String.valueOf(areUpdateNotificationsEnabled()));

            args.put("serverversion", plugin.getServerVersion());

            Properties prop = System.getProperties();
            String javaTitle = Runtime.class.getPackage().getSpecificationTitle();
            if (javaTitle == null)
                javaTitle = prop.getProperty("java.title");
            String javaVersion = Runtime.class.getPackage().getSpecificationVersion();
            if (javaVersion == null)
                javaVersion = prop.getProperty("java.version");
            String javaVendor = Runtime.class.getPackage().getSpecificationVendor();
            if (javaVendor == null)
                javaVendor = prop.getProperty("java.vendor");
            args.put("javatitle", javaTitle);
            args.put("javaversion", javaVersion);
            args.put("javavendor", javaVendor);

            if (specials != null) {
                // The specials are added after the built-in fields, so a special with the same
                // key, such as "version", replaces the built-in value.
                args.putAll(specials);
            }
        }

        // The HTTP call and response handling run on the plugin's async task, so the caller never
        // waits on the network.
        plugin.runAsyncTask(() -> {
            try {
                String response = request(url, args);
                // Only responses starting with "json:", in any case, are handled. Any other body
                // is ignored.
                if (response.toLowerCase().startsWith("json:")) {
                    JsonObject responseJson = new JsonParser().parse(response.substring("json:".length())).getAsJsonObject();
                    Level level = Level.INFO;
                    boolean send = false;
                    try {
                        // "forcesend" lets the server have its message logged even when update
                        // notifications are off. A non-boolean value leaves send false.
                        send = areUpdateNotificationsEnabled() || responseJson.has("forcesend") && responseJson.get("forcesend").getAsBoolean();
                    } catch (JsonParseException | ClassCastException ignored) {
                    }

                    if (send && responseJson.has("message")) {
                        if (responseJson.has("level")) {
                            try {
                                // Level.parse accepts level names such as "WARNING" or numeric
                                // values. An unknown value keeps INFO.
                                level = Level.parse(responseJson.get("level").getAsString());
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                        String[] msg = responseJson.get("message").getAsString().split("\\r?\\n");
                        for (String line : msg) {
                            plugin.log(level, line);
                        }
                        if (responseJson.has("loginnotice")) {
                            try {
                                if (responseJson.get("loginnotice").getAsBoolean()) {
                                    // This is written from the async thread and read on player
                                    // join, which is why responseMsg is volatile. Earlier messages
                                    // stay until a new login notice replaces them.
                                    responseMsg = msg;
                                }
                            } catch (JsonParseException | ClassCastException ignored) {
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // The wording follows which features were active, since the same request serves
                // both purposes.
                plugin.log(Level.SEVERE, !areMetricsEnabled() ? "Error while searching for update." : (areUpdateNotificationsEnabled() ? "Error while searching for update/posting Metrics update." : "Error while posting Metrics update."));
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                // HttpURLConnection error messages often end in " for URL: <url>". Everything from
                // that marker on is cut, so the logged error omits the URL and query.
                plugin.log(Level.SEVERE, error.substring(0, error.contains(" for URL: ") ? error.indexOf(" for URL: ") : error.length()));
            } catch (JsonParseException | ClassCastException | IllegalStateException e) {
                plugin.log(Level.SEVERE, "Error while parsing response json. " + e.getMessage());
            }
        });
    }

    private String request(String urlString, Map<String, String> args) throws IOException {
        String msg = "";
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        try {
            con.setRequestProperty("User-Agent", userAgent);

            // A request with no arguments is a GET. Anything else is a form-encoded POST.
            if (args == null || args.size() == 0) {
                con.setRequestMethod("GET");
            } else {
                con.setDoOutput(true);
                con.setRequestMethod("POST");

                String data = args.entrySet().stream().map(entry -> {
                    try {
                        return URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "="
                                + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        if (Boolean.getBoolean("MoepMetrics.debug")) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.joining("&"));
                byte[] out = data.getBytes(UTF8);

                // The fixed length is the byte count of the UTF-8 body. It must be set before
                // connect() and must match exactly what is written.
                con.setFixedLengthStreamingMode(out.length);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try {
                    con.connect();
                    OutputStream os = con.getOutputStream();
                    os.write(out);
                } catch (IOException e) {
                    if (Boolean.getBoolean("MoepMetrics.debug")) {
                        e.printStackTrace();
                        plugin.log(Level.SEVERE, "Response: " + con.getResponseCode() + " " + con.getResponseMessage());
                    }
                    throw e;
                }
            }

            try {
                msg = getInputString(con);
            } catch (IOException e) {
                if (Boolean.getBoolean("MoepMetrics.debug")) {
                    e.printStackTrace();
                    plugin.log(Level.SEVERE, "Response: " + con.getResponseCode() + " " + con.getResponseMessage());
                }
                throw e;
            }
        } finally {
            // This always runs, so the connection is released on both success and failure.
            con.disconnect();
        }
        return msg;
    }

    private String getInputString(HttpURLConnection con) throws IOException {
        StringBuilder msg = new StringBuilder();
        // The response is decoded with the platform default charset, not UTF-8.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        while ((line = in.readLine()) != null) {
            // Lines are joined with "\n" and have no trailing newline, so "a\r\nb\n" becomes
            // "a\nb".
            if (msg.length() != 0) msg.append("\n");
            msg.append(line);
        }
        in.close();

        return msg.toString();
    }

    private String getHash() {
        try {
            // The code-source path is URL-encoded, so a space arrives as "%20" and is decoded here
            // before use.
            String path = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            // This strips the leading slash before a Windows drive letter, so "/C:/plugins/x.jar"
            // becomes "C:/plugins/x.jar". Other paths are unchanged.
            md.update(Files.readAllBytes(Paths.get(path.replaceFirst("^/(.:/)", "$1"))));
            return toHexString(md.digest()).toLowerCase();
        } catch (Exception e) {
            // On any failure, the exception message is sent in place of the hash.
            return e.getMessage();
        }
    }

    /**
     * The HEX characters for the hex method
     */
    final static String HEXES = "0123456789ABCDEF";

    /**
     * A method that converts an byte array into a hex String.
     *
     * @param raw The raw byte array to be converted.
     * @return The HEX representation.
     */
    private static String toHexString(byte[] raw) {
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (byte b : raw) {
            // Masking keeps the sign of negative bytes from reaching the index. For example, byte
            // -89 (0xA7) gives HEXES[10] and HEXES[7], which is "A7". Callers lowercase the
            // result.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }

        return hex.toString();
    }

    /**
     * Tells a player about News ;)
     */
    public void onPlayerJoin(UUID playerId) {
        if (areUpdateNotificationsEnabled()) {
            if (getResponseMsg() != null) {
                if (getResponseMsg().length > 0) {
                    // The permission is the lowercased plugin name plus ".updatenotification", so
                    // a plugin named "MyPlugin" checks "myplugin.updatenotification".
                    if (plugin.hasPermission(playerId, plugin.getName().toLowerCase() + ".updatenotification")) {
                        // The message is sent 5 ticks after join. The lines are read again when
                        // the task runs, so a response that arrives in between is the one shown.
                        plugin.runTaskLater(() -> {
                            for (String line : getResponseMsg()) {
                                plugin.sendMessage(playerId, "&c" + line);
                            }
                        }, 5);
                    }
                }
            }
        }
    }

    /**
     * Returns the latest news response message
     *
     * @return latest news response message
     */
    public String[] getResponseMsg() {
        return responseMsg;
    }

    /**
     * Checks if metrics are enabled.
     *
     * @return {@link true} if metrics are enabled, otherwise {@link false}
     */
    public boolean areMetricsEnabled() {
        // An opt-out read from a config file cannot be overridden by setMetricsEnabled(true).
        return !metricsAreDisabled && !metricsOptOut;
    }

    /**
     * Sets if metrics should be enabled or disabled.
     *
     * @param metricsEnabled {@link true} if metrics should be enabled and {@link false} if they should be disabled
     */
    public void setMetricsEnabled(boolean metricsEnabled) {
        // This changes only the programmatic switch. A log line is written only when disabling.
        metricsAreDisabled = !metricsEnabled;
        if (metricsAreDisabled)
            plugin.log(Level.INFO, "Metrics are disabled!");
    }

    /**
     * Checks if the update notifications are enabled.
     *
     * @return {@link true} if update notifications are enabled, otherwise {@link false}
     */
    public boolean areUpdateNotificationsEnabled() {
        return updateNotifications;
    }

    /**
     * Sets if update notifications should be enabled or disabled.
     *
     * @param updateNotifications {@link true} if notifications should be enabled and {@link false} if they should be disabled
     */
    public void setUpdateNotificationsEnabled(boolean updateNotifications) {
        this.updateNotifications = updateNotifications;
        plugin.log(Level.INFO, "Update notifications are " + (updateNotifications ? "enabled!" : "disabled!"));
    }
}
