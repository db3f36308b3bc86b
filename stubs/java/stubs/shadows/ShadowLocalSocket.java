/*
 * Works with ShadowLocalServerSocket: connect() finds the server's port by name in its shared
 * PORTS map and opens a loopback TCP socket, while accept() hands the accepted socket in through
 * attach().
 */
package stubs.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for android.net.LocalSocket over a loopback TCP socket (see ShadowLocalServerSocket).
 * TCP can't carry descriptors, so descriptors set for sending go before the next write as lines
 * "FD <path>", the path of the file behind the descriptor (known for tuns from ShadowVpnBuilder).
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private Socket socket;
    private volatile FileDescriptor[] pending;

    @Implementation
    protected void __constructor__() {
    }

    void attach(Socket socket) {
        this.socket = socket;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        socket = new Socket("127.0.0.1", port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                sendPending();
                out.write(b, off, len);
            }

            @Override
            public void write(int b) throws IOException {
                sendPending();
                out.write(b);
            }

            private void sendPending() throws IOException {
                FileDescriptor[] fds = pending;
                pending = null;
                if (fds != null) {
                    for (FileDescriptor fd : fds) {
                        String path = ShadowVpnBuilder.pathOf(fd);
                        // A descriptor whose path ShadowVpnBuilder never recorded is dropped
                        // without error, where the Android class would pass every descriptor set
                        // for sending.
                        if (path != null) {
                            out.write(("FD " + path + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        pending = fds;
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
