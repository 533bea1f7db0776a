/*
 * Runs DnsVpnService under Robolectric with Tun shadows, writing raw packets built by PacketCodec
 * into Tun.device and reading the service's replies back, so queries pass through the service's
 * own loop to StubBackend's resolver. Robolectric records startService calls instead of running
 * them, so deliver builds the service once and passes each recorded intent to onStartCommand with
 * a rising start id. Tests cover UDP and TCP queries, upstream failure with failClosed on and off,
 * a default network change, the stop paths, and the boot start. After each test, stopService
 * brings the resolver back up, destroys the service and closes the tun device.
 */
package com.obvifen.app.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.AppTest
import com.obvifen.app.BuildConfig
import com.obvifen.app.R
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.data.StopReason
import com.obvifen.app.data.TokenStore
import com.obvifen.stub.StubBackend
import com.obvifen.stub.Tun
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/** Jobs 8–10: the service's own packet loop behind the TUN stand-in, against the stand-in resolver. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [Tun.BuilderShadow::class, Tun.PollShadow::class, Tun.ServiceShadow::class])
class DnsVpnServiceTest : AppTest() {
    /**
     * A getter, so a new TokenStore is built on each use.
     */
    private val store get() = TokenStore.create(context)
    /**
     * Null until the first deliver.
     */
    private var service: ServiceController<DnsVpnService>? = null
    /**
     * Increases on each delivery, as the system would number repeated starts.
     */
    private var startId = 0

    @After fun stopService() {
        StubBackend.setResolverUp(true)
        service?.destroy()
        Tun.device?.close()
    }

    /** Hands the service the intent the app just dispatched, as the system would. */
    private fun deliver() {
        // nextStartedService takes the oldest recorded start intent off Robolectric's queue.
        val intent = shadowOf(context as Application).nextStartedService
        // Only the first call builds and creates the service; later intents go to that same
        // instance.
        val s = service ?: Robolectric.buildService(DnsVpnService::class.java, intent).create().also { service = it }
        s.get().onStartCommand(intent, 0, ++startId)
    }

    private fun waitUntil(what: String, ok: () -> Boolean) {
        // Sleeps without idling the main looper, so ok must become true through the service's own
        // threads.
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "$what; state ${DnsVpnService.state.value}" }
            Thread.sleep(20)
        }
    }

    private fun start() {
        DnsVpnService.start(context, "tok-home-1", 1)
        deliver()
        waitUntil("not On") { DnsVpnService.state.value == VpnState.On }
    }

    private fun send(packet: ByteArray) = Tun.device.write(ByteBuffer.wrap(packet))

    private fun read(): ByteArray {
        val p = DatagramPacket(ByteArray(65535), 65535)
        // The ten-second timeout makes a missing reply fail with a timeout instead of hanging.
        Tun.device.socket().apply { soTimeout = 10_000 }.receive(p)
        // Trims the buffer to the bytes actually received.
        return p.data.copyOf(p.length)
    }

    private fun query(name: String) = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN)).toWire()

    /** A UDP query to the stub address, from the tun's own address, and its answer. */
    private fun ask(name: String, v6: Boolean = false): Message {
        // Sent from port 40000 to port 53; v6 picks the IPv6 address pair and leaves the query
        // type A.
        send(if (v6) PacketCodec.buildUdp(6, CLIENT6, STUB6, 40000, 53, query(name)) else PacketCodec.buildUdp(4, CLIENT4, STUB4, 40000, 53, query(name)))
        return Message(PacketCodec.parseUdp(read())!!.payload)
    }

    /**
     * Requires exactly one answer record, of type A; single throws otherwise.
     */
    private fun Message.a() = (getSection(Section.ANSWER).single() as ARecord).address.hostAddress

    @Test fun udpQueriesAreAnsweredThroughTheResolver() {
        val seen = CopyOnWriteArrayList<VpnState>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // With an unconfined dispatcher the collector runs at once, so it records the current Off
        // state and then each later change.
        scope.launch { DnsVpnService.state.collect { seen += it } }
        start()
        scope.cancel()
        assertEquals(listOf(VpnState.Off, VpnState.Connecting, VpnState.On), seen)
        assertEquals("93.184.215.14", ask("example.com.").a())
        // The query goes over IPv6, and the instance's rules answer the blocked name with 0.0.0.0.
        assertEquals("0.0.0.0", ask("ads.example.net.", v6 = true).a()) // blocked by the instance's rules
    }

    @Test fun tcpQueryIsAnsweredThroughTheStub() {
        start()
        fun tcp(flags: Int, seq: Long, ack: Long, payload: ByteArray = ByteArray(0)) =
            send(PacketCodec.buildTcp(4, CLIENT4, STUB4, 40001, 53, seq, ack, flags, 65535, payload, 1400))
        tcp(PacketCodec.TCP_SYN, 100, 0)
        val synAck = PacketCodec.parseTcp(read())!!
        // A SYN takes one sequence number, so the reply acknowledges 100 + 1 = 101.
        assertEquals(101L, synAck.ack)
        // The final handshake ACK also carries the length-prefixed query.
        tcp(PacketCodec.TCP_ACK, 101, synAck.seq + 1, DnsTcpFraming.encode(query("example.com.")))
        // Skips empty segments such as bare ACKs until one carries data.
        val data = generateSequence { PacketCodec.parseTcp(read())!! }.first { it.payload.isNotEmpty() }
        // readFrom strips the length prefix before the DNS message is parsed.
        assertEquals("93.184.215.14", Message(DnsTcpFraming.readFrom(data.payload.inputStream())).a())
    }

    @Test fun upstreamDownFailsClosedOrOpenThenRecovers() {
        start()
        // The underlying network's DNS server is a resolver on this machine, answering once.
        DatagramSocket(53, InetAddress.getByName("127.0.0.1")).use { dns ->
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            val net = cm.activeNetwork!!
            // Points the active network's DNS servers at the local socket, then reports the
            // network as available.
            shadowOf(cm).setLinkProperties(net, LinkProperties().apply { setDnsServers(listOf(dns.localAddress)) })
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
            thread {
                val p = DatagramPacket(ByteArray(512), 512).also(dns::receive)
                val r = Message(p.data.copyOf(p.length)).apply { header.setFlag(Flags.QR.toInt()) }
                r.addRecord(ARecord(r.question.name, DClass.IN, 60, InetAddress.getByName("192.0.2.7")), Section.ANSWER)
                dns.send(DatagramPacket(r.toWire(), r.toWire().size, p.socketAddress))
            }
            StubBackend.setResolverUp(false)
            store.failClosed = true
            // With the resolver down and failClosed set, the query gets SERVFAIL instead of an
            // answer.
            assertEquals(Rcode.SERVFAIL, ask("example.com.").rcode)
            assertEquals(VpnState.Degraded(failClosed = true), DnsVpnService.state.value)
            // The degraded notification is read by id 1.
            val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
            assertEquals(str(R.string.vpn_notification_degraded_closed), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            store.failClosed = false
            // With failClosed off, the query reaches the local socket and gets its one answer.
            assertEquals("192.0.2.7", ask("example.com.").a())
        }
        StubBackend.setResolverUp(true)
        // Once the resolver is back, answers come from it again and the state returns to On.
        assertEquals("93.184.215.14", ask("example.com.").a())
        assertEquals(VpnState.On, DnsVpnService.state.value)
    }

    @Test fun newDefaultNetworkAfterLossResetsTheUpstreamPool() {
        start()
        assertEquals("93.184.215.14", ask("example.com.").a())
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val old = cm.activeNetwork!!
        // Each callback sees the old network come and go, then a new network with id 7.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(old); it.onLost(old); it.onAvailable(ShadowNetwork.newInstance(7)) }
        // The pool reset is only visible in the "DnsVpn" log.
        assertTrue(ShadowLog.getLogsForTag("DnsVpn").any { it.msg.contains("resetting upstream pool") })
        // Queries still resolve after the reset.
        assertEquals("93.184.215.14", ask("example.com.").a())
    }

    @Test fun stopFromAppOrNotificationAndRevoke() {
        start()
        store.vpnDesired = true
        DnsVpnService.stop(context)
        deliver()
        assertEquals(VpnState.Off, DnsVpnService.state.value)
        // A stop from the app also clears vpnDesired.
        assertFalse(store.vpnDesired)

        start()
        // Sends the notification's only action, whose intent deliver then hands to the service.
        shadowOf(service!!.get()).lastForegroundNotification.actions.single().actionIntent.send()
        deliver()
        assertEquals(VpnState.Off, DnsVpnService.state.value)

        start()
        // Revocation is called directly; it stops the service and records REVOKED as the stop
        // reason.
        service!!.get().onRevoke()
        assertEquals(VpnState.Off, DnsVpnService.state.value)
        assertEquals(StopReason.REVOKED, store.lastStopReason)
    }

    @Test fun bootStartsWithTheStoredSession() {
        // An expired session ends the unattended start at once, without retries.
        store.token = "sess-expired"
        store.instanceId = 1
        store.vpnDesired = true
        // A null prepare result means VPN consent is already held.
        ShadowVpnService.setPrepareResult(null)
        DnsVpnService.startSelfProvision(context)
        deliver()
        // The expired session makes the service stop itself.
        waitUntil("401 not given up") { shadowOf(service!!.get()).isStoppedBySelf }

        // A fresh login against BuildConfig.BASE_URL gives the stored session a valid token.
        store.token = (ApiClient(BuildConfig.BASE_URL).login("alice@example.com", "alice-pass") as ApiResult.Success).value.token
        ShadowVpnService.setPrepareResult(Intent()) // consent not held: no start
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling runs the boot receiver; the peek below does not remove any intent.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(context as Application).peekNextStartedService())

        ShadowVpnService.setPrepareResult(null)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With consent held, the boot broadcast records a start that deliver hands over.
        deliver()
        waitUntil("not On") { DnsVpnService.state.value == VpnState.On }
        assertEquals("93.184.215.14", ask("example.com.").a())
    }

    private companion object {
        /**
         * The tun's own addresses and the stub resolver address, used as source and destination.
         */
        val CLIENT4 = InetAddress.getByName("10.111.222.1").address
        val STUB4 = InetAddress.getByName("10.111.222.53").address
        val CLIENT6 = InetAddress.getByName("fd6e:7d6e::1").address
        val STUB6 = InetAddress.getByName("fd6e:7d6e::53").address
    }
}
