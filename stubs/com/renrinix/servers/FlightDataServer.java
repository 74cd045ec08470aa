package com.renrinix.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the flight-data server (https://flight-data.example/) that takes flight logs in
 * chunks, one upload session per "Session-Id" header, and keeps them in a folder
 * (-Dflightdata.dir, by default target/flight-data): "&lt;session&gt;.part" while the upload runs,
 * then "&lt;session&gt;.&lt;X-Parrot-File-Type&gt;" once the whole file is in and matches its
 * Content-MD5.
 * <ul>
 * <li>GET: 403 when the session's file is complete; 200 with "Range: bytes &lt;next&gt;-&lt;last&gt;"
 * when part of it is stored, so the upload resumes at &lt;next&gt;; 200 with no Range when nothing
 * is stored.</li>
 * <li>POST of a chunk ("Content-Range: bytes=&lt;from&gt;-&lt;to&gt;/&lt;total&gt;"): 400 when it does not
 * start where the stored part ends, 201 when more is expected, 200 when the file is complete, 406
 * when the complete file does not match its MD5 (the session is dropped), 403 when it was already
 * complete.</li>
 * </ul>
 */
public class FlightDataServer extends LocalHttpsServer {

    public static final String HOST = "flight-data.example";

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)/(\\d+)");
    private static final Pattern SESSION = Pattern.compile("[A-Za-z0-9_-]+");

    private final File mFolder;

    public FlightDataServer() {
        this(new File(System.getProperty("flightdata.dir", "target/flight-data")));
    }

    public FlightDataServer(File folder) {
        super(HOST);
        mFolder = folder;
    }

    /** @return the complete file of an upload session, or null while it is not complete */
    public File getUploadedFile(String session, String type) {
        File file = new File(mFolder, session + "." + type);
        return file.exists() ? file : null;
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException {
        String session = exchange.getRequestHeaders().getFirst("Session-Id");
        String type = exchange.getRequestHeaders().getFirst("X-Parrot-File-Type");
        if (session == null || !SESSION.matcher(session).matches() || type == null || !SESSION.matcher(type).matches()) {
            send(exchange, 400, "");
            return;
        }
        mFolder.mkdirs();
        File complete = new File(mFolder, session + "." + type);
        File part = new File(mFolder, session + ".part");
        if ("GET".equals(exchange.getRequestMethod())) {
            if (complete.exists()) {
                send(exchange, 403, "");
            } else {
                if (part.length() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes " + part.length() + "-" + (readTotal(session) - 1));
                }
                send(exchange, 200, "");
            }
        } else if ("POST".equals(exchange.getRequestMethod())) {
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
            String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            byte[] chunk = readAll(exchange.getRequestBody());
            if (complete.exists()) {
                send(exchange, 403, "");
            } else if (!range.matches() || md5 == null || Long.parseLong(range.group(1)) != part.length()
                    || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != chunk.length) {
                send(exchange, 400, "");
            } else {
                long total = Long.parseLong(range.group(3));
                Files.write(new File(mFolder, session + ".total").toPath(), Long.toString(total).getBytes());
                try (OutputStream out = new FileOutputStream(part, true)) {
                    out.write(chunk);
                }
                if (part.length() < total) {
                    send(exchange, 201, "");
                } else if (md5.equalsIgnoreCase(md5(part))) {
                    Files.move(part.toPath(), complete.toPath());
                    send(exchange, 200, "");
                } else {
                    part.delete();
                    send(exchange, 406, "");
                }
            }
        } else {
            send(exchange, 405, "");
        }
    }

    private long readTotal(String session) throws IOException {
        File total = new File(mFolder, session + ".total");
        return total.exists() ? Long.parseLong(new String(Files.readAllBytes(total.toPath())).trim()) : 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
