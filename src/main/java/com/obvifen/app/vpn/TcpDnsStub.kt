/*
 * Runs a small TCP endpoint that carries DNS queries and answers. Segments enter through
 * onSegment, which acknowledges and trims sent bytes, appends new bytes to the flow's receive
 * buffer and cuts out whole length-prefixed queries for the resolver. Answers come back through
 * onAnswer, which appends them to the flow's send buffer; trySend slices that buffer by MSS and
 * peer window, and maybeFin closes once nothing is pending. onTick must be called on a timer,
 * since it alone drives retransmission and idle reaping. Every 32-bit sequence value is kept in a
 * Long and masked with SEQ_MASK after each addition.
 */
package com.obvifen.app.vpn

import kotlin.random.Random

/**
 * Minimal TCP server for DNS over TCP inside the tunnel. It accepts connections to port 53 on the
 * stub address, hands each length-prefixed query to [resolve] and writes the framed answers back.
 *
 * At most [MAX_FLOWS] flows are kept, each with at most [MAX_PIPELINED] unanswered queries.
 * Pipelined answers are sent in the order they are resolved, not in query order.
 *
 * [onAnswer] arrives on the resolver's callback thread, so every entry point that touches flow
 * state is [Synchronized].
 */
class TcpDnsStub(
    private val mtu: Int,
    private val send: (ByteArray) -> Unit,
    private val resolve: (query: ByteArray, deliver: (ByteArray?) -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // A flow leaves SYN_RCVD on the first ACK that covers our SYN, and enters CLOSING once our FIN
    // has been sent.
    private enum class State { SYN_RCVD, ESTABLISHED, CLOSING }

    private class Flow(
        val key: String,
        val ipVersion: Int,
        val clientAddr: ByteArray,
        val clientPort: Int,
        val stubAddr: ByteArray,
        val iss: Long,
        var rcvNxt: Long,
        val mss: Int,
        var peerWindow: Int,
        var lastActivityMs: Long,
    ) {
        var state = State.SYN_RCVD
        /**
         * Both start at iss; sendSynAck moves sndNxt to iss + 1 because the SYN consumes one
         * sequence number.
         */
        var sndUna = iss
        var sndNxt = iss
        var rxBuf = ByteArray(0)
        /**
         * Starts at byte sndUna: the first sndNxt - sndUna bytes are in flight, the rest are not
         * yet sent, and processAck trims from the front.
         */
        var txBuf = ByteArray(0)
        var pendingQueries = 0
        var finQueued = false
        /**
         * The sequence number our FIN took; non-null means a FIN has been sent.
         */
        var finSentSeq: Long? = null
        var finReceived = false
        var retransmits = 0
        /**
         * Set only by data, SYN or FIN segments, so bare ACKs never restart the retransmit clock.
         */
        var lastSendMs = 0L
    }

    private val flows = LinkedHashMap<String, Flow>()
    // Limits the cap message to one log line until some flow is removed.
    private var capLogged = false

    @Synchronized
    fun onSegment(segment: PacketCodec.TcpSegment) {
        // The key uses only the client's IP version, address and port, so one client endpoint maps
        // to at most one flow.
        val key = flowKey(segment)
        val flow = flows[key]
        // A reset removes the flow without any reply, and a reset for an unknown flow is ignored.
        if (segment.flags and PacketCodec.TCP_RST != 0) {
            if (flow != null) drop(flow, "reset by client")
            return
        }
        if (flow == null) {
            acceptOrRefuse(segment, key)
            return
        }
        flow.lastActivityMs = clock()
        flow.peerWindow = segment.window
        if (segment.flags and PacketCodec.TCP_SYN != 0) {
            // Retransmitted SYN: the SYN+ACK was lost.
            if (flow.state == State.SYN_RCVD && seqDiff(segment.seq + 1, flow.rcvNxt) == 0L) {
                // Only a SYN whose seq + 1 equals rcvNxt counts as a repeat of the original; any
                // other SYN on a live flow is ignored.
                sendSynAck(flow)
            }
            return
        }
        if (segment.flags and PacketCodec.TCP_ACK != 0) processAck(flow, segment.ack)
        // processAck can complete the close and drop the flow; everything after needs it alive.
        if (flows[key] !== flow) return
        processData(flow, segment)
        if (flows[key] !== flow) return
        trySend(flow)
        maybeFin(flow)
    }

    /**
     * Retransmit what is unacked and reap what is idle: an idle established flow gets a FIN,
     * any other idle flow is aborted.
     */
    @Synchronized
    fun onTick() {
        val now = clock()
        // Iterates over a copy because abort removes entries from the map.
        for (flow in flows.values.toList()) {
            if (seqDiff(flow.sndNxt, flow.sndUna) > 0 && now - flow.lastSendMs >= RETRANSMIT_MS) {
                // The interval stays fixed at RETRANSMIT_MS and processAck clears the count, so
                // after five resends the next expiry aborts about six seconds after the first
                // send.
                flow.retransmits++
                if (flow.retransmits > MAX_RETRANSMITS) {
                    abort(flow, "retransmit limit reached")
                    continue
                }
                retransmit(flow)
            }
            if (now - flow.lastActivityMs >= IDLE_CLOSE_MS) {
                // An idle established flow gets a graceful close and a fresh idle period for it;
                // if it is still idle after that, or was never established, it is reset.
                if (flow.state == State.ESTABLISHED && flow.finSentSeq == null && !flow.finQueued) {
                    flow.finQueued = true
                    flow.lastActivityMs = now
                    maybeFin(flow)
                } else {
                    abort(flow, "idle")
                }
            }
        }
    }

    @Synchronized
    fun closeAll() {
        // Forgets every flow without sending anything to the clients.
        flows.clear()
    }

    private fun acceptOrRefuse(segment: PacketCodec.TcpSegment, key: String) {
        // A segment for an unknown flow that is not a plain SYN gets a reset, when buildTcpRst
        // returns one.
        if (segment.flags and PacketCodec.TCP_SYN == 0 || segment.flags and PacketCodec.TCP_ACK != 0) {
            PacketCodec.buildTcpRst(segment)?.let { send(it) }
            return
        }
        if (flows.size >= MAX_FLOWS) {
            if (!capLogged) {
                capLogged = true
                log("TCP stub refusing connections: $MAX_FLOWS flows already open")
            }
            PacketCodec.buildTcpRst(segment)?.let(send)
            return
        }
        val flow = Flow(
            key = key,
            ipVersion = segment.ipVersion,
            clientAddr = segment.srcAddr,
            clientPort = segment.srcPort,
            stubAddr = segment.dstAddr,
            iss = Random.nextLong(1L shl 32),
            rcvNxt = (segment.seq + 1) and SEQ_MASK,
            // Without an MSS option in the SYN, fall back to the default MSS.
            mss = (segment.mss ?: DEFAULT_MSS)
                .coerceIn(MIN_MSS, mtu - if (segment.ipVersion == 4) IPV4_TCP_OVERHEAD else IPV6_TCP_OVERHEAD),
            peerWindow = segment.window,
            lastActivityMs = clock(),
        )
        flows[key] = flow
        sendSynAck(flow)
    }

    /** Sends the SYN+ACK, advertising the largest MSS the MTU allows. */
    private fun sendSynAck(flow: Flow) {
        val maxMss = mtu - if (flow.ipVersion == 4) IPV4_TCP_OVERHEAD else IPV6_TCP_OVERHEAD
        transmit(flow, seq = flow.iss, flags = PacketCodec.TCP_SYN or PacketCodec.TCP_ACK, mssOption = maxMss)
        // Set after the transmit so a resent SYN+ACK leaves sndNxt at the same iss + 1.
        flow.sndNxt = (flow.iss + 1) and SEQ_MASK
    }

    private fun processAck(flow: Flow, ack: Long) {
        val newlyAcked = seqDiff(ack, flow.sndUna)
        // Zero is a duplicate ACK; a value above what is outstanding acknowledges unsent data or
        // wraps from an older number. Example: sndUna 100, sndNxt 150, ack 160 gives 60 > 50 and
        // is ignored.
        if (newlyAcked == 0L || newlyAcked > seqDiff(flow.sndNxt, flow.sndUna)) return
        if (flow.state == State.SYN_RCVD) flow.state = State.ESTABLISHED
        flow.retransmits = 0
        var dataAcked = newlyAcked
        // Example: iss 1000, sndNxt 1001, ack 1001 gives newlyAcked 1 and dataAcked 0.
        if (seqDiff(flow.sndUna, flow.iss) == 0L) dataAcked-- // the SYN takes a sequence number but no txBuf byte
        val finSeq = flow.finSentSeq
        // Our FIN is always the last number sent, so an ACK past it that does not lie behind
        // sndUna covers every remaining byte and the FIN.
        if (finSeq != null && seqDiff(ack, finSeq) > 0 && seqDiff(finSeq, flow.sndUna) <= HALF_SEQ_SPACE) {
            dataAcked-- // and so does our FIN
            flow.sndUna = ack
            dataAcked.takeIf { it > 0 }?.let { trim(flow, it) }
            onFinAcked(flow)
            return
        }
        // Trimmed by the count relative to the old sndUna, before sndUna moves.
        trim(flow, dataAcked)
        flow.sndUna = ack
    }

    private fun onFinAcked(flow: Flow) {
        // With the client's FIN already in, both directions are done; otherwise the flow waits in
        // CLOSING for it.
        if (flow.finReceived) drop(flow, "closed") else flow.state = State.CLOSING
    }

    private fun trim(flow: Flow, bytes: Long) {
        if (bytes > 0) flow.txBuf = flow.txBuf.copyOfRange(bytes.toInt(), flow.txBuf.size)
    }

    private fun processData(flow: Flow, segment: PacketCodec.TcpSegment) {
        var payload = segment.payload
        // Zero means in order; a difference up to half the sequence space means the segment starts
        // after a gap.
        var offset = seqDiff(segment.seq, flow.rcvNxt)
        if (offset != 0L && offset <= HALF_SEQ_SPACE) {
            // Ahead of what we expect. No reorder queue: re-ack what we have.
            if (payload.isNotEmpty() || segment.flags and PacketCodec.TCP_FIN != 0) sendAck(flow)
            return
        }
        // A repeat of old data still needs an ACK so the client stops resending it.
        var needsAck = offset != 0L && segment.payload.isNotEmpty()
        if (offset != 0L) {
            // Partly or wholly old data: skip what we already have.
            offset = seqDiff(flow.rcvNxt, segment.seq)
            payload = if (offset >= payload.size) EMPTY else payload.copyOfRange(offset.toInt(), payload.size)
        }
        if (payload.isNotEmpty()) {
            if (flow.finQueued || flow.finSentSeq != null) {
                // Our side is already closing; new queries cannot be answered.
                abort(flow, "data after close")
                return
            }
            flow.rcvNxt = (flow.rcvNxt + payload.size) and SEQ_MASK
            flow.rxBuf += payload
            needsAck = true
            // A false result means the flow is gone, so nothing else may touch it.
            if (!extractQueries(flow)) return
        }
        if (segment.flags and PacketCodec.TCP_FIN != 0) {
            // Uses the untrimmed payload, since the FIN sits after the segment's full data.
            val finSeq = (segment.seq + segment.payload.size) and SEQ_MASK
            // The FIN is accepted only when every byte before it has arrived; it takes one
            // sequence number.
            if (!flow.finReceived && seqDiff(finSeq, flow.rcvNxt) == 0L) {
                flow.rcvNxt = (flow.rcvNxt + 1) and SEQ_MASK
                flow.finReceived = true
            }
            needsAck = true
        }
        if (needsAck) sendAck(flow)
        // Covers the case where our FIN was acked before the client's FIN arrived.
        if (flow.finReceived && flow.finSentSeq != null && seqDiff(flow.sndNxt, flow.sndUna) == 0L) {
            drop(flow, "closed")
        }
    }

    /** @return false when the flow was aborted */
    private fun extractQueries(flow: Flow): Boolean {
        while (flow.rxBuf.size >= 2) {
            // Big-endian length prefix; for example bytes 0x00 0x1D give a 29-byte query.
            val length = ((flow.rxBuf[0].toInt() and 0xFF) shl 8) or (flow.rxBuf[1].toInt() and 0xFF)
            // A DNS message is at least its 12-byte header.
            if (length < DnsMessage.HEADER_SIZE) {
                // The length prefix is garbage, so nothing after it on this stream can be framed.
                abort(flow, "frame of $length bytes cannot be a DNS message")
                return false
            }
            // A partial frame stays in rxBuf until more bytes arrive.
            if (flow.rxBuf.size < 2 + length) return true
            val query = flow.rxBuf.copyOfRange(2, 2 + length)
            flow.rxBuf = flow.rxBuf.copyOfRange(2 + length, flow.rxBuf.size)
            // The frame is already removed, but the limit is checked before the query is counted
            // or resolved.
            if (flow.pendingQueries >= MAX_PIPELINED) {
                abort(flow, "more than $MAX_PIPELINED pipelined queries")
                return false
            }
            flow.pendingQueries++
            resolve(query) { answer -> onAnswer(flow, answer) }
        }
        return true
    }

    @Synchronized
    private fun onAnswer(flow: Flow, answer: ByteArray?) {
        // The captured flow may have been removed, or replaced by a new flow with the same key;
        // its answer is then discarded.
        if (flows[flow.key] !== flow) return
        flow.pendingQueries--
        if (answer != null && answer.size <= 0xFFFF) {
            flow.txBuf += DnsTcpFraming.encode(answer)
            flow.lastActivityMs = clock()
        } else {
            // No answer, or one too large to frame: close once the remaining work drains.
            flow.finQueued = true
        }
        trySend(flow)
        maybeFin(flow)
    }

    private fun trySend(flow: Flow) {
        // Nothing is sent before the handshake completes.
        if (flow.state == State.SYN_RCVD) return
        while (true) {
            val inFlight = seqDiff(flow.sndNxt, flow.sndUna)
            // Bytes in txBuf beyond those in flight.
            val queued = flow.txBuf.size - inFlight
            // Usable window is what the peer advertised minus what is unacked. Example: window
            // 1000, 400 in flight, 2000 queued, MSS 536 sends 536 bytes, then 64, then stops.
            val window = flow.peerWindow - inFlight
            if (queued <= 0 || window <= 0) return
            val size = minOf(queued.toLong(), window, flow.mss.toLong()).toInt()
            transmit(flow, seq = flow.sndNxt, flags = PacketCodec.TCP_ACK, payload = flow.txBuf.copyOfRange(inFlight.toInt(), inFlight.toInt() + size))
            flow.sndNxt = (flow.sndNxt + size) and SEQ_MASK
        }
    }

    private fun maybeFin(flow: Flow) {
        // A FIN is sent only when our side asked to close or the client already closed.
        if (!flow.finQueued && !flow.finReceived) return
        // It waits until every query has its answer sent and acknowledged, so the FIN never
        // overtakes data.
        if (flow.finSentSeq != null || flow.pendingQueries > 0 || flow.txBuf.isNotEmpty()) return
        if (seqDiff(flow.sndNxt, flow.sndUna) != 0L) return
        transmit(flow, seq = flow.sndNxt, flags = PacketCodec.TCP_FIN or PacketCodec.TCP_ACK)
        flow.finSentSeq = flow.sndNxt
        flow.sndNxt = (flow.sndNxt + 1) and SEQ_MASK
        if (flow.state != State.CLOSING) flow.state = State.CLOSING
    }

    private fun retransmit(flow: Flow) {
        // Still in the handshake, the only thing outstanding is the SYN+ACK.
        if (flow.state == State.SYN_RCVD) return sendSynAck(flow)
        // Resends everything from sndUna; the FIN takes one sequence number but no buffer byte, so
        // it is subtracted here and sent separately.
        var dataOutstanding = seqDiff(flow.sndNxt, flow.sndUna).toInt()
        if (flow.finSentSeq != null) dataOutstanding--
        var seq = flow.sndUna
        var offset = 0
        while (dataOutstanding > 0) {
            val size = minOf(dataOutstanding, flow.mss)
            transmit(flow, seq, PacketCodec.TCP_ACK, flow.txBuf.copyOfRange(offset, offset + size))
            seq = (seq + size) and SEQ_MASK
            offset += size
            dataOutstanding -= size
        }
        flow.finSentSeq?.let { transmit(flow, it, PacketCodec.TCP_FIN or PacketCodec.TCP_ACK) }
    }

    // A bare ACK takes no sequence space, so it carries sndNxt.
    private fun sendAck(flow: Flow) = transmit(flow, seq = flow.sndNxt, flags = PacketCodec.TCP_ACK)

    // Every segment acknowledges rcvNxt and advertises the same fixed window.
    private fun transmit(flow: Flow, seq: Long, flags: Int, payload: ByteArray = EMPTY, mssOption: Int? = null) {
        send(
            PacketCodec.buildTcp(
                ipVersion = flow.ipVersion, srcAddr = flow.stubAddr, dstAddr = flow.clientAddr,
                srcPort = DNS_PORT, dstPort = flow.clientPort, seq = seq, ack = flow.rcvNxt,
                flags = flags, window = RECEIVE_WINDOW, payload = payload, mssOption = mssOption,
            ),
        )
        if (payload.isNotEmpty() || flags and (PacketCodec.TCP_SYN or PacketCodec.TCP_FIN) != 0) {
            flow.lastSendMs = clock()
        }
    }

    private fun abort(flow: Flow, reason: String) {
        log("TCP stub aborting flow ${flow.key}: $reason")
        // The reset carries sndNxt and acknowledges rcvNxt before the flow is forgotten.
        transmit(flow, seq = flow.sndNxt, flags = PacketCodec.TCP_RST or PacketCodec.TCP_ACK)
        remove(flow)
    }

    private fun drop(flow: Flow, reason: String) {
        log("TCP stub dropping flow ${flow.key}: $reason")
        remove(flow)
    }

    private fun remove(flow: Flow) {
        flows.remove(flow.key)
        // Freeing a slot lets the next refusal at the cap be logged again.
        capLogged = false
    }

    private fun flowKey(segment: PacketCodec.TcpSegment): String {
        val addr = segment.srcAddr.joinToString(".") { (it.toInt() and 0xFF).toString() }
        return "${segment.ipVersion}/$addr:${segment.srcPort}"
    }

    /** Sequence number difference, mod 2^32 */
    private fun seqDiff(a: Long, b: Long): Long = (a - b) and SEQ_MASK

    companion object {
        private const val MAX_FLOWS = 64
        private const val MAX_PIPELINED = 8
        private const val MAX_RETRANSMITS = 5
        private const val RETRANSMIT_MS = 1_000L
        private const val IDLE_CLOSE_MS = 30_000L
        private const val SEQ_MASK = 0xFFFFFFFFL
        private const val HALF_SEQ_SPACE = 0x7FFFFFFFL
        private const val RECEIVE_WINDOW = 0xFFFF
        private const val DNS_PORT = 53
        /**
         * IP header plus TCP header, both without options.
         */
        private const val IPV4_TCP_OVERHEAD = 20 + 20
        private const val IPV6_TCP_OVERHEAD = 40 + 20
        // MSS used when the client's SYN carries no MSS option
        private const val DEFAULT_MSS = 536
        private const val MIN_MSS = 64
        private val EMPTY = ByteArray(0)
    }
}
