/*
 * Resolves raw DNS wire queries. resolve first tries DoT over a pooled TLS connection, and falls
 * back to a DoH call through OkHttp when DoT throws or its breaker is open. The DoT side shares an
 * idle-connection queue, a permit semaphore, a failure counter, a retry deadline and the server IP
 * list. onNetworkChanged resets that shared state. Once close has run, resolve returns null and
 * connections coming back from a query are closed instead of pooled.
 */
package com.obvifen.app.vpn

import android.util.Log
import java.io.BufferedInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.OkHttpClient

/**
 * Forwards queries via DoT to port 853 of the [BOOTSTRAP_HOST] servers (SNI = `<token>.dns.upstream.example`),
 * keeping up to [DOT_POOL_SIZE] persistent TLS connections with length-prefixed TCP framing; falls back to DoH
 * for 5 minutes when DoT fails 3 times in a row. All sockets are `protect()`ed.
 */
class UpstreamResolver(
    private val resolverToken: String,
    bootstrapIps: List<InetAddress>,
    private val protect: (Socket) -> Boolean,
) {
    companion object {
        private const val TAG = "DnsVpn"
        const val BOOTSTRAP_HOST = "dns.upstream.example"
        private const val DOT_PORT = 853
        private const val DOT_POOL_SIZE = 3
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val QUERY_TIMEOUT_MS = 5000
        private const val DOT_FAILURE_THRESHOLD = 3
        private const val DOT_RETRY_MS = 300_000L
    }

    /**
     * Wire credential (and thus the SNI subdomain) — only log it through [redact].
     */
    private val sniHostname = "$resolverToken.dns.upstream.example"
    private val dohUrl = "https://$BOOTSTRAP_HOST/dns-query/$resolverToken"

    /**
     * Replaced as a whole and read once per connection in openConnection, so the index and the
     * list size always come from the same list.
     */
    @Volatile
    private var serverIps: List<InetAddress> = bootstrapIps
    private val ipRotation = AtomicInteger(0)

    /**
     * Holds connections not running a query; a connection leaves the queue for one query and comes
     * back only if that query succeeded.
     */
    private val idleConnections = ConcurrentLinkedQueue<DotConnection>()
    /**
     * Caps concurrent DoT queries at DOT_POOL_SIZE; a caller waits up to QUERY_TIMEOUT_MS for a
     * permit.
     */
    private val dotPermits = Semaphore(DOT_POOL_SIZE)
    /**
     * Counts consecutive DoT failures across all callers; any success resets it to zero.
     */
    private val dotFailures = AtomicInteger(0)

    /**
     * Zero means DoT is tried, since the current time is always past it.
     */
    @Volatile private var dotRetryAtMs = 0L
    @Volatile private var closed = false

    private val dohClient: OkHttpClient = OkHttpClient.Builder()
        .socketFactory(ProtectedSocketFactory(protect))
        .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(QUERY_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(QUERY_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .build()

    /**
     * Exception texts and the SNI hostname pass through this before they are logged.
     */
    private fun redact(text: String): String =
        Redact.scrub(text, resolverToken)

    /**
     * Resolve one DNS query (raw wire bytes in, raw wire bytes out). Tries DoT unless the DoT
     * breaker is open (post-3-failures, until [DOT_RETRY_MS] elapses), then falls back to DoH.
     * Returns null when closed or when no transport produced an answer.
     */
    fun resolve(query: ByteArray): ByteArray? {
        if (closed) return null
        // Breaker check: after a third failure at time T, the deadline becomes T+300000, so
        // queries go straight to DoH for the next 300 s.
        if (System.currentTimeMillis() >= dotRetryAtMs) {
            try {
                val answer = dotQuery(query)
                dotFailures.set(0)
                return answer
            } catch (e: IOException) {
                Log.w(TAG, "DoT query failed: ${redact(e.toString())}")
                // Failures from concurrent callers add up, so three threads each failing once also
                // trip the breaker; every failure still lets this query fall through to DoH.
                val fails = dotFailures.incrementAndGet()
                if (fails >= DOT_FAILURE_THRESHOLD) {
                    Log.w(TAG, "DoT down after $DOT_FAILURE_THRESHOLD failures, using DoH for ${DOT_RETRY_MS / 1000}s")
                    dotRetryAtMs = System.currentTimeMillis() + DOT_RETRY_MS
                    dotFailures.set(0)
                    // Runs on the querying thread, so this query's DoH attempt waits for the
                    // lookup.
                    reResolveServerIps()
                }
            }
        }
        // Reached when DoT was skipped or threw; a DoH error becomes null, which is the caller's
        // only failure signal.
        return try {
            dohQuery(query)
        } catch (e: IOException) {
            Log.w(TAG, "DoH query failed: ${redact(e.toString())}")
            null
        }
    }

    fun close() {
        closed = true
        // Drains idle connections only; connections still running a query are closed by recycle
        // afterwards.
        while (true) {
            (idleConnections.poll() ?: break).close()
        }
        dohClient.dispatcher.executorService.shutdown()
        dohClient.connectionPool.evictAll()
    }

    /** Drop pooled connections, reset the DoT breaker and re-resolve server IPs after a network change. */
    fun onNetworkChanged() {
        while (true) {
            (idleConnections.poll() ?: break).close()
        }
        dotFailures.set(0)
        // Zero reopens the breaker, so the next resolve tries DoT immediately.
        dotRetryAtMs = 0L
        dohClient.connectionPool.evictAll()
        reResolveServerIps()
    }

    private class DotConnection(private val socket: SSLSocket) {
        private val input = socket.inputStream.let {
            if (it is BufferedInputStream) it else BufferedInputStream(it, 8192)
        }
        private val output = socket.outputStream

        /**
         * Synchronized so each write and its matching read never interleave with another query on
         * the same socket.
         */
        @Synchronized
        fun query(message: ByteArray): ByteArray {
            output.write(DnsTcpFraming.encode(message))
            output.flush()
            val answer = DnsTcpFraming.readFrom(input) ?: throw IOException("EOF from DoT server")
            val sentId = DnsMessage.id(message)
            val receivedId = DnsMessage.id(answer)
            // Rejects unparsable messages and answers to a different query, such as a late reply
            // left on a reused socket; the IOException makes the caller discard this connection.
            if (sentId == null || receivedId == null || sentId != receivedId) {
                throw IOException("DoT answer id mismatch: sent $sentId got $receivedId")
            }
            return answer
        }

        fun close() = runCatching { socket.close() }.let {}
    }

    private fun dotQuery(query: ByteArray): ByteArray {
        // A timeout or interrupt here throws IOException, which resolve counts as a DoT failure.
        val acquired = try {
            dotPermits.tryAcquire(QUERY_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that InterruptedException clears.
            Thread.currentThread().interrupt()
            throw IOException("interrupted waiting for DoT pool", e)
        }
        if (!acquired) {
            throw IOException("DoT pool busy")
        }
        try {
            val pooled = idleConnections.poll()
            // A pooled connection may have gone stale while idle; its failure is only logged, and
            // one fresh connection is tried instead.
            if (pooled != null) {
                try {
                    val answer = pooled.query(query)
                    recycle(pooled)
                    return answer
                } catch (e: IOException) {
                    Log.d(TAG, "pooled DoT connection failed, retrying fresh: ${redact(e.toString())}")
                    pooled.close()
                }
            }
            // Only errors from a fresh connection propagate, so only they reach resolve's failure
            // count.
            val fresh = openConnection()
            return try {
                val answer = fresh.query(query)
                recycle(fresh)
                answer
            } catch (e: IOException) {
                fresh.close()
                throw e
            }
        } finally {
            dotPermits.release()
        }
    }

    private fun recycle(connection: DotConnection) {
        // After close, connections finishing a query are closed instead of pooled.
        if (closed) connection.close() else idleConnections.add(connection)
    }

    private fun openConnection(): DotConnection {
        val ips = serverIps
        if (ips.isEmpty()) throw IOException("no upstream server IPs")
        // floorMod keeps the index non-negative after the counter wraps: with 3 IPs, counter 4
        // gives index 1 and counter -1 gives index 2.
        val target = ips[Math.floorMod(ipRotation.getAndIncrement(), ips.size)]
        val socket = Socket()
        try {
            // Protection happens before connect; a false result is only logged and the connection
            // proceeds.
            if (!protect(socket)) Log.w(TAG, "protect() failed for DoT socket to $target")
            socket.connect(InetSocketAddress(target, DOT_PORT), CONNECT_TIMEOUT_MS)
            // A stalled server then throws SocketTimeoutException, an IOException, instead of
            // blocking forever.
            socket.soTimeout = QUERY_TIMEOUT_MS
            socket.tcpNoDelay = true

            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // Layers TLS over the connected socket with sniHostname as the peer host; true makes
            // closing the TLS socket also close the plain one.
            val sslSocket = factory.createSocket(socket, sniHostname, DOT_PORT, true) as SSLSocket
            val params = sslSocket.sslParameters
            params.endpointIdentificationAlgorithm = "HTTPS" // verifies the peer cert against SNI
            sslSocket.sslParameters = params
            // Handshaking here makes certificate errors surface inside this try, where the plain
            // socket is closed on failure.
            sslSocket.startHandshake()
            Log.d(TAG, "DoT connected to $target sni=${redact(sniHostname)}")
            return DotConnection(sslSocket)
        } catch (e: IOException) {
            runCatching { socket.close() }
            throw e
        }
    }

    private fun reResolveServerIps() {
        try {
            val resolved = InetAddress.getAllByName(BOOTSTRAP_HOST).toList()
            // An empty result or UnknownHostException keeps the previous list.
            if (resolved.isNotEmpty()) {
                serverIps = resolved
                Log.i(TAG, "re-resolved $BOOTSTRAP_HOST -> $resolved")
            }
        } catch (e: UnknownHostException) {
            Log.w(TAG, "re-resolution of $BOOTSTRAP_HOST failed: $e")
        }
    }

    private fun dohQuery(query: ByteArray): ByteArray {
        val request = DohCodec.buildRequest(dohUrl, query)
        // use closes the response on every path; a non-2xx status, a missing body or a body
        // shorter than a header each throw IOException, which resolve turns into null.
        dohClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("DoH HTTP ${response.code}")
            val body = response.body?.bytes() ?: throw IOException("DoH empty body")
            // 12 bytes is the size of a DNS message header
            if (body.size < DnsMessage.HEADER_SIZE) {
                throw IOException("DoH answer too short: ${body.size}")
            }
            return body
        }
    }

    /** Socket factory for OkHttp that passes every new socket through [protect]. */
    private class ProtectedSocketFactory(
        private val protect: (Socket) -> Boolean,
    ) : SocketFactory() {
        /**
         * Every overload starts from this, so each DoH socket is protected before it binds or
         * connects.
         */
        private fun newSocket(): Socket {
            val socket = Socket()
            if (!protect(socket)) Log.w(TAG, "protect() failed for DoH socket")
            return socket
        }

        /**
         * Returns an unconnected socket for callers that connect it themselves.
         */
        override fun createSocket(): Socket = newSocket()
        override fun createSocket(host: String, port: Int): Socket =
            newSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int,
        ): Socket = newSocket().apply {
            bind(InetSocketAddress(localHost, localPort))
            connect(InetSocketAddress(host, port))
        }
        override fun createSocket(host: InetAddress, port: Int): Socket =
            newSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int,
        ): Socket = newSocket().apply {
            bind(InetSocketAddress(localAddress, localPort))
            connect(InetSocketAddress(address, port))
        }
    }
}
