/*
 * Each establish() call publishes its builder and tun file through last() and lastTun(), and
 * records the tun descriptor's path in PATHS, so ShadowLocalSocket can turn a descriptor set for
 * sending into that path.
 */
package stubs.shadows;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for VpnService.Builder, whose String overloads fail on the JVM and whose establish()
 * gives null under Robolectric. It records what the app asks for; establish() gives a descriptor of
 * an empty temp file playing the tun (bytes appended to it count as received traffic for the agent
 * stand-in) and, as the system does, adds a network with the VPN transport.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final int VPN_NET_ID = 77;
    private static final Map<FileDescriptor, String> PATHS = Collections.synchronizedMap(new WeakHashMap<FileDescriptor, String>());
    private static volatile ShadowVpnBuilder last;
    private static volatile File lastTun;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public int mtu;
    @RealObject
    private VpnService.Builder realBuilder;

    /** The tun file's descriptor; its close closes the file (the framework's close needs JDK internals). */
    static class TunDescriptor extends ParcelFileDescriptor {
        private final RandomAccessFile file;

        TunDescriptor(File tun) throws IOException {
            super(new FileDescriptor());
            file = new RandomAccessFile(tun, "rw");
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            try {
                return file.getFD();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws IOException {
            file.close();
        }

        @Override
        protected void finalize() {
        }
    }

    public static ShadowVpnBuilder last() {
        return last;
    }

    public static File lastTun() {
        return lastTun;
    }

    static String pathOf(FileDescriptor fd) {
        return PATHS.get(fd);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // No check is made on the address or prefix length, whereas the Android builder throws
        // IllegalArgumentException for an invalid address or prefix; any string is recorded as
        // given.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        File tun = Files.createTempFile("tun", ".dev").toFile();
        tun.deleteOnExit();
        lastTun = tun;
        ParcelFileDescriptor pfd = new TunDescriptor(tun);
        PATHS.put(pfd.getFileDescriptor(), tun.getAbsolutePath());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network vpn = ShadowNetwork.newInstance(VPN_NET_ID);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        return pfd;
    }
}
