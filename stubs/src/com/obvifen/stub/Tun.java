// Stand-in for the VPN's TUN device: shadows of VpnService.Builder (String overloads, establish()), of Os.poll and of VpnService.protect(DatagramSocket); the "tun" is a pair of connected UDP sockets on 127.0.0.1, one packet per datagram.
package com.obvifen.stub;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

public final class Tun {
    /** The test's end of the last established tun: write packets to it, receive the service's packets from it. */
    public static volatile DatagramChannel device;
    /** The service's ends, each with a stream that tells whether a packet waits; kept referenced, as a collected channel closes its fd. */
    static final Map<FileDescriptor, FileInputStream> serviceEnds = new ConcurrentHashMap<>();
    static final List<DatagramChannel> channels = new CopyOnWriteArrayList<>();

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject VpnService.Builder real;

        @Implementation protected VpnService.Builder addAddress(String a, int prefix) throws IOException { return real.addAddress(InetAddress.getByName(a), prefix); }

        @Implementation protected VpnService.Builder addRoute(String a, int prefix) throws IOException { return real.addRoute(InetAddress.getByName(a), prefix); }

        @Implementation protected VpnService.Builder addDnsServer(String a) throws IOException { return real.addDnsServer(InetAddress.getByName(a)); }

        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            DatagramChannel svc = DatagramChannel.open().bind(new InetSocketAddress(lo, 0)), dev = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            svc.connect(dev.getLocalAddress());
            dev.connect(svc.getLocalAddress());
            java.lang.reflect.Field f = svc.getClass().getDeclaredField("fd");
            f.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) f.get(svc);
            serviceEnds.put(fd, new FileInputStream(fd));
            channels.add(svc);
            device = dev;
            return new ParcelFileDescriptor(fd);
        }
    }

    /** Robolectric's VpnService shadow protects Sockets only; the real DatagramSocket overload needs Android's fd internals. */
    @Implements(VpnService.class)
    public static class ServiceShadow extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    @Implements(Os.class)
    public static class PollShadow {
        /** Waits in small steps until a tun end has a packet to read (POLLIN) or the timeout passes. */
        @Implementation protected static int poll(StructPollfd[] fds, int timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                int ready = 0;
                for (StructPollfd p : fds) {
                    FileInputStream in = serviceEnds.get(p.fd);
                    try {
                        p.revents = (short) (in != null && in.available() > 0 ? OsConstants.POLLIN : 0);
                    } catch (IOException e) {
                        p.revents = (short) OsConstants.POLLERR;
                    }
                    if (p.revents != 0) ready++;
                }
                if (ready > 0 || System.currentTimeMillis() >= end) return ready;
                Thread.sleep(5);
            }
        }
    }
}
