/*
 * Wraps another SSLSocketFactory, so each socket it makes is limited to TLS 1.1 and 1.2 when it
 * supports either. Each createSocket overload delegates and passes the result through enableTls,
 * and cipher-suite queries go to the delegate unchanged. The static handshake helper adds
 * host-name checking on every API level.
 */
package com.selsafen.sip.media.iqdialer.call.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Factory that builds the sockets and answers the cipher-suite queries.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Completes the handshake and checks that the server's certificate is issued for host: an
     * SSLSocket by itself checks only that a trusted authority issued it.
     */
    public static void handshake(SSLSocket socket, String host) throws IOException {
        // On API 24 and above, the name check is set as the HTTPS endpoint identification
        // algorithm, so the handshake itself fails on a mismatch.
        if (Build.VERSION.SDK_INT >= 24) {
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
        }
        // Started explicitly, so a failure surfaces here rather than on the first read or write.
        socket.startHandshake();
        // Below API 24 the same check runs after the handshake, using the default HTTPS hostname
        // verifier on the session's certificate.
        if (Build.VERSION.SDK_INT < 24 && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
            throw new SSLPeerUnverifiedException("certificate is not for " + host);
    }

    /**
     * Returns the socket it was given; null and non-SSL sockets pass through untouched.
     */
    private static Socket enableTls(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Narrows the versions only when the socket supports at least one of the two;
            // otherwise it keeps its defaults.
            if (hasTlsProtocol(sslSocket))
				sslSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
    
    
    /**
     * Returns true as soon as either TLSv1.1 or TLSv1.2 appears in the supported list.
     */
    private static boolean hasTlsProtocol(SSLSocket sslSocket){
    	System.out.println("__prova__ :: "+sslSocket.getSupportedProtocols().toString());
    	for(String s : sslSocket.getSupportedProtocols())
			if(s.equals("TLSv1.1") || s.equals("TLSv1.2"))
			    return true;
        return false; 
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {        
        return enableTls(delegate.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {        
        return enableTls(delegate.createSocket(s, i, inetAddress, i2));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {        
        return enableTls(delegate.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {        
        return enableTls(delegate.createSocket(inetAddress, i, inetAddress2, i2));
    }

    /**
     * Also restricts a socket layered over an existing connection.
     */
    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {       
        return enableTls(delegate.createSocket(socket, s, i, flag));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }   

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

 }
