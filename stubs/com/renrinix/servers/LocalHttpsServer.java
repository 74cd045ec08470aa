package com.renrinix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in base for the outside HTTPS servers the app calls by host name: a small HTTPS server on
 * this machine, bound on port 443 of the address that the host name resolves to. The JVM's hosts
 * file (-Djdk.net.hosts.file) maps the name to this machine, and the server's certificate is the
 * key store named by -Dstubs.tls.keystore / -Dstubs.tls.password, which the JVM also trusts
 * (-Djavax.net.ssl.trustStore). The build makes that key store (pom.xml).
 */
public abstract class LocalHttpsServer implements HttpHandler {

    private static final int HTTPS_PORT = 443;
    private static final long BIND_TIMEOUT_MS = 60000;

    private final String mHost;
    private HttpsServer mServer;
    private ExecutorService mExecutor;

    protected LocalHttpsServer(String host) {
        mHost = host;
    }

    public synchronized void start() throws IOException {
        if (mServer == null) {
            InetAddress address = InetAddress.getByName(mHost);
            HttpsServer server = bind(new InetSocketAddress(address, HTTPS_PORT));
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", this);
            mExecutor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, mHost);
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(mExecutor);
            server.start();
            mServer = server;
        }
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /**
     * Another program on this machine (another test run) may hold the address for a while: it is
     * waited for, {@link #BIND_TIMEOUT_MS} ms at most.
     */
    private static HttpsServer bind(InetSocketAddress address) throws IOException {
        long end = System.currentTimeMillis() + BIND_TIMEOUT_MS;
        while (true) {
            try {
                return HttpsServer.create(address, 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "error");
        } finally {
            exchange.close();
        }
    }

    /** Answers one request; the exchange is closed afterwards. */
    protected abstract void serve(HttpExchange exchange) throws IOException;

    protected static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("stubs.tls.keystore");
        String password = System.getProperty("stubs.tls.password", "");
        if (path == null) {
            throw new IOException("no key store: set -Dstubs.tls.keystore");
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
