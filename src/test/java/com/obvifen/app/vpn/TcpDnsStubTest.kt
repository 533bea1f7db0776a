package com.obvifen.app.vpn

import com.obvifen.app.vpn.PacketCodec.TCP_ACK
import com.obvifen.app.vpn.PacketCodec.TCP_RST
import com.obvifen.app.vpn.PacketCodec.TCP_SYN
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TcpDnsStubTest {
    private val out = mutableListOf<PacketCodec.TcpSegment>()
    private val pending = mutableListOf<Pair<ByteArray, (ByteArray?) -> Unit>>()
    private var now = 0L
    /**
     * Each emitted packet is parsed back with parseTcp, and the !! fails the test if the stub ever
     * sends one that does not parse.
     */
    private val stub = TcpDnsStub(1500, { out += PacketCodec.parseTcp(it)!! }, { q, deliver -> pending += q to deliver }, clock = { now })

    private fun seg(flags: Int, seq: Long, ack: Long = 0, payload: ByteArray = ByteArray(0), mss: Int? = null) = stub.onSegment(
        PacketCodec.parseTcp(PacketCodec.buildTcp(4, byteArrayOf(10, 0, 0, 2), byteArrayOf(10, 0, 0, 53), 40000, 53, seq, ack, flags, 65535, payload, mss))!!,
    )

    /**
     * Joins the payloads of data-carrying segments in emit order, which gives the byte stream the
     * client would reassemble; the SYN-ACK and bare ACKs add nothing.
     */
    private fun sent() = out.filter { it.payload.isNotEmpty() }.fold(ByteArray(0)) { all, s -> all + s.payload }

    @Test fun handshakePipelinedQueriesAndRetransmit() {
        seg(TCP_SYN, 1000, mss = 100)
        val synAck = out.single()
        assertEquals(TCP_SYN or TCP_ACK, synAck.flags)
        // 1001 is the client's initial sequence 1000 plus one for its SYN.
        assertEquals(1001L, synAck.ack)
        assertEquals(1460, synAck.mss)
        val q1 = ByteArray(12) { 1 }
        val q2 = ByteArray(17) { 2 }
        // two queries in one segment are both resolved
        seg(TCP_ACK, 1001, synAck.seq + 1, DnsTcpFraming.encode(q1) + DnsTcpFraming.encode(q2))
        assertEquals(listOf(q1.toList(), q2.toList()), pending.map { it.first.toList() })
        // answered out of order: framed in the order they come, cut to the client's MSS
        val a1 = ByteArray(20) { 3 }
        val a2 = ByteArray(150) { 4 }
        pending[1].second(a2)
        pending[0].second(a1)
        val stream = DnsTcpFraming.encode(a2) + DnsTcpFraming.encode(a1)
        assertArrayEquals(stream, sent())
        assertTrue(out.all { it.payload.size <= 100 })

        // nothing acknowledged: a second later the same bytes go out again from the first unacked byte
        out.clear()
        now += 1000
        stub.onTick()
        assertArrayEquals(stream, sent())
        assertEquals(synAck.seq + 1, out.first().seq)
        // all acknowledged: no more retransmits
        seg(TCP_ACK, 1001L + 33, synAck.seq + 1 + stream.size)
        out.clear()
        now += 1000
        stub.onTick()
        assertTrue(out.isEmpty())
    }

    @Test fun unknownFlowIsReset() {
        seg(TCP_ACK, 5, ack = 777)
        val rst = out.single()
        assertEquals(TCP_RST, rst.flags)
        assertEquals(777L, rst.seq)
        out.clear()
        seg(TCP_RST, 5)
        assertTrue(out.isEmpty())
    }
}
