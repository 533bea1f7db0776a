/*
 * Runs a VPN whose only routes are two stub DNS addresses, so the system's DNS queries arrive on a
 * TUN interface that this service answers itself. onStartCommand either takes a resolver token
 * from the intent or self-provisions one from the stored session. connect then resolves the
 * upstream host, establishes the tunnel and starts tunLoop, which hands UDP queries to a thread
 * pool and TCP segments to a TcpDnsStub. Failed lookups feed a DegradedMonitor and end in SERVFAIL
 * or a fail-open retry. A shared lock and an epoch counter make workers started before the latest
 * teardown give up instead of publishing state.
 */
package com.obvifen.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log

import com.obvifen.app.MainActivity
import com.obvifen.app.R
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.data.StopReason
import com.obvifen.app.data.TokenStore

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every branch of onStartCommand returns START_STICKY, so after the process is killed the system
 * restarts the service with a null intent, which takes the self-provisioning branch.
 */
class DnsVpnService : VpnService() {

    /**
     * Companion members are process-wide, so the UI can start, stop and observe the service
     * without binding to it.
     */
    companion object {
        const val ACTION_START = "com.obvifen.app.vpn.START"
        const val ACTION_STOP = "com.obvifen.app.vpn.STOP"

        /** Unattended start: the service brings the tunnel up by itself, fetching a resolver
         *  token with the stored session. */
        const val ACTION_START_SELF = "com.obvifen.app.vpn.START_SELF"

        /**
         * Read only by the ACTION_START branch; a missing instance id defaults to -1 and is only
         * used in log lines.
         */
        const val EXTRA_RESOLVER_TOKEN = "resolver_token"
        const val EXTRA_INSTANCE_ID = "instance_id"

        private const val TAG = "DnsVpn"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "vpn"

        // The TUN interface addresses. Only the stub addresses (/32 and /128) are routed into
        // the tunnel.
        private const val TUN_ADDR_V4 = "10.111.222.1"
        /**
         * Handed to the system as the DNS server and routed into the tunnel; handlePacket ignores
         * UDP or TCP to any other destination or port.
         */
        private const val STUB_ADDR_V4 = "10.111.222.53"
        /**
         * Raw form compared by isStubAddress against destination addresses parsed out of packets;
         * a packet matching neither this array nor STUB_BYTES_V6 is dropped.
         */
        private val STUB_BYTES_V4 = byteArrayOf(10, 111, 0xDE.toByte(), 53)
        private const val TUN_ADDR_V6 = "fd6e:7d6e::1"
        private const val STUB_ADDR_V6 = "fd6e:7d6e::53"
        private val STUB_BYTES_V6 = byteArrayOf(
            0xFD.toByte(), 0x6E, 0x7D, 0x6E, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x53,
        )
        private const val DNS_PORT = 53
        /**
         * Also passed to TcpDnsStub and used by handlePacket as the size limit for a UDP reply
         * packet.
         */
        private const val MTU = 16000
        /**
         * Size of the single read buffer in tunLoop; each read copies out only the bytes actually
         * read.
         */
        private const val MAX_PACKET = 32767
        /**
         * Receive buffer for fail-open answers; a longer datagram is cut to this length by
         * DatagramSocket.receive.
         */
        private const val MAX_UDP_ANSWER = 4096
        /**
         * Added to the answer length to decide whether a UDP reply fits in MTU, with the IPv4 or
         * IPv6 value chosen by the query's IP version.
         */
        private const val IPV4_UDP_OVERHEAD = 28
        private const val IPV6_UDP_OVERHEAD = 48
        /**
         * Shared by UDP and TCP resolution; with four lookups in flight, further queries wait in
         * the pool's queue.
         */
        private const val RESOLVER_THREADS = 4
        /**
         * Per-server receive timeout in forwardToUnderlyingDns, so with two unreachable servers a
         * query waits about 6 s before SERVFAIL.
         */
        private const val FALLBACK_TIMEOUT_MS = 3000

        /** Bounds for the unattended resolver-token fetch. */
        private const val PROVISION_ATTEMPTS = 6
        /**
         * Up to 6 list calls with a 10 s sleep after each retryable failure, so an unattended
         * start can keep trying for about a minute.
         */
        private const val PROVISION_RETRY_MS = 10_000L

        /** Poll timeout of the tun reader; the TCP stub is ticked at the same interval. */
        private const val TUN_POLL_MS = 750

        /**
         * Held in the companion, so its value outlives any single service instance.
         */
        private val _state = MutableStateFlow<VpnState>(VpnState.Off)
        val state: StateFlow<VpnState> = _state

        /** Publishes a state decided outside the service. */
        fun reportExternalState(state: VpnState) {
            // Written without the service's lock, so a later transition inside the service can
            // overwrite it at any time.
            _state.value = state
        }

        /**
         * Request a start. This only dispatches the intent and returns immediately; whether the
         * tunnel actually came up is reported later via [state].
         */
        fun start(context: Context, resolverToken: String, instanceId: Long) {
            // The ACTION_START branch rejects a null or blank token with an Error state and stops
            // the service.
            val intent = Intent(context, DnsVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_RESOLVER_TOKEN, resolverToken)
                .putExtra(EXTRA_INSTANCE_ID, instanceId)
            // A service started this way must call startForeground promptly; both start branches
            // in onStartCommand do that before anything else.
            context.startForegroundService(intent)
        }

        /** Request a stop. Like [start], this only dispatches the intent; the service transitions
         *  [state] to [VpnState.Off] after tearing the tunnel down. */
        fun stop(context: Context) {
            val intent = Intent(context, DnsVpnService::class.java).setAction(ACTION_STOP)
            // Sent with startService; the ACTION_STOP branch never promotes the service to the
            // foreground.
            context.startService(intent)
        }

        /** Dispatch [ACTION_START_SELF]; same contract as [start]. */
        fun startSelfProvision(context: Context) {
            val intent = Intent(context, DnsVpnService::class.java).setAction(ACTION_START_SELF)
            context.startForegroundService(intent)
        }
    }

    /**
     * Guards the session fields and every epoch check that is followed by a state change, so
     * teardown cannot interleave between the check and the write.
     */
    private val lock = Any()
    /**
     * Created on first use, once the service has a usable Context.
     */
    private val store by lazy { TokenStore.create(this) }
    /**
     * Incremented only by teardown; each worker captures the value at launch and stays current
     * only while no teardown has happened since.
     */
    private val epoch = AtomicLong()
    private var provisionThread: Thread? = null
    /**
     * Every stopSelf call passes the newest start id seen, so the service is not stopped while a
     * later start is still being handled.
     */
    @Volatile private var lastStartId = -1

    private var tunFd: ParcelFileDescriptor? = null
    private var readerThread: Thread? = null
    private var executor: ExecutorService? = null
    /**
     * Volatile because the tun reader and pool threads read it without the lock.
     */
    @Volatile private var upstream: UpstreamResolver? = null
    @Volatile private var running = false
    /**
     * Compared on ACTION_START: the same token while running is a duplicate, while a different
     * token tears the old session down.
     */
    private var activeToken: String? = null

    /**
     * Fed by resolveUpstream with per-query success and failure, and reset at the start of every
     * teardown.
     */
    private val degradedMonitor = DegradedMonitor(DegradedChangedFunction(this))

    /** Tracks the current default network so [forwardToUnderlyingDns] can bypass the VPN. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Compared with the network in callback events, so properties of other networks do not
     * overwrite underlyingDns.
     */
    @Volatile private var currentNetwork: Network? = null
    /** Set once a default network is tracked; stays set when it is lost, so the next one is a switch. */
    @Volatile private var hadNetwork = false
    /**
     * Reassigned rather than mutated; forwardToUnderlyingDns reads the reference once and iterates
     * that snapshot.
     */
    @Volatile private var underlyingDns: List<InetAddress> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        when (intent?.action) {
            ACTION_START -> {
                // Promotes before validating the token, so the foreground requirement is met even
                // when the start is rejected below.
                startAsForeground()
                val token = intent.getStringExtra(EXTRA_RESOLVER_TOKEN)
                val instanceId = intent.getLongExtra(EXTRA_INSTANCE_ID, -1L)
                if (token.isNullOrBlank()) {
                    Log.e(TAG, "start requested without a resolver token")
                    _state.value = VpnState.Error(getString(R.string.vpn_error_no_token))
                    stopSelf(lastStartId)
                    return START_STICKY
                }
                // A repeated start with the same token leaves the running tunnel untouched; a
                // different token falls through to a full restart.
                if (running && token == activeToken) {
                    Log.i(TAG, "already running for instance $instanceId, ignoring duplicate start")
                    return START_STICKY
                }

                Log.i(TAG, "starting tunnel for instance $instanceId")
                // Reset before teardown, so a REVOKED reason recorded by an earlier session does
                // not survive a new user start.
                store.lastStopReason = StopReason.NONE
                // A null finalState leaves the state flow alone; the epoch bump makes any
                // in-flight connect or provision from an earlier start give up.
                teardown(finalState = null) // tear down any stale instance first
                startAsForeground() // re-promote after teardown removed the notification

                activeToken = token
                // Captured after teardown, so this connect stays current until the next teardown.
                val startedEpoch = epoch.get()
                // connect does blocking DNS resolution and establish(), so it runs on its own
                // thread.
                Thread({ connect(token, startedEpoch) }, "DnsVpn-connect").start()
            }

            ACTION_STOP -> {
                Log.i(TAG, "stop requested")
                // Clear the desired flag first so a pending unattended start declines.
                store.vpnDesired = false
                teardown(finalState = VpnState.Off)
                stopSelf(lastStartId)
            }

            else -> {
                // ACTION_START_SELF or a sticky restart with a null intent: no resolver token was
                // handed in, so rebuild the tunnel from the stored session.
                val how = intent?.action ?: "sticky restart"
                Log.i(TAG, "unattended start ($how), self-provisioning")
                startAsForeground()
                // running becomes true only at the end of connect, so a provision still in
                // progress passes this check and is superseded by the teardown below.
                if (running) {
                    Log.i(TAG, "tunnel already up, ignoring unattended start")
                } else {
                    teardown(finalState = null)
                    startAsForeground() // teardown cleared the notification
                    // Reading the epoch and storing the thread under the lock means a concurrent
                    // teardown either sees this thread to interrupt or has already advanced the
                    // epoch it reads.
                    synchronized(lock) {
                        val startedEpoch = epoch.get()
                        provisionThread = Thread(
                            { selfProvision(startedEpoch) },
                            "DnsVpn-provision",
                        ).also { it.start() }
                    }
                }
            }
        }
        return START_STICKY
    }

    /**
     * Called when the system withdraws the VPN; the reason is stored before teardown so it is
     * already recorded when Off is published.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN revoked by the system")
        store.lastStopReason = StopReason.REVOKED
        teardown(finalState = VpnState.Off)
        stopSelf(lastStartId)
    }

    override fun onDestroy() {
        // Publishes Off even if a stop or revoke already did, so observers never see a live state
        // after the service is gone.
        teardown(finalState = VpnState.Off)
        super.onDestroy()
    }

    // Unattended self-provisioning

    /**
     * Rebuilds what [start] would have handed in: checks the stored eligibility, fetches a fresh
     * resolver token with the stored session, and connects if the attempt is still current.
     */
    private fun selfProvision(startedEpoch: Long) {
        // prepare returns null when VPN consent is already granted, so no consent screen is
        // needed.
        val consentGranted = prepare(this) == null
        // Any result other than START ends the attempt through abandonUnattended, which publishes
        // Off and stops the service unless a newer session owns it.
        val decision = BootDecision.decide(store.vpnDesired, consentGranted, store.instanceId, store.token)
        if (decision != BootAction.START) {
            Log.i(TAG, "unattended start declined: $decision")
            abandonUnattended(startedEpoch)
            return
        }
        val token = store.token!!
        val id = store.instanceId!!
        // Returns null on a non-retryable failure, after all attempts fail, or as soon as a stop
        // supersedes this attempt.
        val resolverToken = fetchResolverToken(token, id, startedEpoch)
        if (resolverToken == null) {
            Log.w(TAG, "self-provision could not obtain a resolver token")
            abandonUnattended(startedEpoch)
            return
        }
        // The final check and the token assignment happen under the lock, so a stop arriving in
        // between cannot leave activeToken set for a dead session.
        synchronized(lock) {
            if (!EpochGuard.mayStartUnattended(startedEpoch, epoch.get(), store.vpnDesired, running)) {
                Log.i(TAG, "self-provision abandoned: superseded before connect")
                return
            }
            activeToken = resolverToken
        }
        // connect checks the epoch again itself, so a stop after this point is still honoured.
        connect(resolverToken, startedEpoch)
    }

    /** A failed unattended attempt withdraws to Off and stops the service, unless a newer
     *  session owns it by now. */
    private fun abandonUnattended(startedEpoch: Long) {
        // The guard sees the epoch and the running flag together under the lock.
        val mayTearDown = synchronized(lock) {
            EpochGuard.mayTearDownAfterFailure(startedEpoch, epoch.get(), running)
        }
        if (!mayTearDown) {
            Log.i(TAG, "self-provision abandoned: superseded during failure handling")
            return
        }
        teardown(finalState = VpnState.Off)
        stopSelf(lastStartId)
    }

    /**
     * Fetches the resolver token of [instanceId] from the instance list, retrying transport and
     * HTTP failures a bounded number of times. Returns null for 401, for a response that does
     * not parse, for an instance that is not in the list, and once the attempt is superseded.
     */
    private fun fetchResolverToken(jwt: String, instanceId: Long, startedEpoch: Long): String? {
        val client = ApiClient("https://app.dns-filter.example")
        // attempt runs 0 to 5; it is shown in logs as 1 to 6.
        repeat(PROVISION_ATTEMPTS) { attempt ->
            if (Thread.currentThread().isInterrupted ||
                !EpochGuard.isCurrent(startedEpoch, epoch.get()) || !store.vpnDesired
            ) {
                // Checked before every call: an interrupt from teardown, a newer epoch, or
                // vpnDesired cleared by a stop each end the loop without another request.
                return null
            }
            when (val result = client.listInstances(jwt)) {
                is ApiResult.Success -> {
                    // Success ends the loop even when the instance is missing, yielding null
                    // without a retry.
                    return result.value.items.firstOrNull { it.id == instanceId }?.resolverToken
                }
                is ApiResult.NetworkError ->
                    Log.w(TAG, "self-provision attempt ${attempt + 1}: ${result.cause}")
                is ApiResult.HttpError -> {
                    Log.w(TAG, "self-provision attempt ${attempt + 1}: HTTP ${result.code}")
                    // 401 means the stored session is rejected and is not retried; other HTTP
                    // codes sleep and try again.
                    if (result.code == 401) return null
                }
                is ApiResult.ParseError -> return null
            }
            try {
                // Slept after every retryable failure; teardown's interrupt wakes it early.
                Thread.sleep(PROVISION_RETRY_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag cleared by the exception so the thread's interrupted
                // status stays visible.
                Thread.currentThread().interrupt()
                return null
            }
        }
        return null
    }

    // Connect: resolve the upstream hostname, open the tun

    private fun connect(token: String, startedEpoch: Long) {
        // The epoch check and the Connecting state are done together under the lock, so a stop
        // cannot be overwritten by Connecting.
        synchronized(lock) {
            if (!EpochGuard.isCurrent(startedEpoch, epoch.get())) return
            _state.value = VpnState.Connecting
        }
        val upstreamAddrs = try {
            // Runs before establish(), so the lookup does not go through this service's own stub.
            InetAddress.getAllByName("dns.dns-filter.example").toList()
        } catch (e: UnknownHostException) {
            Log.e(TAG, "bootstrap resolution of dns.dns-filter.example failed", e)
            failConnect(startedEpoch, VpnState.Error(getString(R.string.vpn_error_bootstrap)))
            return
        }
        Log.i(TAG, "bootstrap dns.dns-filter.example -> $upstreamAddrs")
        // Re-checked because the lookup can block for a long time; an early return publishes
        // nothing, leaving the stop's state in place.
        if (!EpochGuard.isCurrent(startedEpoch, epoch.get())) {
            Log.i(TAG, "connect abandoned: stopped during bootstrap resolution")
            return
        }

        // Only the two stub addresses are routed, so all other traffic bypasses the tunnel;
        // blocking mode suits tunLoop, which polls before each read.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(MTU)
            .addAddress(TUN_ADDR_V4, 32)
            .addAddress(TUN_ADDR_V6, 128)
            .addDnsServer(STUB_ADDR_V4)
            .addDnsServer(STUB_ADDR_V6)
            .addRoute(STUB_ADDR_V4, 32)
            .addRoute(STUB_ADDR_V6, 128)
            .allowFamily(OsConstants.AF_INET)
            .allowFamily(OsConstants.AF_INET6)
            .setBlocking(true)
        try {
            // Keeps this app's own traffic out of the tunnel; a failure is only logged and the
            // tunnel is still built.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "addDisallowedApplication($packageName) failed", e)
        }

        val fd = try {
            // establish() returns null when VPN consent is missing or withdrawn; that case and an
            // exception both become an establish error below.
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "establish() failed", e)
            null
        }
        if (fd == null) {
            failConnect(startedEpoch, VpnState.Error(getString(R.string.vpn_error_establish)))
            return
        }
        synchronized(lock) {
            // A stop between establish and this point would otherwise leave an open tun that no
            // session owns.
            if (!EpochGuard.isCurrent(startedEpoch, epoch.get())) {
                runCatching { fd.close() } // stop() won while tun was being established
                Log.i(TAG, "connect abandoned: stopped while establishing, closed the fresh tun")
                return
            }
            tunFd = fd

            // The protect callback keeps the resolver's own sockets out of the VPN.
            upstream = UpstreamResolver(token, upstreamAddrs) { socket -> protect(socket) }
            // A new pool per session; teardown shuts it down and clears the field, so the pool
            // threads check for null.
            executor = Executors.newFixedThreadPool(RESOLVER_THREADS)
            // Set before the reader starts, because tunLoop exits as soon as it sees running
            // false.
            running = true
            readerThread = Thread({ tunLoop(fd) }, "DnsVpn-tun").also { it.start() }
            registerNetworkCallback()
            // On is published under the lock only after every session field is in place, so a
            // concurrent teardown sees a complete session.
            _state.value = VpnState.On
        }
        Log.i(TAG, "tunnel up: stub $STUB_ADDR_V4 / $STUB_ADDR_V6, upstream $upstreamAddrs")
    }

    /** Terminal connect failure. A worker from a superseded epoch must not publish its error
     *  over the session of a newer start. */
    private fun failConnect(startedEpoch: Long, error: VpnState) {
        // A stale worker returns without calling stopSelf, so it cannot stop a service now owned
        // by a newer start.
        synchronized(lock) {
            if (!EpochGuard.isCurrent(startedEpoch, epoch.get())) return
            _state.value = error
        }
        stopSelf(lastStartId)
    }

    private fun registerNetworkCallback() {
        // Without a ConnectivityManager no network is tracked and underlyingDns stays empty, so
        // fail-open always falls back to SERVFAIL.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onDefaultNetwork(network)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                if (network == currentNetwork) {
                    underlyingDns = linkProperties.dnsServers
                }
            }

            override fun onLost(network: Network) {
                if (network == currentNetwork) {
                    Log.i(TAG, "underlying network lost")
                    currentNetwork = null
                    underlyingDns = emptyList()
                }
            }
        }
        try {
            // On failure networkCallback stays null, so teardown has nothing to unregister.
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "registerDefaultNetworkCallback failed", e)
        }
    }

    /** Tracks the underlying network for setUnderlyingNetworks and resets the upstream pool
     *  when the default network changes. */
    private fun onDefaultNetwork(network: Network) {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Never track a VPN network as the underlying path.
        if (cm?.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return

        // Example: the first network after start gives false; a switch from A to B gives true; A
        // lost then B also gives true, since hadNetwork stays set and currentNetwork is null.
        val changed = hadNetwork && network != currentNetwork
        currentNetwork = network
        hadNetwork = true
        underlyingDns = cm?.getLinkProperties(network)?.dnsServers ?: emptyList()
        try {
            // Tells the system which network the tunnel's traffic actually uses; failure is only
            // logged.
            setUnderlyingNetworks(arrayOf(network))
        } catch (e: Exception) {
            Log.w(TAG, "setUnderlyingNetworks failed", e)
        }
        if (changed) {
            Log.i(TAG, "default network changed to $network, resetting upstream pool")
            // Runs on its own thread so the network callback is not blocked; upstream is read
            // there and may be null by then.
            Thread({ upstream?.onNetworkChanged() }, "DnsVpn-netchange").start()
        }
    }

    // Packet loop

    private fun tunLoop(fd: ParcelFileDescriptor) {
        // Both streams wrap the tun descriptor without owning it; teardown closes the descriptor,
        // which ends the loop.
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        // Serialises writes from pool threads, the stub and this thread, so each packet reaches
        // the tun in one write.
        val writeLock = Any()
        val buffer = ByteArray(MAX_PACKET)
        // The TCP stub writes through the same lock as the UDP answers and resolves on the
        // same executor.
        val stub = TcpDnsStub(
            mtu = MTU,
            send = { packet -> writePacket(output, writeLock, packet) },
            resolve = { query, deliver ->
                val pool = executor
                if (pool == null) deliver(null)
                else pool.execute {
                    try {
                        deliver(resolveUpstream(query))
                    } catch (e: Exception) {
                        Log.w(TAG, "TCP answer delivery failed: $e")
                    }
                }
            },
            log = { line -> Log.i(TAG, line) },
            clock = ElapsedRealtimeFunction,
        )
        // Ticks are driven by elapsed time, not poll results, so a steady flow of packets cannot
        // starve the TCP stub.
        var lastTick = SystemClock.elapsedRealtime()
        // Reused across wakeups.
        val pollFd = StructPollfd().apply {
            this.fd = fd.fileDescriptor
            events = OsConstants.POLLIN.toShort()
        }
        val pollFds = arrayOf(pollFd)
        // After teardown clears running, the loop ends within one poll timeout, or sooner when the
        // closed descriptor reports an error.
        while (running) {
            val now = SystemClock.elapsedRealtime()
            // Example: with packets arriving every 100 ms, poll returns each time, but onTick runs
            // only once at least 750 ms have passed since the last tick.
            if (now - lastTick >= TUN_POLL_MS) {
                lastTick = now
                try {
                    stub.onTick()
                } catch (e: Exception) {
                    Log.w(TAG, "TCP stub tick failed: $e")
                }
            }
            // revents is reset per wakeup, or a stale POLLIN falsely drives the read branch.
            pollFd.revents = 0
            try {
                // A timeout returns to the loop top, where running and the tick are checked again.
                if (Os.poll(pollFds, TUN_POLL_MS) == 0) continue
            } catch (e: ErrnoException) {
                // An interrupted poll is simply retried.
                if (e.errno == OsConstants.EINTR) continue
                if (running) Log.w(TAG, "tun poll failed: $e")
                break
            }
            // An error, a hang-up or an invalid fd ends the loop.
            if (pollFd.revents.toInt() and
                (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0
            ) break
            if (pollFd.revents.toInt() and OsConstants.POLLIN == 0) continue

            val length = try {
                // Runs only after poll reported POLLIN, so the blocking read returns without
                // waiting; one read yields one packet.
                input.read(buffer)
            } catch (e: IOException) {
                if (running) Log.w(TAG, "tun read failed: $e")
                break
            }
            if (length < 0) break // tun destroyed
            if (length == 0) continue
            try {
                // Copied because the buffer is reused by the next read while a pool thread may
                // still hold this packet.
                handlePacket(buffer.copyOf(length), output, writeLock, stub)
            } catch (e: Exception) {
                Log.w(TAG, "packet handling failed: $e")
            }
        }
        stub.closeAll()
        Log.i(TAG, "tun reader exiting")
    }

    private fun handlePacket(
        packet: ByteArray,
        output: FileOutputStream,
        writeLock: Any,
        stub: TcpDnsStub,
    ) {
        // A packet that parses as UDP is handled in this branch only and never reaches the TCP
        // path.
        val query = PacketCodec.parseUdp(packet)
        if (query != null) {
            // Wrong port, a non-stub destination, or a payload shorter than a DNS header drops the
            // packet silently.
            if (query.dstPort != DNS_PORT || !isStubAddress(query.dstAddr) || query.payload.size < DnsMessage.HEADER_SIZE) {
                return
            }
            // Checked on the reader thread; resolveUpstream reads upstream again on the pool
            // thread, since teardown can clear it in between.
            if (upstream == null) return
            val pool = executor ?: return
            pool.execute {
                val answer = try {
                    resolveUpstream(query.payload)
                } catch (e: Exception) {
                    Log.w(TAG, "UDP resolve failed: $e")
                    null
                } ?: return@execute

                // Example: a 15990-byte answer to an IPv4 query needs 16018 bytes, over the 16000
                // MTU, so the truncated form is sent.
                val overhead = if (query.ipVersion == 4) IPV4_UDP_OVERHEAD else IPV6_UDP_OVERHEAD
                val toSend = if (answer.size + overhead > MTU) {
                    // If no truncated form can be built, the query gets no reply.
                    DnsMessage.truncated(answer) ?: return@execute
                } else {
                    answer
                }
                val reply = try {
                    PacketCodec.buildUdp(
                        ipVersion = query.ipVersion,
                        srcAddr = query.dstAddr, // replies appear to come from the stub
                        dstAddr = query.srcAddr,
                        srcPort = DNS_PORT,
                        dstPort = query.srcPort,
                        payload = toSend,
                    )
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "cannot build reply packet: $e")
                    return@execute
                }
                // Writing from a pool thread is why writeLock exists.
                writePacket(output, writeLock, reply)
            }
            return
        }
        val segment = PacketCodec.parseTcp(packet)
        // TCP segments pass to the stub only if addressed to port 53 on a stub address; anything
        // else is dropped.
        if (segment != null && segment.dstPort == DNS_PORT && isStubAddress(segment.dstAddr)) {
            stub.onSegment(segment)
        }
    }

    private fun resolveUpstream(query: ByteArray): ByteArray? {
        if (query.size < DnsMessage.HEADER_SIZE) return null
        val resolver = upstream ?: return null
        // A null result means both upstream transports failed for this query.
        val answer = resolver.resolve(query)
        if (answer != null) {
            degradedMonitor.recordSuccess()
            return answer
        }

        Log.w(TAG, "query id=${DnsMessage.id(query)} failed on both transports")
        degradedMonitor.recordFailure()

        // Always returns a message unless the query is shorter than a DNS header or upstream is
        // already gone, so clients get SERVFAIL instead of a timeout.
        return answerWhileDegraded(query)
    }

    /** Answer for a query the upstream could not resolve. fail-closed returns SERVFAIL;
     *  otherwise one fallback attempt is made via the underlying DNS, and SERVFAIL is returned
     *  if that fails too. */
    private fun answerWhileDegraded(query: ByteArray): ByteArray? {
        // Read on every failure, so changing the setting affects the next failed query without a
        // restart.
        if (store.failClosed) {
            return DnsMessage.servfail(query)
        }
        return forwardToUnderlyingDns(query) ?: DnsMessage.servfail(query)
    }

    /** Fail-open: repeats the query directly against the DNS servers of the underlying network,
     *  keeping our own socket out of the VPN (protect()). */
    private fun forwardToUnderlyingDns(query: ByteArray): ByteArray? {
        // Read once, so a concurrent network change cannot swap the list mid-loop.
        val servers = underlyingDns
        if (servers.isEmpty()) {
            Log.w(TAG, "fail-open: no underlying DNS servers known")
            return null
        }
        // Servers are tried in order; the first answer whose ID matches the query wins.
        for (server in servers) {
            try {
                DatagramSocket().use { socket ->
                    if (!protect(socket)) {
                        Log.w(TAG, "protect() failed for fail-open socket")
                    }
                    socket.soTimeout = FALLBACK_TIMEOUT_MS
                    socket.send(DatagramPacket(query, query.size, server, DNS_PORT))
                    val buffer = ByteArray(MAX_UDP_ANSWER)
                    val packet = DatagramPacket(buffer, MAX_UDP_ANSWER)
                    // Blocks for up to FALLBACK_TIMEOUT_MS; a timeout is an IOException and moves
                    // on to the next server.
                    socket.receive(packet)
                    val answer = buffer.copyOf(packet.length)
                    // An answer with a different ID is discarded and the next server is tried.
                    if (DnsMessage.id(answer) == DnsMessage.id(query)) {
                        return answer
                    }
                    Log.w(TAG, "fail-open answer id mismatch from $server")
                }
            } catch (e: IOException) {
                Log.w(TAG, "fail-open forward to $server failed: $e")
            }
        }
        return null
    }

    /** Publishes a degraded/recovered transition to the state flow and the notification. */
    internal fun onDegradedChanged(degraded: Boolean) {
        // Transitions reported after teardown are ignored, so they cannot overwrite Off.
        if (!running) return
        val failClosed = store.failClosed
        // Degraded carries the current fail-closed setting so observers can tell SERVFAIL-only
        // from fail-open behaviour.
        _state.value = if (degraded) VpnState.Degraded(failClosed) else VpnState.On
        // Posting under NOTIFICATION_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(degraded, failClosed))
        if (degraded) {
            Log.w(TAG, "upstream degraded (failClosed=$failClosed)")
        } else {
            Log.i(TAG, "upstream recovered")
        }
    }

    private fun writePacket(output: FileOutputStream, writeLock: Any, packet: ByteArray) {
        try {
            synchronized(writeLock) {
                output.write(packet)
            }
        } catch (e: IOException) {
            // Write errors after teardown are expected because the descriptor is closed, so only
            // errors while running are logged.
            if (running) Log.w(TAG, "tun write failed: $e")
        }
    }

    /**
     * Destination addresses of either IP version are compared whole, byte for byte.
     */
    private fun isStubAddress(addr: ByteArray): Boolean =
        addr.contentEquals(STUB_BYTES_V4) || addr.contentEquals(STUB_BYTES_V6)

    /** Stops the tunnel and releases everything the session owns; [finalState], if given, is
     *  published afterwards. */
    private fun teardown(finalState: VpnState?) {
        // Reset first, so a failure counted by the old session cannot mark the next one as
        // degraded.
        degradedMonitor.reset()
        synchronized(lock) {
            // Advancing the epoch makes any in-flight provision or connect worker stale.
            epoch.incrementAndGet()
            // The interrupt wakes a provision thread sleeping between attempts and makes its next
            // check return null.
            provisionThread?.interrupt()
            provisionThread = null
            networkCallback?.let {
                runCatching {
                    getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
                }
            }
            networkCallback = null
            currentNetwork = null
            hadNetwork = false
            underlyingDns = emptyList()
            // Cleared before closing the tun, so read, poll and write errors from the closing
            // descriptor are treated as shutdown and not logged.
            running = false
            // Closing the descriptor ends tunLoop; the reader thread is not joined, only
            // forgotten.
            tunFd?.let { runCatching { it.close() } }
            tunFd = null
            // shutdownNow interrupts running lookups and drops queued ones, so those queries get
            // no answer.
            executor?.shutdownNow()
            executor = null
            upstream?.close()
            upstream = null
            readerThread = null
            activeToken = null
        }
        // Removes the notification; branches that keep running call startAsForeground again.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Published outside the lock, after the session is fully released.
        if (finalState != null) _state.value = finalState
    }

    // Status notification

    private fun startAsForeground() {
        // The foreground notification always starts in the normal state; onDegradedChanged
        // replaces it later.
        val notification = buildNotification(degraded = false, failClosed = false)
        // From API 34 startForeground must name a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(degraded: Boolean, failClosed: Boolean): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so this runs on every build.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The stop action sends ACTION_STOP, the same path as stop(), including clearing
        // vpnDesired.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, DnsVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(
                getString(
                    if (degraded) R.string.vpn_notification_degraded_title
                    else R.string.vpn_notification_title,
                ),
            )
            .apply {
                // Body text is shown only when degraded, and it tells whether queries fail closed
                // or fall back to the network's DNS.
                if (degraded) {
                    setContentText(
                        getString(
                            if (failClosed) R.string.vpn_notification_degraded_closed
                            else R.string.vpn_notification_degraded_open,
                        ),
                    )
                }
            }
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.vpn_action_stop),
                    stopIntent,
                ).build(),
            )
            .build()
    }
}
