/*
 * Wraps one vCenter session and derives everything else from it on each call: API version and type
 * from the service content, host and port from the connection URL, and datastore file access over
 * HTTP. getFile and putFile both go through open, which builds the "/folder" URL with encoded
 * query values and attaches the session cookie. check then turns any non-2xx status into an
 * IOException, which the public methods report as INTERNAL_ERROR. The new*Object methods only wrap
 * bare ids such as "host-12" into typed references on this connection.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The connection to a vCenter: its yavijava service instance, the address that its storage
 * policy (SPBM) service is reached at, and the datastore files, which vCenter serves over HTTP
 * at "/folder/path?dcPath=datacenter&amp;dsName=datastore" for the session's cookie.
 */
@SuppressWarnings("nls")
public class VcloudService {

    /**
     * The only state; nothing is cached, so each getter reads from the live connection.
     */
    private final ServiceInstance serviceInstance;

    public VcloudService(final ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public ServerConnection getServerConnection() {
        return serviceInstance.getServerConnection();
    }

    /**
     * The API version of the vCenter, e.g. "6.7".
     */
    public String getApiVersion() throws ActionException {
        // getAbout throws INTERNAL_ERROR when the service content is missing, so callers get an
        // ActionException and not a null version.
        return getAbout().getApiVersion();
    }

    /**
     * "VirtualCenter" for a vCenter, "HostAgent" for a host.
     */
    public String getApiType() throws ActionException {
        return getAbout().getApiType();
    }

    public String getHost() {
        return getServerConnection().getUrl().getHost();
    }

    public int getPort() {
        final URL url = getServerConnection().getUrl();
        // A URL without an explicit port reports -1; for an https URL the default 443 is returned
        // instead.
        return -1 == url.getPort() ? url.getDefaultPort() : url.getPort();
    }

    /**
     * The content of a datastore file, or null when the datastore has no such file.
     */
    public ByteString getFile(final String datacenterName, final String datastoreName, final String relativePath)
            throws ActionException {
        try {
            final HttpURLConnection connection = open(datacenterName, datastoreName, relativePath);
            try {
                // A 404 returns null before check runs, so a missing file is not an error; any
                // other non-2xx status fails in check.
                if (HttpURLConnection.HTTP_NOT_FOUND == connection.getResponseCode()) {
                    return null;
                }
                check(connection, relativePath);
                try (InputStream in = connection.getInputStream()) {
                    // The whole body is read into memory as one ByteString.
                    return ByteString.readFrom(in);
                }
            } finally {
                // Runs on every path, including the null return for a missing file.
                connection.disconnect();
            }
        } catch (IOException ex) {
            // Network errors and non-2xx statuses raised by check both end up as INTERNAL_ERROR
            // carrying the IOException.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    public void putFile(final String datacenterName, final String datastoreName, final String relativePath,
                        final ByteString content) throws ActionException {
        try {
            final HttpURLConnection connection = open(datacenterName, datastoreName, relativePath);
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // The length comes from the content size and must be set before getOutputStream;
                // the body then streams without being buffered.
                connection.setFixedLengthStreamingMode(content.size());
                try (OutputStream out = connection.getOutputStream()) {
                    content.writeTo(out);
                }
                // The status is read only after the body is written and the stream closed, which
                // completes the request.
                check(connection, relativePath);
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    public HostSystem newHostObject(final String hostMor) {
        // Only wraps the id in a reference; nothing here checks that such a host exists.
        return new HostSystem(getServerConnection(), newMor("HostSystem", hostMor));
    }

    public ClusterComputeResource newClusterObject(final String clusterMor) {
        return new ClusterComputeResource(getServerConnection(), newMor("ClusterComputeResource", clusterMor));
    }

    public ResourcePool newResourcePoolObject(final String resourcePoolMor) {
        return new ResourcePool(getServerConnection(), newResourcePoolMor(resourcePoolMor));
    }

    /**
     * Static so that code without a service instance can build pool references, as Vm.restore
     * does.
     */
    public static ManagedObjectReference newResourcePoolMor(final String resourcePoolMor) {
        return newMor("ResourcePool", resourcePoolMor);
    }

    private static ManagedObjectReference newMor(final String type, final String value) {
        final ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }

    private AboutInfo getAbout() throws ActionException {
        // A null service content is reported as "vCenter is not reachable".
        final ServiceContent content = serviceInstance.getServiceContent();
        if (null == content) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "vCenter is not reachable");
        }
        return content.getAbout();
    }

    private HttpURLConnection open(final String datacenterName, final String datastoreName,
                                   final String relativePath) throws IOException {
        final URL url = getServerConnection().getUrl();
        final URL file;
        try {
            // The multi-argument URI constructor quotes illegal path characters, so "vm 1/vm
            // 1.nvram" becomes "/folder/vm%201/vm%201.nvram". The query is appended separately
            // with encodeQueryValue. A port of -1 leaves the port out of the URL.
            file = new URL(new URI(url.getProtocol(), null, url.getHost(), url.getPort(), "/folder/" + relativePath,
                    null, null).toString()
                    + "?dcPath=" + encodeQueryValue(datacenterName) + "&dsName=" + encodeQueryValue(datastoreName));
        } catch (URISyntaxException ex) {
            // A malformed path surfaces as an IOException, so callers handle it like any other
            // transfer failure.
            throw new IOException(ex);
        }
        // The cast holds because the URL keeps the connection's http or https protocol.
        final HttpURLConnection connection = (HttpURLConnection) file.openConnection();
        // The session cookie without its attributes: vmware_soap_session="..."
        connection.setRequestProperty("Cookie",
                getServerConnection().getVimService().getWsc().getCookie().split(";")[0]);
        return connection;
    }

    private static String encodeQueryValue(final String value) throws IOException {
        // URLEncoder encodes a space as "+", which is replaced so "Data Center" is sent as
        // "Data%20Center".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static void check(final HttpURLConnection connection, final String relativePath) throws IOException {
        final int code = connection.getResponseCode();
        // Integer division accepts 200 to 299: 201 passes, while 302 or 500 throws.
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " for datastore file " + relativePath);
        }
    }
}
