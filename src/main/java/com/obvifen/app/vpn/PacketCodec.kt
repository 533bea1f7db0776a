package com.obvifen.app.vpn

/**
 * Minimal IPv4/IPv6 + UDP/TCP codec. It is pure byte manipulation (no android.* imports).
 *
 * Scope:
 *  - parse IP headers (v4 incl. option/IHL handling, v6), reject fragments
 *  - parse UDP datagrams and TCP segments (flags + MSS option)
 *  - build outbound UDP datagrams and TCP segments (including RSTs), v4 + v6,
 *    with ones'-complement checksums (IPv4 header + UDP/TCP via the pseudo-header).
 *
 * It does not implement a TCP state machine, reassembly, or retransmission.
 */
object PacketCodec {
    const val PROTO_TCP = 6
    const val PROTO_UDP = 17

    const val TCP_FIN = 0x01
    const val TCP_SYN = 0x02
    const val TCP_RST = 0x04
    const val TCP_ACK = 0x10

    /** A parsed UDP datagram. [srcAddr]/[dstAddr] are network-byte-order IP bytes. */
    class UdpDatagram(
        val ipVersion: Int,
        val srcAddr: ByteArray,
        val dstAddr: ByteArray,
        val srcPort: Int,
        val dstPort: Int,
        val payload: ByteArray,
    )

    /**
     * A parsed TCP segment. [seqLen] is the sequence space the segment consumes
     * (payload length plus one for SYN and one for FIN), used to compute the
     * acknowledgment number of a synthesized RST.
     */
    class TcpSegment(
        val ipVersion: Int,
        val srcAddr: ByteArray,
        val dstAddr: ByteArray,
        val srcPort: Int,
        val dstPort: Int,
        val seq: Long,
        val ack: Long,
        val flags: Int,
        val seqLen: Long,
        val window: Int,
        val payload: ByteArray,
        val mss: Int?,
    )

    /**
     * totalLen is an offset from the start of the packet, not a payload length, so transport data
     * runs from headerLen up to totalLen.
     */
    private class IpHeader(
        val version: Int,
        val protocol: Int, // IPv4 "protocol" / IPv6 next header
        val headerLen: Int, // bytes of IP header before the transport header
        val totalLen: Int, // end of the IP payload within the packet
        val src: ByteArray,
        val dst: ByteArray,
    )

    /** Parse a UDP datagram from a raw IP packet, or null if it is not a whole, valid UDP datagram. */
    fun parseUdp(packet: ByteArray, length: Int = packet.size): UdpDatagram? {
        val ip = parseIpHeader(packet, length) ?: return null
        if (ip.protocol != PROTO_UDP) return null
        val u = ip.headerLen
        /**
         * Bytes between the end of the UDP length and totalLen are ignored rather than rejected.
         */
        if (u + 8 > ip.totalLen) return null
        val udpLen = u16(packet, u + 4)
        if (udpLen < 8 || u + udpLen > ip.totalLen) return null
        return UdpDatagram(
            ip.version,
            ip.src,
            ip.dst,
            u16(packet, u),
            u16(packet, u + 2),
            packet.copyOfRange(u + 8, u + udpLen),
        )
    }

    /** Parse a TCP segment from a raw IP packet, or null if it is not a whole, valid TCP segment. */
    fun parseTcp(packet: ByteArray, length: Int = packet.size): TcpSegment? {
        val ip = parseIpHeader(packet, length) ?: return null
        if (ip.protocol != PROTO_TCP) return null
        val t = ip.headerLen
        if (t + 20 > ip.totalLen) return null
        // Data offset is the high nibble in 32-bit words: 0x50 gives 20 bytes and 0xF0 gives 60,
        // leaving 40 bytes of options.
        val dataOffset = ((packet[t + 12].toInt() ushr 4) and 0x0F) * 4
        if (dataOffset < 20 || t + dataOffset > ip.totalLen) return null
        val flags = packet[t + 13].toInt() and 0x3F
        // SYN and FIN each take one sequence number, so 100 payload bytes with FIN give seqLen
        // 101.
        var seqLen = (ip.totalLen - t - dataOffset).toLong()
        if (flags and TCP_SYN != 0) seqLen += 1
        if (flags and TCP_FIN != 0) seqLen += 1
        return TcpSegment(
            ip.version,
            ip.src,
            ip.dst,
            u16(packet, t),
            u16(packet, t + 2),
            u32(packet, t + 4),
            u32(packet, t + 8),
            flags,
            seqLen,
            u16(packet, t + 14),
            packet.copyOfRange(t + dataOffset, ip.totalLen),
            parseMssOption(packet, t + 20, t + dataOffset),
        )
    }

    /**
     * Returns the first well-formed MSS option (kind 2, length 4). A truncated or malformed option
     * ends the scan with null.
     */
    private fun parseMssOption(packet: ByteArray, start: Int, until: Int): Int? {
        var i = start
        while (i < until) {
            val kind = packet[i].toInt() and 0xFF
            when (kind) {
                0 -> return null // end of option list
                1 -> i += 1 // no-op padding
                else -> {
                    // The length byte must lie inside the option area before it is read.
                    if (i + 1 >= until) return null
                    val len = packet[i + 1].toInt() and 0xFF
                    // A length below 2 would never advance i, so it is rejected instead of
                    // looping.
                    if (len < 2 || i + len > until) return null
                    if (kind == 2 && len == 4) return u16(packet, i + 2)
                    i += len
                }
            }
        }
        return null
    }

    /**
     * Build a complete raw UDP/IP datagram with valid checksums. [srcAddr]/[dstAddr]
     * are the IP bytes (4 or 16) of this datagram's source/destination.
     */
    fun buildUdp(
        ipVersion: Int,
        srcAddr: ByteArray,
        dstAddr: ByteArray,
        srcPort: Int,
        dstPort: Int,
        payload: ByteArray,
    ): ByteArray {
        val udpLen = 8 + payload.size
        // UDP length is a 16-bit field, so the payload can be at most 65527 bytes.
        require(udpLen <= 0xFFFF) { "UDP payload too large: ${payload.size}" }
        return when (ipVersion) {
            4 -> {
                requireAddr(srcAddr, 4)
                requireAddr(dstAddr, 4)
                val packet = ByteArray(20 + udpLen)
                writeIpv4Header(packet, PROTO_UDP, srcAddr, dstAddr)
                val u = 20
                writeUdp(packet, u, srcPort, dstPort, payload)
                // The UDP checksum is 6 bytes into the UDP header.
                finishTransportChecksum(packet, 4, u, udpLen, PROTO_UDP, u + 6)
                packet
            }
            6 -> {
                requireAddr(srcAddr, 16)
                requireAddr(dstAddr, 16)
                val packet = ByteArray(40 + udpLen)
                writeIpv6Header(packet, PROTO_UDP, srcAddr, dstAddr)
                val u = 40
                writeUdp(packet, u, srcPort, dstPort, payload)
                finishTransportChecksum(packet, 6, u, udpLen, PROTO_UDP, u + 6)
                packet
            }
            else -> throw IllegalArgumentException("unsupported IP version $ipVersion")
        }
    }

    /**
     * Build a RST answering [segment]: a segment carrying ACK is answered with a bare
     * RST at the segment's ack number, any other with RST|ACK acknowledging
     * seq + seqLen. Returns null when the inbound segment itself carries RST
     * (never RST a RST).
     */
    fun buildTcpRst(segment: TcpSegment): ByteArray? {
        if (segment.flags and TCP_RST != 0) return null
        // When the peer sent ACK, the RST takes its seq from that ack so the peer accepts it. ACK
        // is not set and the ack field is 0.
        return if (segment.flags and TCP_ACK != 0) {
            buildTcp(
                segment.ipVersion,
                segment.dstAddr,
                segment.srcAddr,
                segment.dstPort,
                segment.srcPort,
                seq = segment.ack,
                ack = 0L,
                flags = TCP_RST,
                window = 0,
            )
        } else {
            // Without ACK, the RST acknowledges everything the segment consumed, wrapping mod
            // 2^32. For example, a SYN with seq 0xFFFFFFFF gives ack 0.
            buildTcp(
                segment.ipVersion,
                segment.dstAddr,
                segment.srcAddr,
                segment.dstPort,
                segment.srcPort,
                seq = 0L,
                ack = (segment.seq + segment.seqLen) and 0xFFFF_FFFFL,
                flags = TCP_RST or TCP_ACK,
                window = 0,
            )
        }
    }

    /** Build a complete raw TCP/IP segment with valid checksums; any version other than 4 is built as IPv6. */
    fun buildTcp(
        ipVersion: Int,
        srcAddr: ByteArray,
        dstAddr: ByteArray,
        srcPort: Int,
        dstPort: Int,
        seq: Long,
        ack: Long,
        flags: Int,
        window: Int,
        payload: ByteArray = EMPTY,
        mssOption: Int? = null,
    ): ByteArray {
        // The MSS option is exactly 4 bytes, which keeps the header a multiple of 4.
        val optLen = if (mssOption != null) 4 else 0
        val tcpHeaderLen = 20 + optLen
        val tcpLen = tcpHeaderLen + payload.size
        val packet: ByteArray
        val ipHeaderLen: Int
        when (ipVersion) {
            4 -> {
                requireAddr(srcAddr, 4)
                requireAddr(dstAddr, 4)
                ipHeaderLen = 20
                packet = ByteArray(ipHeaderLen + tcpLen)
                writeIpv4Header(packet, PROTO_TCP, srcAddr, dstAddr)
            }
            else -> {
                requireAddr(srcAddr, 16)
                requireAddr(dstAddr, 16)
                ipHeaderLen = 40
                packet = ByteArray(ipHeaderLen + tcpLen)
                writeIpv6Header(packet, PROTO_TCP, srcAddr, dstAddr)
            }
        }
        val t = ipHeaderLen
        put16(packet, t, srcPort)
        put16(packet, t + 2, dstPort)
        put32(packet, t + 4, seq and 0xFFFF_FFFFL)
        put32(packet, t + 8, ack and 0xFFFF_FFFFL)
        // The header length is stored in words: a 24-byte header gives 6 and writes 0x60.
        packet[t + 12] = ((tcpHeaderLen / 4) shl 4).toByte()
        packet[t + 13] = flags.toByte()
        put16(packet, t + 14, window)
        if (mssOption != null) {
            packet[t + 20] = 2 // kind MSS
            packet[t + 21] = 4 // length
            put16(packet, t + 22, mssOption)
        }
        payload.copyInto(packet, t + tcpHeaderLen)
        // The array is freshly allocated, so the checksum field at t+16 is still zero while it is
        // summed.
        finishTransportChecksum(packet, ipVersion, t, tcpLen, PROTO_TCP, t + 16)
        return packet
    }

    /** RFC 1071 ones'-complement sum over the concatenation of [parts]. */
    fun internetChecksum(vararg parts: ByteArray): Int {
        // Each part is zero-padded on its own. The result matches the sum over the concatenation
        // only when every part except the last has even length. The pseudo-headers here are 12 or
        // 40 bytes.
        var sum = 0L
        for (part in parts) {
            var i = 0
            while (i < part.size) {
                val hi = part[i].toInt() and 0xFF
                val lo = if (i + 1 < part.size) part[i + 1].toInt() and 0xFF else 0
                sum += (hi shl 8) or lo
                i += 2
            }
        }
        // Carries are folded back into the low 16 bits: 0x1FFFE becomes 0xFFFF.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        return (sum.toInt().inv()) and 0xFFFF
    }

    // --- IP header parsing -----------------------------------------------------

    private fun parseIpHeader(p: ByteArray, length: Int): IpHeader? {
        // length may be shorter than the buffer, but never longer.
        if (length < 1 || length > p.size) return null
        return when ((p[0].toInt() ushr 4) and 0x0F) {
            4 -> {
                if (length < 20) return null
                // IHL counts 32-bit words: 0x45 gives 20 bytes.
                val hlen = (p[0].toInt() and 0x0F) * 4
                if (hlen < 20 || hlen > length) return null
                val total = u16(p, 2)
                // Trailing bytes beyond the IPv4 total length, such as link padding, are ignored.
                if (total < hlen || total > length) return null
                // Fragments are rejected: only whole datagrams are parsed.
                if (u16(p, 6) and 0x3FFF != 0) return null
                IpHeader(
                    version = 4,
                    protocol = p[9].toInt() and 0xFF,
                    headerLen = hlen,
                    totalLen = total,
                    src = p.copyOfRange(12, 16),
                    dst = p.copyOfRange(16, 20),
                )
            }
            6 -> {
                if (length < 40) return null
                // IPv6 payload length excludes the 40-byte fixed header. Extension headers are not
                // followed, so a packet carrying them fails the TCP and UDP protocol checks.
                val total = 40 + u16(p, 4)
                if (total > length) return null
                IpHeader(
                    version = 6,
                    protocol = p[6].toInt() and 0xFF,
                    headerLen = 40,
                    totalLen = total,
                    src = p.copyOfRange(8, 24),
                    dst = p.copyOfRange(24, 40),
                )
            }
            else -> null
        }
    }

    // --- Header writing --------------------------------------------------------

    private fun writeIpv4Header(packet: ByteArray, protocol: Int, src: ByteArray, dst: ByteArray) {
        // The total length is taken from packet.size, so the array must already have its final
        // size. Identification stays zero.
        packet[0] = 0x45 // version 4, IHL 5
        put16(packet, 2, packet.size)
        // Don't Fragment
        put16(packet, 6, 0x4000)
        packet[8] = 64 // TTL
        packet[9] = protocol.toByte()
        src.copyInto(packet, 12)
        dst.copyInto(packet, 16)
        // The header checksum is computed last, while its own field is still zero.
        put16(packet, 10, internetChecksum(packet.copyOfRange(0, 20)))
    }

    private fun writeIpv6Header(packet: ByteArray, nextHeader: Int, src: ByteArray, dst: ByteArray) {
        packet[0] = 0x60 // version 6
        // IPv6 payload length counts everything after the fixed 40-byte header.
        put16(packet, 4, packet.size - 40)
        packet[6] = nextHeader.toByte()
        packet[7] = 64 // hop limit
        src.copyInto(packet, 8)
        dst.copyInto(packet, 24)
    }

    private fun writeUdp(packet: ByteArray, offset: Int, srcPort: Int, dstPort: Int, payload: ByteArray) {
        put16(packet, offset, srcPort)
        put16(packet, offset + 2, dstPort)
        put16(packet, offset + 4, 8 + payload.size)
        payload.copyInto(packet, offset + 8)
    }

    /** Compute and store the transport checksum (with pseudo-header) in the header just written. */
    private fun finishTransportChecksum(
        packet: ByteArray,
        ipVersion: Int,
        transportOffset: Int,
        transportLen: Int,
        protocol: Int,
        checksumFieldOffset: Int,
    ) {
        // The pseudo-header copies addresses from the packet, so the IP header must be written
        // before this call. The checksum field must still be zero.
        val pseudo = pseudoHeader(packet, ipVersion, protocol, transportLen)
        val segment = packet.copyOfRange(transportOffset, transportOffset + transportLen)
        // For UDP, a transmitted zero means no checksum. In ones' complement, 0xFFFF equals zero,
        // so the stored value still verifies.
        val sum = internetChecksum(pseudo, segment)
        // A computed zero checksum is stored as its all-ones representation.
        put16(packet, checksumFieldOffset, if (sum == 0) 0xFFFF else sum)
    }

    private fun pseudoHeader(packet: ByteArray, ipVersion: Int, protocol: Int, transportLen: Int): ByteArray =
        if (ipVersion == 4) {
            // src(4) + dst(4) + zero + protocol + transport length
            ByteArray(12).also { pseudo ->
                packet.copyInto(pseudo, 0, 12, 20)
                // Byte 8 stays zero, as the pseudo-header requires.
                pseudo[9] = protocol.toByte()
                put16(pseudo, 10, transportLen)
            }
        } else {
            // src(16) + dst(16) + transport length(32) + zeros(3) + next header
            ByteArray(40).also { pseudo ->
                packet.copyInto(pseudo, 0, 8, 40)
                // IPv6 carries the upper-layer length as 32 bits.
                put32(pseudo, 32, transportLen.toLong())
                pseudo[39] = protocol.toByte()
            }
        }

    private fun requireAddr(addr: ByteArray, size: Int) {
        require(addr.size == size) { "expected $size-byte address, got ${addr.size}" }
    }

    /**
     * Big-endian. The masks stop Kotlin's signed Byte from sign-extending 0xFF to -1.
     */
    private fun u16(p: ByteArray, offset: Int): Int =
        ((p[offset].toInt() and 0xFF) shl 8) or (p[offset + 1].toInt() and 0xFF)

    /**
     * Returned as a Long so values of 2^31 and above stay positive.
     */
    private fun u32(p: ByteArray, offset: Int): Long =
        (u16(p, offset).toLong() shl 16) or u16(p, offset + 2).toLong()

    /**
     * Only the low 16 bits of value are written; higher bits are dropped.
     */
    private fun put16(p: ByteArray, offset: Int, value: Int) {
        p[offset] = ((value ushr 8) and 0xFF).toByte()
        p[offset + 1] = (value and 0xFF).toByte()
    }

    private fun put32(p: ByteArray, offset: Int, value: Long) {
        put16(p, offset, ((value ushr 16) and 0xFFFF).toInt())
        put16(p, offset + 2, (value and 0xFFFF).toInt())
    }

    private val EMPTY = ByteArray(0)
}
