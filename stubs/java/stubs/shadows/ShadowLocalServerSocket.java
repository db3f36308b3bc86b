package stubs.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's abstract UNIX socket, which Robolectric can't create ("socket not
 * created"): a loopback TCP server. Its port is written to ${TMPDIR:-/tmp}/localsocket/NAME.port so
 * that the agent stand-in (stubs/agent/lightwanap) can connect; a second server of the same name
 * in this JVM fails as on a device.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    private ServerSocket server;
    private String name;

    static File portFile(String name) {
        String tmp = System.getenv("TMPDIR");
        return new File(new File(tmp == null || tmp.isEmpty() ? "/tmp" : tmp, "localsocket"), name + ".port");
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (PORTS.containsKey(name)) {
            throw new IOException("Address already in use: " + name);
        }
        this.name = name;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        PORTS.put(name, server.getLocalPort());
        File file = portFile(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.attach(server.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        if (name != null && PORTS.remove(name) != null) {
            portFile(name).delete();
        }
        server.close();
    }
}
