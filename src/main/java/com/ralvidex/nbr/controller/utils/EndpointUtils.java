package com.ralvidex.nbr.controller.utils;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.ralvidex.nbr.controller.PluginInfoService;

/**
 * What the controller reads from the cloud endpoints of repositories.
 */
@SuppressWarnings("nls")
public final class EndpointUtils {

    private static final int TIMEOUT_MILLIS = 10000;

    private EndpointUtils() {
    }

    /**
     * The key the transporter pins for an https endpoint: {@code sha256//} and the Base64 SHA-256
     * digest of the public key the endpoint presents in a TLS handshake.
     *
     * @return null when the endpoint can't be reached or its certificate is not trusted
     */
    public static String getPinnedKeyFromEndpoint(final String endpoint) {
        try {
            URI uri = URI.create(endpoint);
            try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort()), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
                socket.startHandshake();
                Certificate certificate = socket.getSession().getPeerCertificates()[0];
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
                return "sha256//" + Base64.getEncoder().encodeToString(digest);
            }
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Cannot read the pinned key of {0}: {1}", endpoint, ex.getMessage());
            return null;
        }
    }
}
