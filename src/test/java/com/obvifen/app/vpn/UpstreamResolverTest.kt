/*
 * Resolves one blocked and one allowed name through UpstreamResolver against the local
 * StubBackend. It checks the A answers together with the ports the resolver's sockets reached: 853
 * for DoT or 443 for DoH. The backend starts once per class and is reset before each test.
 */
package com.obvifen.app.vpn

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.stub.StubBackend
import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

@RunWith(AndroidJUnit4::class)
class UpstreamResolverTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = StubBackend.ensureStarted()
    }

    @Before fun reset() = StubBackend.reset()

    /** Resolves a blocked and an allowed name as DnsVpnService's resolver would; returns the A answers and the ports its sockets reached. */
    private fun resolve(bootstrap: String): Pair<List<String>, Set<Int>> {
        val sockets = mutableListOf<Socket>()
        // Sockets handed to the callback are kept only so their ports can be read after the
        // queries.
        val r = UpstreamResolver("tok-home-1", InetAddress.getAllByName(bootstrap).toList()) { sockets.add(it) }
        try {
            val answers = listOf("ads.example.net", "example.com").map { n ->
                val q = Message.newQuery(Record.newRecord(Name.fromString("$n."), Type.A, DClass.IN))
                val a = Message(r.resolve(q.toWire())!!)
                assertEquals(q.header.id, a.header.id)
                a.getSection(Section.ANSWER).joinToString { it.rdataToString() }
            }
            // Socket.getPort gives 0 for a socket that never connected, so those are dropped and
            // only reached ports remain.
            return answers to sockets.map { it.port }.filter { it != 0 }.toSet()
        } finally {
            r.close()
        }
    }

    @Test fun resolvesOverDot() =
        assertEquals(listOf("0.0.0.0", "93.184.215.14") to setOf(853), resolve("dns.dns-filter.example"))

    /** Nothing listens on 127.0.0.2:853, so each query falls back to DoH at dns.upstream.example. */
    @Test fun fallsBackToDoh() =
        assertEquals(listOf("0.0.0.0", "93.184.215.14") to setOf(443), resolve("127.0.0.2"))
}
