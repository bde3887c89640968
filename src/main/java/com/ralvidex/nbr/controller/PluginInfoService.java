/*
 * A single shared instance gives read-only settings from system properties and level-specific
 * logging methods, each of which passes its level to the private log method. log looks up a
 * java.util.logging logger per component, named "nbr." plus the lowercased enum name, so GENERAL
 * logs to nbr.general. The overloads that take a Throwable pass no arguments, so their message
 * text is logged as it is, with no MessageFormat processing.
 */
package com.ralvidex.nbr.controller;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's logging and settings. Messages are {@code MessageFormat} patterns; a pattern is
 * formatted only when arguments are given, and a trailing throwable argument is logged as the
 * exception.
 */
@SuppressWarnings("nls")
public final class PluginInfoService {

    public enum Component {
        GENERAL, PROXMOX, TRANSPORTER, AWS, HYPERV, NUTANIX, VME, WSDK
    }

    private static final PluginInfoService SERVICE = new PluginInfoService();

    private PluginInfoService() {
    }

    public static PluginInfoService getService() {
        return SERVICE;
    }

    /**
     * The product name, part of the name-based ids of folders.
     */
    public String getProductName() {
        return System.getProperty("nbr.product.name", "NBR");
    }

    /**
     * The time limit of the Proxmox guest fs-freeze calls in minutes, or null when not set.
     */
    public Integer getProxmoxFsfreezeApiTimeOut() {
        // Integer.getInteger also returns null when the property is set but is not a valid
        // integer.
        return Integer.getInteger("nbr.proxmox.fsfreeze.timeout");
    }

    public void debug(Component component, String pattern, Object... args) {
        // The null throwable can still be replaced in log by a Throwable passed as the last
        // argument.
        log(Level.FINE, component, pattern, null, args);
    }

    public void debug(Component component, String message, Throwable th) {
        log(Level.FINE, component, message, th);
    }

    public void debug(Component component, Throwable th) {
        // The throwable's toString becomes the message, and a null throwable logs the text "null".
        log(Level.FINE, component, String.valueOf(th), th);
    }

    public void info(Component component, String pattern, Object... args) {
        log(Level.INFO, component, pattern, null, args);
    }

    public void warn(Component component, String pattern, Object... args) {
        log(Level.WARNING, component, pattern, null, args);
    }

    public void warn(Component component, String message, Throwable th) {
        log(Level.WARNING, component, message, th);
    }

    public void warn(Component component, Throwable th) {
        log(Level.WARNING, component, String.valueOf(th), th);
    }

    public void error(Component component, String pattern, Object... args) {
        log(Level.SEVERE, component, pattern, null, args);
    }

    public void error(Component component, String message, Throwable th) {
        log(Level.SEVERE, component, message, th);
    }

    public void error(Component component, Throwable th) {
        log(Level.SEVERE, component, String.valueOf(th), th);
    }

    private static void log(Level level, Component component, String pattern, Throwable th, Object... args) {
        Logger logger = Logger.getLogger("nbr." + component.name().toLowerCase());
        // Returning here, before formatting, skips the MessageFormat work for levels that are
        // turned off.
        if (!logger.isLoggable(level)) {
            return;
        }
        // The trailing throwable also stays in args, so the pattern can still print it by index,
        // such as {1} in a call with two arguments.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            th = (Throwable) args[args.length - 1];
        }
        // With arguments, single quotes in the pattern act as MessageFormat quoting. Without
        // arguments the same pattern is logged unchanged.
        String message = args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
        logger.log(level, message, th);
    }
}
