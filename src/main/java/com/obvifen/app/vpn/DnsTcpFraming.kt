package com.obvifen.app.vpn

import java.io.EOFException
import java.io.InputStream

/**
 * RFC 1035 §4.2.2 TCP framing: a 2-byte big-endian length prefix before
 * each DNS message.
 */
object DnsTcpFraming {

    /** The datagram, framed for a TCP stream. */
    fun encode(message: ByteArray): ByteArray {
        // Two length bytes cannot express more than 65535.
        require(message.size <= 0xFFFF) { "DNS message too large to frame: ${message.size}" }
        val framed = ByteArray(message.size + 2)
        framed[0] = ((message.size ushr 8) and 0xFF).toByte()
        framed[1] = (message.size and 0xFF).toByte()
        message.copyInto(framed, 2)
        return framed
    }

    /**
     * One framed message from [input], or null on EOF at a frame
     * boundary. EOF inside a frame is an error.
     */
    fun readFrom(input: InputStream): ByteArray? {
        val first = input.read()
        if (first < 0) return null
        val second = input.read()
        if (second < 0) throw EOFException("stream ended inside frame length")
        // Big-endian frame length.
        val length = (first shl 8) or second
        val frame = ByteArray(length)
        var filled = 0
        while (filled < length) {
            // read may return fewer bytes than asked, so this loops until the frame is full.
            val n = input.read(frame, filled, length - filled)
            if (n < 0) throw EOFException("stream ended inside frame: $filled of $length bytes")
            filled += n
        }
        return frame
    }
}
