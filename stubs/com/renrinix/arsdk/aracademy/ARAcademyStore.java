/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The academy's storage: one folder (system property {@code aracademy.dir}, by default
 * {@code ~/.aracademy}) holding
 * <ul>
 * <li>{@code accounts/<username>.json}: {@code {"password": "...", "profile": {"email": "...",
 * "first_name": "...", ...}, "drones": {...}}} (an account is set up by writing this file);</li>
 * <li>{@code runs/<username>/<run id>.json}: the runs uploaded by that pilot;</li>
 * <li>{@code media/}: avatars, served over HTTP at {@code /media/<name>} (port
 * {@code aracademy.media.port}, 80 by default);</li>
 * <li>{@code outbox/}: the e-mails the academy sends.</li>
 * </ul>
 */
public final class ARAcademyStore {

    private static final String MEDIA_HOST = "academy.example";
    private static final long BIND_TIMEOUT_MS = 30000;

    private static HttpServer sMediaServer;

    private ARAcademyStore() {
    }

    static File dir() {
        String path = System.getProperty("aracademy.dir");
        return path != null ? new File(path) : new File(System.getProperty("user.home"), ".aracademy");
    }

    private static File accountFile(String username) {
        return new File(dir(), "accounts/" + username.toLowerCase(Locale.ROOT) + ".json");
    }

    static File runsDir(String username) {
        return new File(dir(), "runs/" + username.toLowerCase(Locale.ROOT));
    }

    static File mediaDir() {
        return new File(dir(), "media");
    }

    static synchronized JSONObject readJson(File file) {
        try {
            return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    static synchronized void writeJson(File file, JSONObject json) throws ARAcademyException {
        file.getParentFile().mkdirs();
        try {
            // written aside then moved in place, so a reader never sees half a file
            File part = new File(file.getPath() + ".part");
            Files.write(part.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | JSONException e) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
        }
    }

    /** The account, with an "id" and a "profile" object, or null when there is none. */
    public static synchronized JSONObject readAccount(String username) {
        JSONObject account = username == null ? null : readJson(accountFile(username));
        if (account != null) {
            try {
                account.put("username", account.optString("username", username));
                if (!account.has("profile")) {
                    account.put("profile", new JSONObject());
                }
                if (account.optInt("id") <= 0) {
                    account.put("id", nextId("account"));
                    writeJson(accountFile(username), account);
                }
                account.getJSONObject("profile").put("id", account.getInt("id"));
            } catch (JSONException | ARAcademyException e) {
                return null;
            }
        }
        return account;
    }

    public static synchronized void writeAccount(JSONObject account) throws ARAcademyException {
        writeJson(accountFile(account.optString("username")), account);
    }

    public static synchronized List<JSONObject> allAccounts() {
        List<JSONObject> accounts = new ArrayList<>();
        File[] files = new File(dir(), "accounts").listFiles();
        if (files != null) {
            for (File file : files) {
                JSONObject account = file.getName().endsWith(".json") ? readAccount(file.getName().replace(".json", "")) : null;
                if (account != null) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    static synchronized JSONObject accountByEmail(String email) {
        for (JSONObject account : allAccounts()) {
            if (email != null && email.equalsIgnoreCase(account.optJSONObject("profile").optString("email"))) {
                return account;
            }
        }
        return null;
    }

    static synchronized void deleteAccount(JSONObject account) {
        deleteTree(runsDir(account.optString("username")));
        String avatar = account.optJSONObject("profile").optString("avatar", "");
        if (!avatar.isEmpty()) {
            new File(mediaDir(), avatar).delete();
        }
        accountFile(account.optString("username")).delete();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Next value of a counter kept in ids.json, so ids are never given twice. */
    static synchronized int nextId(String counter) throws ARAcademyException {
        File file = new File(dir(), "ids.json");
        JSONObject ids = readJson(file);
        if (ids == null) {
            ids = new JSONObject();
        }
        int id = ids.optInt(counter) + 1;
        try {
            ids.put(counter, id);
        } catch (JSONException e) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
        }
        writeJson(file, ids);
        return id;
    }

    static synchronized List<JSONObject> runs(String username) {
        List<JSONObject> runs = new ArrayList<>();
        File[] files = runsDir(username).listFiles();
        if (files != null) {
            for (File file : files) {
                JSONObject run = file.getName().endsWith(".json") ? readJson(file) : null;
                if (run != null) {
                    runs.add(run);
                }
            }
        }
        return runs;
    }

    static File runFile(String username, int runId) {
        return new File(runsDir(username), runId + ".json");
    }

    /** Stores an uploaded run and gives its id; a run already uploaded keeps the id it has. */
    static synchronized int addRun(String username, JSONObject details) throws ARAcademyException {
        for (JSONObject run : runs(username)) {
            if (run.optString("uuid").equals(details.optString("uuid"))) {
                return run.optInt("id");
            }
        }
        int id = nextId("run");
        try {
            JSONObject account = readAccount(username);
            details.put("id", id).put("user", account.optString("username"));
            if (!details.has("visible")) {
                details.put("visible", account.optJSONObject("profile").optBoolean("run_visibility"));
            }
        } catch (JSONException e) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_UPLOADER_WRONG_JSON_FORMAT);
        }
        writeJson(runFile(username, id), details);
        return id;
    }

    static ArrayList<ARAcademyCountry> countries() {
        ArrayList<ARAcademyCountry> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            countries.add(new ARAcademyCountry(iso, countryName(iso)));
        }
        Collections.sort(countries, (a, b) -> a.getPrintableName().compareTo(b.getPrintableName()));
        countries.add(new ARAcademyCountry("XX", countryName("XX")));
        return countries;
    }

    static String countryName(String iso) {
        return "XX".equals(iso) ? "Unknown Country" : new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
    }

    /** Writes a mail into the outbox, as the academy's mail server would send it. */
    static synchronized void sendMail(String to, String subject, String body) throws ARAcademyException {
        File outbox = new File(dir(), "outbox");
        outbox.mkdirs();
        String name = System.currentTimeMillis() + "-" + nextId("mail") + ".eml";
        // written aside then moved in, so the outbox never holds half a mail
        File part = new File(dir(), name + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(("To: " + to + "\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
        }
        try {
            Files.move(part.toPath(), new File(outbox, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
        }
    }

    /** Serves the media folder over HTTP once per process (the host name is mapped to this machine). */
    static synchronized void startMediaServer() {
        if (sMediaServer != null) {
            return;
        }
        // Started from a daemon thread, so the server's own thread is a daemon too and does not
        // keep the process alive.
        Thread starter = new Thread(ARAcademyStore::createMediaServer);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void createMediaServer() {
        try {
            int port = Integer.getInteger("aracademy.media.port", 80);
            // bound where the academy's host name leads (the hosts file maps it to this machine);
            // another program on this machine may hold the address for a while
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(MEDIA_HOST), port);
            long end = System.currentTimeMillis() + BIND_TIMEOUT_MS;
            HttpServer server = null;
            while (server == null) {
                try {
                    server = HttpServer.create(address, 0);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
            server.createContext("/media/", exchange -> {
                String name = new File(exchange.getRequestURI().getPath()).getName();
                File file = new File(mediaDir(), name);
                if (file.isFile()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, data.length);
                    exchange.getResponseBody().write(data);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.start();
            sMediaServer = server;
        } catch (IOException | InterruptedException e) {
            System.err.println("ARAcademyStore: media server not started: " + e);
        }
    }
}
