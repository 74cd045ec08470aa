package com.renrinix.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the firmware update server (https://download.example/Drones/...). It answers from a
 * JSON data file, read at each request: {"firmwares": {"<product id, 4 hex digits>": "<latest
 * version>", ...}, "blacklist": {"<product id>": ["<version>", ...], ...}}. The file is
 * -Dupdateserver.data, by default stubs/data/update_server.json.
 * <ul>
 * <li>GET /Drones/&lt;pid&gt;/update.php?product=&lt;pid&gt;&amp;version=&lt;v&gt;...: "5|&lt;latest&gt;"
 * when the latest firmware is newer than v, "0|up to date" when it is not, "1|unknown product"
 * for a product the file does not list;</li>
 * <li>GET /Drones/firmware_blacklist.php...: "0|" and the blacklist object;</li>
 * <li>GET /ephemeris/&lt;name&gt;: the GPS ephemeris file of that name in the folder "ephemeris" beside
 * the data file, or 404.</li>
 * </ul>
 */
public class UpdateServer extends LocalHttpsServer {

    public static final String HOST = "download.example";

    private final File mDataFile;

    public UpdateServer() {
        this(new File(System.getProperty("updateserver.data", "stubs/data/update_server.json")));
    }

    public UpdateServer(File dataFile) {
        super(HOST);
        mDataFile = dataFile;
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        if (path.startsWith("/ephemeris/")) {
            File file = new File(new File(mDataFile.getParentFile(), "ephemeris"), new File(path).getName());
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
            return;
        }
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8));
            if (path.equals("/Drones/firmware_blacklist.php")) {
                send(exchange, 200, "0|" + data.optJSONObject("blacklist"));
            } else if (path.matches("/Drones/[0-9a-f]{4}/update\\.php")) {
                String product = path.split("/")[2];
                JSONObject firmwares = data.getJSONObject("firmwares");
                if (!firmwares.has(product)) {
                    send(exchange, 200, "1|unknown product");
                } else if (compareVersions(firmwares.getString(product), query.getOrDefault("version", "0.0.0")) > 0) {
                    send(exchange, 200, "5|" + firmwares.getString(product));
                } else {
                    send(exchange, 200, "0|up to date");
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + mDataFile, e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }
}
