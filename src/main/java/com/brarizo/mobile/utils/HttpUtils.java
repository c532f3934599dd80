/*
 * Performs GET and POST over HttpURLConnection. request chooses POST whenever a body is given,
 * applies 10-second connect and read timeouts, accepts only status 200 and reads the body as
 * UTF-8. For https, secure installs a TLS socket factory before the connection is made.
 * getMarsConfigContent wraps get for callers that want null instead of an exception.
 */
package com.brarizo.mobile.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The SDK's HTTP requests. Over https, TRUST_ALL_CERT passes every certificate and host name;
 * otherwise a certificate file from the app's assets, when one is named, is the one trusted; else
 * the platform's.
 */
public class HttpUtils {
    /**
     * Read on every https request, before any certificate file is considered.
     */
    public static boolean TRUST_ALL_CERT = false;

    /**
     * In milliseconds, applied to both connect and read.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * The body of a GET, or null on any failure.
     */
    public static String getMarsConfigContent(String url) {
        try {
            // Passes no context and no certificate file, so https uses the platform trust unless
            // TRUST_ALL_CERT is set.
            return get(null, url, null);
        } catch (Exception e) {
            BFDLog.e("get %s failed: %s", url, e.toString());
            return null;
        }
    }

    public static String get(Context context, String url, String cerFileName) throws Exception {
        return request(context, url, cerFileName, null);
    }

    public static String post(Context context, String url, String json, String cerFileName) throws Exception {
        return request(context, url, cerFileName, json);
    }

    private static String request(Context context, String url, String cerFileName, String json) throws Exception {
        // openConnection does not connect yet, so the settings below still take effect.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Must happen before any write or response read, since those open the connection.
            if (conn instanceof HttpsURLConnection) {
                secure((HttpsURLConnection) conn, context, cerFileName);
            }
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A null body leaves the default method, GET.
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                // Written as UTF-8, matching the charset in the header.
                out.write(json.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any other code, even another 2xx, throws: a 404 gives "HTTP 404 from " followed by
            // the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops at the end of the stream, where read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs even when a step above throws.
            conn.disconnect();
        }
    }

    private static void secure(HttpsURLConnection conn, Context context, String cerFileName) throws Exception {
        TrustManager[] trustManagers;
        if (TRUST_ALL_CERT) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } else if (context != null && !BFDUtils.isEmpty(cerFileName)) {
            // A missing asset throws to the caller.
            InputStream in = context.getAssets().open(cerFileName);
            Certificate certificate;
            try {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty key store, so the one entry "server" becomes the
            // only certificate trusted.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            trustManagers = factory.getTrustManagers();
        } else {
            // No socket factory is set, so the platform's trust applies.
            return;
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered.
        sslContext.init(null, trustManagers, null);
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
    }
}
