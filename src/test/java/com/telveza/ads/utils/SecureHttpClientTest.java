/*
 * Tests SecureHttpClient against local servers that use throwaway certificates. Before any test,
 * keytool builds three PKCS12 key stores for localhost, imports the first two certificates into
 * one trust store, and points the JVM's default trust store properties at it. Each test starts
 * servers on free ports through serve, fetches with the client's shared HttpClient objects, and
 * stopServers shuts every server down afterwards. The tests expect the client to accept the marked
 * certificate, to refuse one whose subject differs only in organization or one missing from the
 * trust store, and to check the host name on the layered socket path.
 */
package com.telveza.ads.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
public class SecureHttpClientTest {
    /**
     * One password serves every key store, the trust store and the private keys: keytool gets it
     * as -storepass, and serve uses it both to load a store and to unlock its key.
     */
    private static final String PASSWORD = "changeit";

    /**
     * A class rule keeps the folder for the whole class, so the stores that makeCertificates
     * writes stay available to every test.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static File marked;
    private static File unmarked;
    /**
     * This has the same subject as marked but is never imported, so trust store membership is its
     * only difference from marked.
     */
    private static File untrusted;
    /**
     * JUnit makes a new instance for each test, so this list holds only the servers started by the
     * current test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    /** Server key stores made with the JDK's keytool; the first two certificates go into the trust store. */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        File trustStore = new File(folder.getRoot(), "trust.p12");
        marked = keyPair("marked", "CN=localhost, O=zwvxlhbhgvnh", trustStore);
        unmarked = keyPair("unmarked", "CN=localhost, O=Puzzle", trustStore);
        untrusted = keyPair("untrusted", "CN=localhost, O=zwvxlhbhgvnh", null);
        // The JDK's default trust managers read these properties when they are first built, so the
        // properties must be set before any default SSL context exists in this JVM.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static File keyPair(String alias, String subject, File trustStore) throws Exception {
        File keyStore = new File(folder.getRoot(), alias + ".p12");
        File cert = new File(folder.getRoot(), alias + ".cer");
        // The certificate is valid for two days. The SAN entry lets host name checks pass for
        // localhost, the name that serve puts in its URLs.
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", subject, "-ext", "SAN=dns:localhost", "-keystore", keyStore.getPath());
        keytool("-exportcert", "-alias", alias, "-file", cert.getPath(), "-keystore", keyStore.getPath());
        // Without a trust store, the certificate is exported but never imported.
        if (trustStore != null)
            keytool("-importcert", "-noprompt", "-alias", alias, "-file", cert.getPath(), "-keystore", trustStore.getPath());
        return keyStore;
    }

    private static void keytool(String... args) throws Exception {
        // The store type and password come first, so every keytool call works on PKCS12 with the
        // shared password.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                "-storetype", "PKCS12", "-storepass", PASSWORD));
        command.addAll(List.of(args));
        // Standard error is merged into standard output and read to the end before waitFor, so
        // keytool cannot block on a full pipe, and the text becomes the failure message if the
        // exit code is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }

    /** Starts a server on 127.0.0.1 that answers "puzzle", over HTTPS with the given key store, or HTTP. */
    private String serve(File keyStore) throws Exception {
        HttpServer server;
        if (keyStore == null) {
            // Port 0 makes the system pick a free port, which the URL reads back from getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } else {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // The server gets no trust managers, so it asks for no client certificate.
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", exchange -> {
            byte[] body = "puzzle".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return (keyStore == null ? "http" : "https") + "://localhost:" + server.getAddress().getPort() + "/";
    }

    private static String fetch(HttpClient client, String url) throws IOException {
        // The whole body is read and decoded into a string.
        return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) server.stop(0);
    }

    @Test
    public void sharedClientsFetchOverHttpsAndHttp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecureHttpClient client = SecureHttpClient.getInstance(context);
        // getInstance keeps handing out the same object until releaseInstance is called.
        assertSame(client, SecureHttpClient.getInstance(context));

        String https = serve(marked);
        assertEquals("puzzle", fetch(client.httpClient, https));
        assertEquals("puzzle", fetch(client.secondaryHttpClient, https));
        assertEquals("puzzle", fetch(client.httpClient, serve(null)));

        SecureHttpClient.releaseInstance();
        assertNotSame(client, SecureHttpClient.getInstance(context));
    }

    @Test
    public void trustRule_rejectsUnmarkedSubjectAndUntrustedCertificate() throws Exception {
        SecureHttpClient client = SecureHttpClient.getInstance(RuntimeEnvironment.getApplication());
        String unmarkedUrl = serve(unmarked);
        String untrustedUrl = serve(untrusted);
        // SSLException extends IOException, so a failed handshake also satisfies this assertion.
        assertThrows(IOException.class, () -> fetch(client.httpClient, unmarkedUrl));
        assertThrows(IOException.class, () -> fetch(client.httpClient, untrustedUrl));
    }

    /** A tunnelling proxy hands the connected socket to the layered path, which must check the host name. */
    @Test
    public void layeredSocket_checksRequestedHostAgainstCertificate() throws Exception {
        SecureHttpClient client = SecureHttpClient.getInstance(RuntimeEnvironment.getApplication());
        // The HTTPS scheme's socket factory is taken from the client, the same one that a request
        // to an https URL uses.
        LayeredSocketFactory factory = (LayeredSocketFactory) client.httpClient.getConnectionManager()
                .getSchemeRegistry().getScheme("https").getSocketFactory();
        int port = URI.create(serve(marked)).getPort();
        // TLS is layered over an already connected plain socket. With localhost, the name matches
        // the certificate and the handshake succeeds; with puzzle.invalid, nothing matches, so the
        // call must throw.
        factory.createSocket(new Socket("127.0.0.1", port), "localhost", port, true).close();
        assertThrows(SSLException.class, () -> factory.createSocket(new Socket("127.0.0.1", port), "puzzle.invalid", port, true));
    }
}
