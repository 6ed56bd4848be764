/*
 * Extends the Apache HttpClient SSLSocketFactory so that its sockets come from a TLS SSLContext
 * built in this class, with a key manager over the given keystore and its own trust manager. The
 * unconnected createSocket() builds a new context on every call, while the layered createSocket
 * reuses one context that is created on first use and cached in a field. connectSocket takes a
 * socket, or makes one, then binds it if asked, connects with the timeouts read from HttpParams,
 * and returns it. Equality depends only on the class, so any two instances count as equal.
 */
package com.brilario.android.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Модификация org.apache.http.conn.ssl.SSLSocketFactory
 * <p/>
 * Класс отличается тем, что стандартный накладывает запрет на HTTPS протоколы с
 * самоподписанными сертификатами.
 */
public class EasySSLProtocolSocketFactory extends SSLSocketFactory {

    private final HostNameResolver nameResolver = null;
    /**
     * Starts as null and is filled by getSSLContext on its first call, then reused by the layered
     * createSocket.
     */
    private SSLContext sslcontext = null;
    private KeyStore ks;
    private String pass;

    /**
     * The parent constructor gets the keystore and password too, but they are also kept here
     * because every context this class uses is built by createEasySSLContext from these two
     * fields.
     */
    public EasySSLProtocolSocketFactory(KeyStore ks, String pass) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(ks, pass);
        this.ks = ks;
        this.pass = pass;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The result is an unconnected socket; connectSocket then binds and connects it.
        return createEasySSLContext(ks, pass).getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(final Socket socket, final String host, final int port, final InetAddress localAddress,
                                int localPort, final HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (host == null) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null.");
        }
        // A socket passed in by the caller must be an SSLSocket, or this cast throws
        // ClassCastException.
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());
        // Binding happens only when a local address or a positive port is given; with null and 0
        // the connect call picks both.
        if ((localAddress != null) || (localPort > 0)) {

            // we need to bind explicitly
            if (localPort < 0) {
                // A negative port becomes 0, which InetSocketAddress takes as any free local port.
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }
        // A value of 0 for either timeout means the socket waits with no limit.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress;
        if (this.nameResolver != null) {
            remoteAddress = new InetSocketAddress(this.nameResolver.resolve(host), port);
        } else {
            remoteAddress = new InetSocketAddress(host, port);
        }
        try {
            // The caller sees a timeout as ConnectTimeoutException, the type HttpClient expects
            // for connect failures.
            sslsock.connect(remoteAddress, connTimeout);
        } catch (SocketTimeoutException ex) {
            throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
        }
        // The read timeout is set only after connecting, so it limits reads and not the connect
        // itself.
        sslsock.setSoTimeout(soTimeout);
        return sslsock;
    }

    private static SSLContext createEasySSLContext(KeyStore ks, String password) {
        try {
            SSLContext context;
            context = SSLContext.getInstance("TLS");
            // A null keystore passes null key managers, so SSLContext falls back to its default
            // ones; the null last argument lets it choose the default SecureRandom.
            context.init(ks != null ? new javax.net.ssl.KeyManager[]{new KeyManager(ks, password)} : null, new javax.net.ssl.TrustManager[]
                    {new TrustManager()}, null);
            return context;
        } catch (Exception e) {
            // Any setup failure becomes an unchecked exception that keeps only the cause's text.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Lazily creates the SSLContext.
     */
    private SSLContext getSSLContext() {
        if (sslcontext == null) {
            sslcontext = createEasySSLContext(ks, pass);
        }
        return sslcontext;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Wraps an existing connected socket, for example one already opened to a proxy, in TLS
        // for the given host; when autoClose is true, closing the TLS socket also closes the
        // socket underneath.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        // The keystore is not compared, so two factories built from different keystores are still
        // equal; hashCode follows the same rule.
        return ((obj != null) && obj.getClass().equals(EasySSLProtocolSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return EasySSLProtocolSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket arg0) throws IllegalArgumentException {
        // Answers true for any socket, including null, without looking at the argument.
        return true;
    }

    private static class TrustManager implements X509TrustManager {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Any caller that asks for accepted issuers gets UnsupportedOperationException instead
            // of an array.
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] cert, String authType) {
        }
    }

    /**
     * Supplies the client certificate and private key from the keystore during the TLS handshake.
     */
    private static class KeyManager implements X509KeyManager {

        private KeyStore ks;
        private String pass;

        private KeyManager(KeyStore ks, String pass) {
            this.ks = ks;
            this.pass = pass;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            // The chain holds just the one certificate stored under the alias; if the alias has no
            // certificate, its only element is null.
            X509Certificate[] arr = new X509Certificate[1];
            try {
                arr[0] = (X509Certificate) this.ks.getCertificate(alias);
            } catch (KeyStoreException e) {
                throw new RuntimeException(e);
            }
            return arr;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            try {
                // The key is unlocked with the same password that was given for the keystore.
                return (PrivateKey) this.ks.getKey(alias, pass.toCharArray());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // The alias "client pair" is returned whatever key types or issuers the server asks
            // for, so client authentication works only if the keystore has an entry under that
            // exact name.
            return "client pair";
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // Returns null, so this manager never offers a key on the server side.
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[0];
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[0];
        }
    }
}
