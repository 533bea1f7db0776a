package com.obvifen.app.vpn

/**
 * Raw RFC 1035 wire helpers. DNS is not fully parsed: only the fixed 12-byte
 * header and the question section are read.
 */
object DnsMessage {

    const val HEADER_SIZE = 12

    private const val RCODE_SERVFAIL = 0x2
    private const val FLAG_TC = 0x02

    /** The big-endian 16-bit transaction id. 12-byte header or nothing. */
    fun id(message: ByteArray): Int? {
        if (message.size < HEADER_SIZE) return null
        // Masking with 0xFF undoes sign extension, so bytes 0xAB, 0xCD give 0xABCD = 43981.
        return ((message[0].toInt() and 0xFF) shl 8) or (message[1].toInt() and 0xFF)
    }

    /** QR bit: true for a response, false for a query. */
    fun isResponse(message: ByteArray): Boolean? {
        if (message.size < HEADER_SIZE) return null
        return (message[2].toInt() and 0x80) != 0
    }

    /**
     * A SERVFAIL mirroring [query]'s id. The question section is kept when it
     * parses, otherwise QDCOUNT is zeroed; answer/authority/additional counts
     * are always zeroed.
     */
    fun servfail(query: ByteArray): ByteArray? {
        if (query.size < HEADER_SIZE) return null
        val end = questionSectionEnd(query)
        // Falls back to the bare 12-byte header when the question section does not parse.
        val header = query.copyOfRange(0, end ?: HEADER_SIZE)
        // QR=1, opcode and RD preserved, AA/TC cleared; RA=1, Z=0, RCODE=SERVFAIL.
        header[2] = ((query[2].toInt() and 0x79) or 0x80).toByte()
        // Byte 3 becomes 0x82: 0x80 for RA and 2 in the low four RCODE bits.
        header[3] = (0x80 or RCODE_SERVFAIL).toByte()
        if (end == null) {
            // QDCOUNT could not be verified
            header[4] = 0
            header[5] = 0
        }
        for (i in 6 until HEADER_SIZE) header[i] = 0 // AN/NS/AR counts
        return header
    }

    /**
     * [answer] cut back to its header and question section with TC set.
     * QDCOUNT is zeroed when the question section does not parse, and the
     * other counts are always zeroed.
     */
    fun truncated(answer: ByteArray): ByteArray? {
        if (answer.size < HEADER_SIZE) return null
        val end = questionSectionEnd(answer)
        val header = answer.copyOfRange(0, end ?: HEADER_SIZE)
        // Only TC is added; QR, opcode, RA and RCODE keep the answer's values.
        header[2] = (header[2].toInt() or FLAG_TC).toByte()
        if (end == null) {
            header[4] = 0
            header[5] = 0
        }
        for (i in 6 until HEADER_SIZE) header[i] = 0
        return header
    }

    /**
     * Walks QDCOUNT question entries (QNAME labels with compression pointers +
     * QTYPE + QCLASS) and returns the offset just past the last one, or null
     * if the bytes run out first.
     */
    private fun questionSectionEnd(message: ByteArray): Int? {
        // Callers have already checked for 12 bytes, so offset 4 is in range.
        val qdcount = u16(message, 4)
        var i = HEADER_SIZE
        for (q in 0 until qdcount) {
            // QNAME: length-prefixed labels, terminated by a 0 length (or a
            // 2-byte compression pointer, which is itself the terminator).
            while (true) {
                if (i >= message.size) return null
                val len = message[i].toInt() and 0xFF
                if (len == 0) { i += 1; break }
                // The pointer's second byte is not bounds-checked here; the check after
                // QTYPE/QCLASS covers it.
                if (len >= 0xC0) { i += 2; break } // compression pointer: 2 bytes, final
                i += 1 + len // label: length byte + data
            }
            i += 4 // QTYPE (2) + QCLASS (2)
            // A label length running past the end is caught at the next length read or here.
            if (i > message.size) return null
        }
        // Example: one question for example.com ends at 12 + (1+7) + (1+3) + 1 + 4 = 29.
        return i
    }

    private fun u16(message: ByteArray, offset: Int): Int =
        ((message[offset].toInt() and 0xFF) shl 8) or (message[offset + 1].toInt() and 0xFF)
}
