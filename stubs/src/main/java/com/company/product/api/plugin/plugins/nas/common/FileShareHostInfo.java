// Stand-in for the product's file share host model: how a transporter reaches a NAS share.
package com.company.product.api.plugin.plugins.nas.common;

public class FileShareHostInfo {

    public enum ConnectionType { CIFS, NFS }

    private ConnectionType connectionType;
    private String path;
    private String username;
    private String password;
    private String advancedMountOptions;

    public ConnectionType getConnectionType() { return connectionType; }
    public FileShareHostInfo setConnectionType(final ConnectionType type) { this.connectionType = type; return this; }

    public String getPath() { return path; }
    public FileShareHostInfo setPath(final String path) { this.path = path; return this; }

    public String getUsername() { return username; }
    public FileShareHostInfo setUsername(final String username) { this.username = username; return this; }

    public String getPassword() { return password; }
    public FileShareHostInfo setPassword(final String password) { this.password = password; return this; }

    public String getAdvancedMountOptions() { return advancedMountOptions; }
    public FileShareHostInfo setAdvancedMountOptions(final String options) { this.advancedMountOptions = options; return this; }
}
