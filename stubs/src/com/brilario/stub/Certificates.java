package com.brilario.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in back office (stubs/): its certificates, all made in memory when it starts. A CA key
 * pair signs the server's TLS certificate and each client certificate issued for an enrolment
 * token; the server knows a client by the very certificate it issued. The JDK has no public
 * certificate builder, so X.509 v1 certificates are written here in DER and signed with
 * SHA256withRSA.
 */
final class Certificates {

    /** The alias and password under which the app reads its key store (SecureHttpClient). */
    static final String CLIENT_ALIAS = "client pair";
    static final char[] CLIENT_PASSWORD = "1111".toCharArray();

    private static final byte[] SHA256_WITH_RSA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b};
    private static final byte[] CN = {0x55, 4, 3};
    private static final byte[] O = {0x55, 4, 10};

    private final SecureRandom random = new SecureRandom();
    private final KeyPair ca = keyPair();
    private final byte[] caName = name("Back office CA", null);
    private final X509Certificate caCert = sign(caName, ca.getPublic());
    private final Set<X509Certificate> issued = ConcurrentHashMap.newKeySet();

    /** TLS context of both ports: the server's key, and any client certificate let through. */
    final SSLContext tls;

    Certificates() throws GeneralSecurityException, java.io.IOException {
        KeyPair server = keyPair();
        char[] password = new BigInteger(64, random).toString(36).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", server.getPrivate(), password,
                new Certificate[]{sign(name("127.0.0.1", null), server.getPublic()), caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        tls = SSLContext.getInstance("TLS");
        // A client certificate is judged by the request handler (403), not by the handshake.
        tls.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{caCert};
            }
        }}, null);
    }

    /**
     * A new key pair and its certificate for the agent cn of the distributor o, as the PKCS12 key
     * store the app stores.
     */
    byte[] issue(String cn, String o) throws GeneralSecurityException, java.io.IOException {
        KeyPair pair = keyPair();
        X509Certificate cert = sign(name(cn, o), pair.getPublic());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(CLIENT_ALIAS, pair.getPrivate(), CLIENT_PASSWORD, new Certificate[]{cert, caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, CLIENT_PASSWORD);
        issued.add(cert);
        return out.toByteArray();
    }

    boolean isIssued(Certificate cert) {
        return cert != null && issued.contains(cert);
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate of key for subject, issued and signed by the CA. */
    private X509Certificate sign(byte[] subject, PublicKey key) {
        try {
            byte[] alg = der(0x30, der(0x06, SHA256_WITH_RSA), new byte[]{5, 0});
            long now = System.currentTimeMillis();
            byte[] tbs = der(0x30, der(0x02, new BigInteger(63, random).toByteArray()), alg, caName,
                    der(0x30, time(now - 86400000L), time(now + 3650L * 86400000L)), subject, key.getEncoded());
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(ca.getPrivate());
            s.update(tbs);
            byte[] cert = der(0x30, tbs, alg, der(0x03, new byte[1], s.sign()));
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A distinguished name CN=cn[, O=o]. */
    private static byte[] name(String cn, String o) {
        byte[] common = rdn(CN, cn);
        return o == null ? der(0x30, common) : der(0x30, rdn(O, o), common);
    }

    private static byte[] rdn(byte[] oid, String value) {
        return der(0x31, der(0x30, der(0x06, oid), der(0x0c, value.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, f.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** A DER element: tag, definite length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            int bytes = (39 - Integer.numberOfLeadingZeros(n)) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(n >> (8 * i));
            }
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
