package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.TransporterConstants;

/**
 * A transporter, the data mover that the controller sends requests to: where it listens and how
 * much it logs.
 */
@SuppressWarnings("nls")
public class Transporter {

    private final String host;
    private final int port;
    private TransporterConstants.LOGGING_LEVEL loggingLevel = TransporterConstants.LOGGING_LEVEL.INFO;

    /**
     * The transporter that the settings name: {@code nbr.transporter.host} (this machine when
     * unset) and {@code nbr.transporter.port}.
     */
    public Transporter() {
        this(System.getProperty("nbr.transporter.host", "localhost"), Integer.getInteger("nbr.transporter.port", 0));
    }

    public Transporter(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public TransporterConstants.LOGGING_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    public Transporter setLoggingLevel(final TransporterConstants.LOGGING_LEVEL loggingLevel) {
        this.loggingLevel = loggingLevel;
        return this;
    }
}
