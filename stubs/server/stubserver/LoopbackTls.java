package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for a server certificate on loopback: a key pair and self-signed certificate for
 * 127.0.0.1 that the JDK's keytool makes once a run. The test device trusts that one certificate (as
 * a device with the stand-in's certificate installed would), so https clients that take nothing else
 * (AppAuth's token requests) reach StubServer's TLS port with their checks in force.
 */
public final class LoopbackTls {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static SSLContext context;

    /** The server's and the device's TLS set-up; the first call makes the device trust the certificate. */
    public static synchronized SSLContext context() {
        if (context == null) {
            try {
                File file = File.createTempFile("loopback", ".p12");
                file.delete();
                String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "EC",
                        "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                        .redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes());
                if (process.waitFor() != 0) {
                    throw new IllegalStateException("keytool: " + output);
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in, PASSWORD);
                }
                file.delete();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, PASSWORD);
                Certificate certificate = keys.getCertificate("loopback");
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("loopback", certificate);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(trusted);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
                context = tls;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return context;
    }

    private LoopbackTls() {
    }
}
