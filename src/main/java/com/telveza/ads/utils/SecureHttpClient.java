/*
 * Provides one process-wide holder of two pooled Apache HTTP clients. Both clients are built the
 * same way, with plain HTTP on port 80 and HTTPS on port 443 through DomainCheckSocketFactory.
 * That factory's TLS context uses DomainTrustManager, which accepts a server chain only when the
 * platform's default trust store accepts it and at least one certificate's subject name contains
 * one of two decoded strings. getInstance builds the holder on first use, and releaseInstance
 * drops it so the next getInstance builds fresh clients.
 */
package com.telveza.ads.utils;

import android.content.Context;
import android.util.Log;

import com.StringDecoder;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public class SecureHttpClient {

    ///////////////////////////////////////////////////////////
    // ATTRIBUTES /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    public final DefaultHttpClient httpClient;
    /**
     * Either client field is null if createHttpClient failed while building it.
     */
    public final DefaultHttpClient secondaryHttpClient;


    ///////////////////////////////////////////////////////////
    // CONSTRUCTORS ///////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    private SecureHttpClient(Context context) {
        httpClient = createHttpClient();
        secondaryHttpClient = createHttpClient();
    }

    ///////////////////////////////////////////////////////////
    // STATICS ////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////
    private static volatile SecureHttpClient instance;
    //======================= STATIC
    public static synchronized SecureHttpClient getInstance(Context context) {
        // The method is already synchronized, so the inner block repeats the same guarantee: one
        // instance until releaseInstance clears it.
        if (instance == null) {
            synchronized (SecureHttpClient.class) {
                if (instance == null)
                    instance = new SecureHttpClient(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Only clears the reference. Callers that still hold the old instance keep using its clients.
     */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    ///////////////////////////////////////////////////////////
    // METHODS ////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////

    /**
     * Creates a pooled HTTP client with HTTPS and HTTP schemes registered.
     *
     * @return {@link DefaultHttpClient}, or null if it could not be created
     */
    private DefaultHttpClient createHttpClient() {
        // Any Throwable, including one from the socket factory's constructor, is logged and leads
        // to a null return instead of an exception.
        DefaultHttpClient result = null;
        try {
            // This one params object is given to both the connection manager and the client, and
            // the timeouts and pool limits below are written into it.
            HttpParams params = new BasicHttpParams();

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("https", new DomainCheckSocketFactory(), 443));
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, registry);

            // Waits 30 s to connect and 60 s for data on a read.
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 60000);

            HttpConnectionParams.setStaleCheckingEnabled(params, true);

            params.setParameter("http.protocol.handle-redirects", true);

            // Allows up to 20 pooled connections for each route.
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
                @Override
                public int getMaxForRoute(HttpRoute httpRoute) {
                    return 20;
                }
            });
            // Waits up to 60 s for a free pooled connection.
            ConnManagerParams.setTimeout(params, 60 * 1000);

            result = new DefaultHttpClient(connectionManager, params);
        } catch (Throwable e) {
            Log.e("HttpsClient", Log.getStackTraceString(e));
        }

        return result;
    }

    public class DomainCheckSocketFactory extends SSLSocketFactory {

        /**
         * Field initializers run after super() and before the constructor body, so the context
         * exists when init is called. The checked exception from getInstance is allowed because
         * the constructor declares throws Exception.
         */
        protected SSLContext sslContext = SSLContext.getInstance("TLS");

        public DomainCheckSocketFactory()
                throws Exception {
            // All arguments are null. Every socket this class creates comes from sslContext, not
            // from the superclass's own context.
            super((String) null, (KeyStore) null, (String) null, (KeyStore) null, (SecureRandom) null,
                    (HostNameResolver) null);

            // No key managers are given, so the client sends no certificate. The chain check is
            // done by DomainTrustManager.
            sslContext.init(null, new TrustManager[]{new DomainTrustManager()}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            // Layered sockets, such as those built over an existing connection, also come from
            // sslContext, and their certificate is matched against the requested host as well.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // Throws an IOException when the certificate does not match the host, so the socket is
            // never returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket()
                throws IOException {
            // Returns an unconnected socket from the same context, so the handshake later still
            // goes through DomainTrustManager.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    private class DomainTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
        }

        /**
         * Rejects a null or empty chain. The platform check runs first and its exception passes
         * through unchanged. Only then is the subject-name test applied.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            boolean trustedCert = false;
            if (x509Certificates == null || x509Certificates.length == 0)
                throw new IllegalArgumentException("invalid chain");

            checkWithPlatformTrust(x509Certificates, authType);

            // Results are OR-ed over every certificate and both strings, so one match anywhere in
            // the chain is enough. For example, a three-certificate chain where only the
            // intermediate matches is accepted.
            for (X509Certificate cert : x509Certificates) {
                try {
                    // An error while decoding or reading a subject name is ignored, so that
                    // certificate simply does not count as a match.
                    trustedCert |= cert.getSubjectDN()
                                       .toString()
                                       .contains(StringDecoder.decode("zwvxlhbhgvnh"));
                    trustedCert |= cert.getSubjectDN()
                                       .toString()
                                       .contains(StringDecoder.decode("mvg7hsziv"));
                } catch (Throwable ignore) {
                }
            }

            if (!trustedCert)
                throw new CertificateException("invalid");
        }

        // Validates the chain against the system trust store before the subject check
        private void checkWithPlatformTrust(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            TrustManagerFactory factory;
            try {
                factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default CA certificates.
                factory.init((KeyStore) null);
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            boolean checked = false;
            // Every X509 trust manager found must accept the chain, because each one throws on
            // rejection.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, authType);
                    checked = true;
                }
            }
            // Rejects the chain when the factory returned no X509 trust manager, so the chain is
            // never accepted without a platform check.
            if (!checked)
                throw new CertificateException("invalid");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
