package com.obvifen.app.vpn

import java.io.EOFException
import java.io.FilterInputStream
import java.io.InputStream
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/** The wire rules under the VPN: IP/UDP/TCP codec, DNS header edits, TCP framing. */
class PacketRulesTest {
    private val a4 = InetAddress.getByName("10.0.0.2").address
    private val b4 = InetAddress.getByName("10.111.222.53").address
    private val a6 = InetAddress.getByName("fd00::2").address
    private val b6 = InetAddress.getByName("fd6e:7d6e::53").address

    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    @Test fun packetCodec() {
        // RFC 1071 sum of a known IPv4 header
        val known = "450000730000400040110000c0a80001c0a800c7".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals(0xB861, PacketCodec.internetChecksum(known))

        // IPv4 UDP with an odd payload: both checksums verify (sum to zero) and it parses back
        val payload = ByteArray(13) { it.toByte() }
        val u = PacketCodec.buildUdp(4, a4, b4, 5353, 53, payload)
        assertEquals(0, PacketCodec.internetChecksum(u.copyOfRange(0, 20)))
        assertEquals(0, PacketCodec.internetChecksum(a4 + b4 + byteArrayOf(0, 17) + u16(21), u.copyOfRange(20, u.size)))
        val d = PacketCodec.parseUdp(u + ByteArray(6))!! // link padding after the total length is ignored
        assertEquals(5353, d.srcPort)
        assertArrayEquals(b4, d.dstAddr)
        assertArrayEquals(payload, d.payload)
        assertNull(PacketCodec.parseUdp(u.copyOf(u.size - 1)))
        // IHL 6: the UDP header follows 4 bytes of options
        val opt = u.copyOfRange(0, 20) + byteArrayOf(1, 1, 1, 1) + u.copyOfRange(20, u.size)
        opt[0] = 0x46; opt[3] = opt.size.toByte()
        assertArrayEquals(payload, PacketCodec.parseUdp(opt)!!.payload)
        // fragments: more-fragments flag, or a fragment offset, is rejected
        assertNull(PacketCodec.parseUdp(u.copyOf().also { it[6] = 0x20 }))
        assertNull(PacketCodec.parseUdp(u.copyOf().also { it[6] = 0; it[7] = 1 }))

        // IPv6 TCP SYN with MSS: the checksum over the v6 pseudo-header verifies, MSS and seqLen parse
        val t = PacketCodec.buildTcp(6, a6, b6, 40000, 53, 0xFFFF_FFFFL, 0, PacketCodec.TCP_SYN, 65535, mssOption = 1400)
        assertEquals(0, PacketCodec.internetChecksum(a6 + b6 + byteArrayOf(0, 0) + u16(24) + byteArrayOf(0, 0, 0, 6), t.copyOfRange(40, t.size)))
        val syn = PacketCodec.parseTcp(t)!!
        assertEquals(1400, syn.mss)
        assertEquals(1L, syn.seqLen)
        assertEquals(0xFFFF_FFFFL, syn.seq)
        // a RST answering the SYN acknowledges seq + 1, wrapping, from the other end
        val rst = PacketCodec.parseTcp(PacketCodec.buildTcpRst(syn)!!)!!
        assertEquals(PacketCodec.TCP_RST or PacketCodec.TCP_ACK, rst.flags)
        assertEquals(0L, rst.ack)
        assertArrayEquals(a6, rst.dstAddr)
        assertEquals(40000, rst.dstPort)
        assertNull(PacketCodec.parseTcp(PacketCodec.buildTcp(6, a6, b6, 1, 53, 0, 0, PacketCodec.TCP_ACK, 0))!!.mss)
        assertNull(PacketCodec.buildTcpRst(PacketCodec.parseTcp(PacketCodec.buildTcp(4, a4, b4, 1, 53, 0, 0, PacketCodec.TCP_RST, 0))!!))
    }

    @Test fun dnsMessageServfailAndTruncated() {
        val q = Message.newQuery(Record.newRecord(Name.fromString("example.com."), Type.A, DClass.IN)).toWire()
        val sf = Message(DnsMessage.servfail(q)!!)
        assertEquals(Rcode.SERVFAIL, sf.rcode)
        assertTrue(sf.header.getFlag(Flags.QR.toInt()) && sf.header.getFlag(Flags.RD.toInt()))
        assertEquals(Message(q).header.id, sf.header.id)
        assertEquals(Message(q).question, sf.question)
        // a question that runs past the end: bare header, QDCOUNT zero
        val cut = DnsMessage.servfail(q.copyOf(20))!!
        assertEquals(0, Message(cut).header.getCount(Section.QUESTION))
        assertEquals(12, cut.size)
        assertNull(DnsMessage.servfail(ByteArray(11)))

        val answer = Message(q).apply {
            header.setFlag(Flags.QR.toInt())
            addRecord(ARecord(Name.fromString("example.com."), DClass.IN, 60, InetAddress.getByName("192.0.2.1")), Section.ANSWER)
        }.toWire()
        val tc = Message(DnsMessage.truncated(answer)!!)
        assertTrue(tc.header.getFlag(Flags.TC.toInt()) && tc.header.getFlag(Flags.QR.toInt()))
        assertEquals(0, tc.header.getCount(Section.ANSWER))
        assertEquals(q.size, DnsMessage.truncated(answer)!!.size)
    }

    @Test fun dnsTcpFraming() {
        val stream = DnsTcpFraming.encode(ByteArray(300) { 1 }) + DnsTcpFraming.encode(ByteArray(12))
        // a reader that hands out one byte per read, as a socket may
        val input: InputStream = object : FilterInputStream(stream.inputStream()) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1))
        }
        assertArrayEquals(ByteArray(300) { 1 }, DnsTcpFraming.readFrom(input))
        assertEquals(12, DnsTcpFraming.readFrom(input)!!.size)
        assertNull(DnsTcpFraming.readFrom(input))
        assertThrows(EOFException::class.java) { DnsTcpFraming.readFrom(stream.copyOf(100).inputStream()) }
        assertThrows(EOFException::class.java) { DnsTcpFraming.readFrom(byteArrayOf(1).inputStream()) }
        assertThrows(IllegalArgumentException::class.java) { DnsTcpFraming.encode(ByteArray(65536)) }
    }
}
