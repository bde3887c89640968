// Stand-in for the transporter, the data mover that the controller sends requests to: a server on this machine
// that reads each length-delimited PrimaryProtocol request and answers it with status replies from in-memory content.
package com.company.product.transporter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

public class TransporterServer implements AutoCloseable {

    /**
     * Answers one request: PROGRESS statuses, then one COMPLETED or FAILED status.
     */
    public interface CommandHandler {
        List<PrimaryProtocol.Status> handle(PrimaryProtocol.Request request);
    }

    private final Map<Integer, CommandHandler> handlers = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;

    /**
     * Listens on this machine at the port of the setting {@code nbr.transporter.port}, or at a free
     * port when it is unset.
     */
    public TransporterServer(final RepositoryStore repositories) throws IOException {
        this(repositories, new ProxmoxDriveStore());
    }

    /**
     * Also answers the Proxmox commands from the given VM drives.
     */
    public TransporterServer(final RepositoryStore repositories, final ProxmoxDriveStore proxmoxDrives) throws IOException {
        // Each command the transporter answers is registered here.
        handlers.put(Command.READ_OBJECT.getCode(), repositories::readObject);
        handlers.put(Command.CONSOLIDATE_REPOSITORY.getCode(), repositories::consolidate);
        handlers.put(Command.DOWNLOAD_OBJECT_FILE.getCode(), repositories::downloadFile);
        handlers.put(Command.READ_SKIP_LOG.getCode(), repositories::readSkipLog);
        handlers.put(Command.PROXMOX_CREATE_DIRTY_BITMAP.getCode(), proxmoxDrives::createDirtyBitmaps);
        handlers.put(Command.PROXMOX_DELETE_DIRTY_BITMAP.getCode(), proxmoxDrives::deleteDirtyBitmaps);
        handlers.put(Command.PROXMOX_CREATE_SNAPSHOT.getCode(), proxmoxDrives::createSnapshots);
        handlers.put(Command.PROXMOX_DELETE_SNAPSHOT.getCode(), proxmoxDrives::deleteSnapshots);
        serverSocket = new ServerSocket(Integer.getInteger("nbr.transporter.port", 0), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "transporter-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "transporter-request");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(final Socket socket) {
        try (socket) {
            PrimaryProtocol.Request request = PrimaryProtocol.Request.parseDelimitedFrom(socket.getInputStream());
            if (request == null) {
                return;
            }
            CommandHandler handler = handlers.get(request.getCommand());
            List<PrimaryProtocol.Status> statuses = handler != null ? handler.handle(request)
                    : List.of(failed(ErrorCode.COMMAND_NOT_SUPPORTED, "Unknown command " + request.getCommand()));
            OutputStream out = socket.getOutputStream();
            for (PrimaryProtocol.Status status : statuses) {
                status.writeDelimitedTo(out);
            }
        } catch (IOException ex) {
            // the controller went away
        }
    }

    public static PrimaryProtocol.Status failed(final Integer error, final String details) {
        return PrimaryProtocol.Status.newBuilder()
                .setState(PrimaryProtocol.Status.State.FAILED)
                .setError(error)
                .setResponseDetails(details)
                .build();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
