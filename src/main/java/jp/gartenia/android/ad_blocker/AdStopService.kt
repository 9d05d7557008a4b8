package jp.gartenia.android.ad_blocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.Toast

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import unnamed.saveFileLambda

/**
 * Blocks ads through a local VPN that carries only DNS. The "COMMAND" extra says what to do:
 * 0 turns blocking on, 1 turns it off, 2 shows the notification of the current state.
 * The tunnel routes one virtual DNS server address only; queries for hosts on the block list are
 * answered NXDOMAIN and counted, all others go to the network's own DNS server.
 */
class AdStopService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null
    private var upstreamDns: InetAddress? = null
    @Volatile
    private var blockList: Set<String> = emptySet()
    private var screenOffReceiver: BroadcastReceiver? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs: SharedPreferences by lazy { getSharedPreferences("app", MODE_PRIVATE) }
    private val database by lazy { MyDatabaseHelper(this) }
    private val virtualDns: InetAddress = InetAddress.getByName(VIRTUAL_DNS)

    /** The block list's refresh started by the last turn-on. */
    var listRefresh: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("COMMAND", -1)) {
            0 -> turnOn()
            1 -> turnOff()
            2 -> {
                NotifiService.update(this)
                if (tunnel == null) stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        turnOff()
    }

    override fun onDestroy() {
        closeTunnel()
        scope.cancel()
        super.onDestroy()
    }

    private fun turnOn() {
        // Without consent the main screen asks for it.
        if (prepare(this) != null) {
            startActivity(Intent(this, AdsStopActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            stopSelf()
            return
        }
        closeTunnel()
        // Read before the tunnel exists, while the active network is still the real one.
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        upstreamDns = connectivity.getLinkProperties(connectivity.activeNetwork)?.dnsServers?.firstOrNull()
        loadBlockList()
        val builder = Builder()
            .setSession(getString(R.string.app))
            .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
            .addDnsServer(virtualDns)
            .addRoute(virtualDns, 32)
        // With no app allowed Android would route every app: then only this one goes in.
        for (name in selectedApps().ifEmpty { listOf(packageName) }) {
            try {
                builder.addAllowedApplication(name)
            } catch (e: PackageManager.NameNotFoundException) {
                e.stackTrace
            }
        }
        val device = builder.establish()
        if (device == null) {
            stopSelf()
            return
        }
        tunnel = device
        worker = Thread({ relay(device) }, "AdStopService").apply { start() }
        registerScreenOff()
        setEnabled(true)
        val url = prefs.getString("filter_url", null) ?: getString(R.string.filter_url)
        listRefresh = scope.launch {
            saveFileLambda(LIST_FILE, url)
            loadBlockList()
        }
    }

    private fun turnOff() {
        closeTunnel()
        setEnabled(false)
        stopSelf()
    }

    /** Stores the state and shows it: main screen colours, notification and, when wanted, a toast. */
    private fun setEnabled(on: Boolean) {
        prefs.edit().putBoolean("vpn_enabled", on).apply()
        if (on) AdsStopActivity.fab_color_change_on() else AdsStopActivity.fab_color_change_off()
        NotifiService.update(this)
        if (prefs.getBoolean("message", true)) {
            Toast.makeText(this, if (on) R.string.blocking_on else R.string.blocking_off, Toast.LENGTH_SHORT).show()
        }
    }

    private fun closeTunnel() {
        screenOffReceiver?.let { unregisterReceiver(it) }
        screenOffReceiver = null
        listRefresh?.cancel()
        worker?.interrupt()
        worker = null
        try {
            tunnel?.close()
        } catch (e: IOException) {
            e.stackTrace
        }
        tunnel = null
    }

    /** Installed packages whose prefs value is true; browsers are true until set otherwise. */
    private fun selectedApps(): List<String> {
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE)
        val browsers = packageManager.queryIntentActivities(browse, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }
        return packageManager.getInstalledApplications(0).map { it.packageName }
            .filter { prefs.getBoolean(it, it in browsers) }
    }

    private fun registerScreenOff() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (prefs.getBoolean("sleep_to_off", true)) turnOff()
            }
        }
        registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        screenOffReceiver = receiver
    }

    private fun relay(device: ParcelFileDescriptor) {
        val input = FileInputStream(device.fileDescriptor)
        val output = FileOutputStream(device.fileDescriptor)
        val packet = ByteArray(32767)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val length = input.read(packet)
                if (length < 0) break
                val reply = handlePacket(packet, length) ?: continue
                output.write(reply)
            }
        } catch (e: IOException) {
            e.stackTrace
        }
    }

    /**
     * One packet from the tunnel: the reply to write back, or null to drop it. Only IPv4 UDP to
     * port 53 of the virtual DNS address is answered.
     */
    fun handlePacket(packet: ByteArray, length: Int): ByteArray? {
        if (length < 20 || (packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) return null
        val header = (packet[0].toInt() and 0x0F) * 4
        if (length < header + 8 + 12) return null
        if (!packet.copyOfRange(16, 20).contentEquals(virtualDns.address)) return null
        if (uint16(packet, header + 2) != 53) return null
        val query = packet.copyOfRange(header + 8, length)
        val (name, end) = readQuestion(query) ?: return null
        val answer = if (isBlocked(name)) {
            database.addBlock(name)
            blockedAnswer(query, end)
        } else {
            forward(query) ?: return null
        }
        return wrap(packet, header, answer)
    }

    /** The first question's name, lowercased, and the offset just past the question. */
    private fun readQuestion(query: ByteArray): Pair<String, Int>? {
        if (uint16(query, 4) < 1) return null
        val labels = ArrayList<String>()
        var offset = 12
        while (offset < query.size) {
            val size = query[offset].toInt() and 0xFF
            if (size == 0) {
                val end = offset + 5
                return if (end <= query.size) Pair(labels.joinToString(".").lowercase(Locale.ROOT), end) else null
            }
            if (size > 63 || offset + 1 + size > query.size) return null
            labels.add(String(query, offset + 1, size, Charsets.US_ASCII))
            offset += 1 + size
        }
        return null
    }

    /** True when the name or one of its parent domains is on the block list. */
    private fun isBlocked(name: String): Boolean {
        var domain = name
        while (true) {
            if (domain in blockList) return true
            val dot = domain.indexOf('.')
            if (dot < 0) return false
            domain = domain.substring(dot + 1)
        }
    }

    /** The query's id and question with rcode NXDOMAIN and no records. */
    private fun blockedAnswer(query: ByteArray, end: Int): ByteArray {
        val answer = query.copyOf(end)
        answer[2] = (0x80 or (query[2].toInt() and 0x79)).toByte()  // response; opcode and RD kept
        answer[3] = 0x83.toByte()  // recursion available, NXDOMAIN
        answer[5] = 1
        for (i in 6 until 12) answer[i] = 0
        return answer
    }

    private fun forward(query: ByteArray): ByteArray? {
        val server = upstreamDns ?: return null
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 5000
                socket.send(DatagramPacket(query, query.size, server, 53))
                val reply = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(reply)
                reply.data.copyOf(reply.length)
            }
        } catch (e: IOException) {
            null
        }
    }

    /** An IPv4/UDP packet carrying the payload back to the query's sender. */
    private fun wrap(packet: ByteArray, header: Int, payload: ByteArray): ByteArray {
        val reply = ByteArray(28 + payload.size)
        reply[0] = 0x45
        putUint16(reply, 2, reply.size)
        reply[6] = 0x40  // don't fragment
        reply[8] = 64  // time to live
        reply[9] = 17  // UDP
        System.arraycopy(packet, 16, reply, 12, 4)
        System.arraycopy(packet, 12, reply, 16, 4)
        var sum = 0
        for (i in 0 until 20 step 2) sum += uint16(reply, i)
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        putUint16(reply, 10, sum.inv() and 0xFFFF)
        System.arraycopy(packet, header + 2, reply, 20, 2)
        System.arraycopy(packet, header, reply, 22, 2)
        putUint16(reply, 24, 8 + payload.size)
        // UDP checksum 0: none, which IPv4 allows.
        System.arraycopy(payload, 0, reply, 28, payload.size)
        return reply
    }

    private fun uint16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun putUint16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value shr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }

    /** The downloaded list once one is saved, else the bundled one. */
    private fun loadBlockList() {
        val saved = File(filesDir, LIST_FILE)
        val text = if (saved.exists()) saved.readText() else assets.open(LIST_FILE).bufferedReader().use { it.readText() }
        val whitespace = Regex("\\s+")
        blockList = text.lineSequence()
            .flatMap { it.substringBefore('#').trim().split(whitespace).drop(1).asSequence() }
            .map { it.lowercase(Locale.ROOT) }
            .toHashSet()
    }

    /**
     * Downloads the list. The second value says "save it": a 200 answer with a body that differs
     * from the copy saved as fileName.
     */
    fun fetchList(url: String, fileName: String): Pair<String, Boolean> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 30000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return Pair("", false)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val saved = File(filesDir, fileName)
            return Pair(text, text.isNotEmpty() && !(saved.exists() && saved.readText() == text))
        } finally {
            connection.disconnect()
        }
    }

    fun saveFile(text: String, fileName: String) {
        File(filesDir, fileName).writeText(text)
    }

    companion object {
        const val LIST_FILE = "hosts.txt"
        const val TUNNEL_ADDRESS = "10.111.222.1"
        const val VIRTUAL_DNS = "10.111.222.2"
    }
}
