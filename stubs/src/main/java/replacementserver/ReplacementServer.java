// Replacement server: stands in, on this machine, for the hosts the app's code calls, whose URLs
// stay as they are in the code:
//   https://cloud.example/api, https://sync.ledger-cloud.example/api   cloud members and backups (Cloud)
//   https://www.ledger-portal.example/a/auth                           social-login exchange (Cloud)
//   https://www.points-service.example/api                             points server of MoneyApi (Points)
//   https://api.einvoice.nat.gov.tw/PB2CAPIVAN/...                     Ministry of Finance e-invoice API (EInvoice)
//   https://www.budget-site.example/a/today                            news feed (News)
//   https://hamifans.renvifen.net/HamiPass/AuthCS                      HamiPass licence check, refused (HamiPass)
//   http://maps.googleapis.com/maps/api/geocode/json                   reverse geocoding (Geocode)
//   http://updates.vendor-site.example                                 product key (refused), messages, version (Vendor)
// It answers on 443 (TLS) and 80 of 127.0.0.1, where stubs/server/hosts points those names for a
// JVM started with -Djdk.net.hosts.file=stubs/server/hosts. Its certificate, self-signed for all
// those names, is in target/server/keystore.jks; a JVM trusts it with
// -Djavax.net.ssl.trustStore=target/server/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit.
// Both files are made with the JDK's keytool when missing. The data it answers from is in
// stubs/server/*.json; members, points and backups live in memory (backup files in target/server).
package replacementserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    static final List<String> HTTPS_HOSTS = List.of("cloud.example", "sync.ledger-cloud.example",
            "www.ledger-portal.example", "www.points-service.example", "api.einvoice.nat.gov.tw",
            "www.budget-site.example", "hamifans.renvifen.net");
    static final List<String> HTTP_HOSTS = List.of("maps.googleapis.com", "updates.vendor-site.example");
    static final String PASSWORD = "changeit";

    interface Site {
        void serve(Call c) throws IOException;
    }

    private static boolean started;

    private ReplacementServer() {
    }

    /**
     * Makes sure a server answers, once per JVM: when none answers on 127.0.0.1:443 yet (one
     * started by the README's start command, or by another test JVM), it starts one in a process of
     * its own (a JVM whose TLS is Robolectric's Conscrypt cannot serve TLS itself), which ends with
     * this JVM. The key and trust stores are made first in any case, so this JVM can trust it.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            Path root = Paths.get(System.getProperty("user.dir"));
            Path work = root.resolve("target/server");
            ensureKeyStores(work);
            if (!listening(443)) {
                Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                        "-cp", root.resolve("target/classes").toString(), ReplacementServer.class.getName())
                        .redirectErrorStream(true).redirectOutput(work.resolve("server.log").toFile()).start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                for (int i = 0; !listening(443) || !listening(80); i++) {
                    if (!server.isAlive() || i > 200) throw new IOException("it did not start; see " + work.resolve("server.log"));
                    Thread.sleep(100);
                }
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the server in this process until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(System.getProperty("user.dir"));
        Path work = root.resolve("target/server");
        ensureKeyStores(work);
        startServers(root.resolve("stubs/server"), work);
        System.out.println("[replacement server] running; stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    private static void startServers(Path data, Path work) throws Exception {
        Members members = new Members();
        Path backups = work.resolve("backups");
        deleteTree(backups);    // the member store starts empty, so older backups belong to no one
        Cloud cloud = new Cloud(members, backups);
        Points points = new Points(members, Json.map(read(data, "points.json")));
        EInvoice einvoice = new EInvoice(Json.map(read(data, "einvoice.json")));
        News news = new News(Json.list(read(data, "news.json")), data.resolve("img"));
        Geocode geocode = new Geocode(Json.list(read(data, "places.json")));
        Vendor vendor = new Vendor(Json.map(read(data, "vendor.json")));
        HamiPass hami = new HamiPass();

        Map<String, Site> secure = new HashMap<>();
        secure.put("cloud.example", cloud::serve);
        secure.put("sync.ledger-cloud.example", cloud::serve);
        secure.put("www.ledger-portal.example", cloud::servePortal);
        secure.put("www.points-service.example", points::serve);
        secure.put("api.einvoice.nat.gov.tw", einvoice::serve);
        secure.put("www.budget-site.example", news::serve);
        secure.put("hamifans.renvifen.net", hami::serve);
        Map<String, Site> plain = new HashMap<>();
        plain.put("maps.googleapis.com", geocode::serve);
        plain.put("updates.vendor-site.example", vendor::serve);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(work.resolve("keystore.jks"))));
        https.createContext("/", exchange -> dispatch(secure, new Call(exchange)));
        https.setExecutor(Executors.newCachedThreadPool(ReplacementServer::daemon));
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        } catch (IOException e) {
            // Port 80 is taken: give 443 back. A server that never ran keeps its socket open
            // until its dispatcher has run, hence start before stop.
            https.start();
            https.stop(0);
            throw e;
        }
        http.createContext("/", exchange -> dispatch(plain, new Call(exchange)));
        http.setExecutor(Executors.newCachedThreadPool(ReplacementServer::daemon));

        // The servers' dispatcher threads take the daemon flag of the thread that starts them, so
        // a JVM that only runs tests can still end.
        Thread starter = daemon(() -> {
            https.start();
            http.start();
        });
        starter.start();
        starter.join();
        System.out.println("[replacement server] listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
    }

    private static void dispatch(Map<String, Site> sites, Call c) throws IOException {
        try {
            Site site = sites.get(c.host);
            if (site == null) c.text(404, "text/plain", "this server does not stand in for " + c.host);
            else site.serve(c);
        } catch (Exception e) {
            e.printStackTrace();
            c.text(500, "text/plain", String.valueOf(e));
        } finally {
            c.exchange.close();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Object read(Path data, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    /** The JDK's own TLS (SunJSSE), also in a test JVM where another provider comes first. */
    private static SSLContext sslContext(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes keystore.jks (key and self-signed certificate for every host name), server.pem (the
     * certificate, for curl --cacert) and truststore.jks (the certificate) when one is missing.
     * A file lock keeps two JVMs from making them at the same time.
     */
    private static void ensureKeyStores(Path work) throws Exception {
        Files.createDirectories(work);
        Path keyStore = work.resolve("keystore.jks");
        Path trustStore = work.resolve("truststore.jks");
        Path pem = work.resolve("server.pem");
        try (FileChannel lockFile = FileChannel.open(work.resolve("keystores.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            lockFile.lock();    // released when the channel closes
            if (Files.exists(keyStore) && Files.exists(trustStore) && Files.exists(pem)) return;
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Files.deleteIfExists(pem);
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String host : HTTPS_HOSTS) san.append(",dns:").append(host);
            for (String host : HTTP_HOSTS) san.append(",dns:").append(host);
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=replacement server", "-ext", san.toString(),
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.toString(),
                    "-storepass", PASSWORD, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", pem.toString(),
                    "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
