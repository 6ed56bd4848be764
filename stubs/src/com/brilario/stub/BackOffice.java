package com.brilario.stub;

import com.brilario.android.util.XStream;
import com.brilario.mt.sync.bind.Channel;
import com.brilario.mt.sync.bind.XStreamFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.w3c.dom.Element;

/**
 * Stand-in for the company's back-office server, which can't be had here (stubs/, named in the
 * README): what the app talks to over HTTPS on this machine, at 127.0.0.1. It answers from the data
 * files under stubs/data (see DataFiles) and keeps what it learns (issued certificates, documents,
 * what each device holds) in memory for its run.
 * <p/>
 * Two ports, as MTProperties builds the URLs ({@code .../device/<call>}): the HTTPS port enrols
 * devices ({@code cert}), takes their tracebacks and serves the app update ({@code app/version},
 * {@code app/mt.apk}); the auth port asks for the client certificate and answers 403 to one it did
 * not issue, and serves the calls of a running app.
 * <p/>
 * Standalone: {@code java -cp <test class path> com.brilario.stub.BackOffice [data dir] [https port]
 * [auth port]}, by default stubs/data, 8443 and 8444 (the ports of configurations.xml).
 */
public final class BackOffice {

    interface Route {
        void serve(HttpExchange ex, String rest) throws Exception;
    }

    static final String TEXT = "text/plain; charset=UTF-8";

    private final DataFiles data;
    private final Certificates certificates = new Certificates();
    private final Set<String> usedTokens = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpsServer https;
    private final HttpsServer auth;

    private BackOffice(File dataDir, int httpsPort, int authPort) throws Exception {
        data = new DataFiles(dataDir);
        Map<String, Route> open = new HashMap<String, Route>();
        Map<String, Route> secure = new HashMap<String, Route>();
        open.put("cert", this::cert);
        open.put("traceback", this::traceback);
        open.put("app", (ex, rest) -> serve(ex, "app", rest));
        secure.put("test", (ex, rest) -> reply(ex, 200, TEXT, "OK\n"));
        secure.put("rss", (ex, rest) -> serve(ex, "rss", rest));
        secure.put("images", (ex, rest) -> serve(ex, "images", rest));
        secure.put("channels", this::channels);
        SyncService sync = new SyncService(data);
        secure.put("sync", sync::sync);
        secure.put("cancel", sync::cancel);
        secure.put("doc", sync::doc);
        https = listen(httpsPort, open, false);
        auth = listen(authPort, secure, true);
    }

    /** Starts both ports on 127.0.0.1; port 0 takes a free one. */
    public static BackOffice start(File dataDir, int httpsPort, int authPort) throws Exception {
        return new BackOffice(dataDir, httpsPort, authPort);
    }

    public static void main(String[] args) throws Exception {
        BackOffice b = start(new File(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8443, args.length > 2 ? Integer.parseInt(args[2]) : 8444);
        log("serving " + b.data.dir + " on https://127.0.0.1:" + b.httpsPort() + " and (client certificate) :" + b.authPort());
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int authPort() {
        return auth.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
        auth.stop(0);
        executor.shutdownNow();
    }

    private HttpsServer listen(int port, Map<String, Route> routes, boolean clientCert) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(certificates.tls) {
            @Override
            public void configure(HttpsParameters p) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setWantClientAuth(clientCert);
                p.setSSLParameters(ssl);
            }
        });
        s.createContext("/", ex -> handle(ex, routes, clientCert));
        s.setExecutor(executor);
        s.start();
        return s;
    }

    /** Finds the call after "/device/" (whatever server context precedes it) and runs its route. */
    private void handle(HttpExchange ex, Map<String, Route> routes, boolean clientCert) {
        try {
            // the whole request target: a path "//device/..." would read as an authority
            String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/");
            int at = path.indexOf("/device/");
            String rest = at < 0 ? "" : URLDecoder.decode(path.substring(at + 8), StandardCharsets.UTF_8);
            int slash = rest.indexOf('/');
            Route route = routes.get(slash < 0 ? rest : rest.substring(0, slash));
            if (clientCert && !certificates.isIssued(peer(ex))) {
                reply(ex, 403, TEXT, "Unknown client certificate\n");
            } else if (route == null) {
                reply(ex, 404, TEXT, "No such call\n");
            } else {
                route.serve(ex, slash < 0 ? "" : rest.substring(slash + 1));
            }
        } catch (Throwable t) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + t);
            t.printStackTrace();
            try {
                reply(ex, 500, TEXT, t + "\n");
            } catch (IOException ignored) {
                // the answer had begun
            }
        } finally {
            ex.close();
        }
    }

    /** Token in (form field "token"), the client's PKCS12 key store out; 403 for an unknown or used token. */
    private void cert(HttpExchange ex, String rest) throws Exception {
        String token = form(ex).get("token");
        String agentId = token == null ? null : data.tokens().getProperty(token.trim());
        List<Element> objects = data.objects();
        Element agent = agentId == null ? null : DataFiles.find(objects, "SalesAgent", "SalesAgentId", agentId);
        if (agent == null || !usedTokens.add(token.trim())) {
            reply(ex, 403, TEXT, "Unknown or used token\n");
            return;
        }
        String distributorId = DataFiles.text(agent, "Distributor");
        Element distributor = distributorId == null ? null : DataFiles.find(objects, "Distributor", "DistributorId", distributorId);
        byte[] keyStore = certificates.issue(DataFiles.text(agent, "Name"),
                distributor == null ? null : DataFiles.text(distributor, "Name"));
        log("enrolled agent " + agentId + " with token " + token);
        reply(ex, 200, "application/x-pkcs12", keyStore);
    }

    private void traceback(HttpExchange ex, String rest) throws IOException {
        Map<String, String> form = form(ex);
        log("traceback from " + form.get("user") + ", device " + ex.getRequestHeaders().getFirst("xsync-device")
                + ", version " + ex.getRequestHeaders().getFirst("assistex") + ":\n" + form.get("stacktrace"));
        reply(ex, 200, TEXT, "OK\n");
    }

    /** The message channels: one per file of rss/, named by its title, updated when the file was. */
    private void channels(HttpExchange ex, String rest) throws Exception {
        XStream xs = XStreamFactory.getXStream();
        // The app only reads a Channel, so it has no setters: its fields are written as XStream does.
        ReflectionProvider fields = xs.getReflectionProvider();
        List<Channel> channels = new ArrayList<Channel>();
        for (File f : data.files("rss")) {
            Channel c = (Channel) fields.newInstance(Channel.class);
            fields.writeField(c, "uri", f.getName().replaceFirst("\\.[^.]*$", ""), Channel.class);
            fields.writeField(c, "name", DataFiles.xml(f).getElementsByTagName("title").item(0).getTextContent(), Channel.class);
            fields.writeField(c, "lastUpdate", f.lastModified(), Channel.class);
            channels.add(c);
        }
        reply(ex, 200, "text/xml; charset=UTF-8", xs.toXML(channels));
    }

    /** A data file of folder as it is; 404 if there is none. */
    private void serve(HttpExchange ex, String folder, String name) throws IOException {
        File f = data.file(folder, name);
        if (f == null) {
            reply(ex, 404, TEXT, "No " + folder + "/" + name + "\n");
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            reply(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
    }

    static Certificate peer(HttpExchange ex) {
        try {
            return ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void log(String message) {
        System.out.println("[back office] " + message);
    }
}
