/*
 * Checks the agent's HTTPS trust choices against a TLS AnalyticsServer that starts once for the
 * class and stops after it. The keystore https/server.p12 is found beside the merged assets
 * directory named in Robolectric's test_config.properties. reaches resets Configuration, sets the
 * trust-all switch and initialises with a random app key and an optional certificate asset. It
 * then sends one event and flushes it, so only that call's event can match.
 */
package com.brarizo.mobile;

import static com.brarizo.mobile.TestServer.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

import server.AnalyticsServer;

/**
 * The build makes a self-signed certificate for 127.0.0.1 (pom.xml, beside aapt): the server's
 * keystore, and the certificate among the app's assets. The server runs in the test's own JVM, whose
 * JDK TLS server and Robolectric's Conscrypt client do not agree, so both use the JDK's TLS here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpsTest {
    private static final String CERT = "test-server.cer";
    private static AnalyticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties config = new Properties();
        try (InputStream in = HttpsTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File keystore = new File(new File(config.getProperty("android_merged_assets")).getParentFile(), "https/server.p12");
        server = new AnalyticsServer(0, AnalyticsServer.ssl(keystore.getPath(), "secret"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        TestServer.resetConfiguration();
    }

    private boolean reaches(String cerFileName, boolean trustAll) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.resetConfiguration();
        BfdAgent.setTrustAllCert(trustAll);
        String appkey = UUID.randomUUID().toString();
        BfdAgent.onInit(app, appkey, "test", BfdAgent.HTTPS, "127.0.0.1", String.valueOf(server.getPort()), cerFileName, false);
        BfdAgent.userAction(app, "secure", new HashMap<String, Object>());
        BfdAgent.onKillProcess(app);
        // onKillProcess sends the event at once, so await only has to find it; a refused handshake
        // leaves the list empty.
        return !await(server, appkey, "secure", 1).isEmpty();
    }

    @Test
    public void httpsTrustsAllWhenToldOrTheConfiguredCertificateOnly() throws Exception {
        assertTrue(reaches(null, true));
        assertTrue(reaches(CERT, false));
        // With neither trust-all nor a certificate, the self-signed server must be refused, and no
        // event arrives.
        assertFalse(reaches(null, false));
    }
}
