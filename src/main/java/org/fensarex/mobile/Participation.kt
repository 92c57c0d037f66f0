/*
 * Manages the device's participation in the node network. Connection settings are stored as JSON
 * in the "fensarex" preferences. Callers start the native Node and advertise or discover peers
 * over NSD. Sync is gated on network and charging conditions, and periodic WorkManager jobs are
 * scheduled from the same settings. The peer discovery listeners are process-wide state guarded by
 * PeerDiscovery.INSTANCE, and the single-thread executor runs the callers' refresh tasks one at a
 * time.
 */
package org.fensarex.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object Participation {
    @JvmField
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Starts or reuses the native node with the given quota, which defaults to 512 shl 20 =
     * 536,870,912 bytes. It registers NSD listeners at most once, then returns the node's JSON
     * response, or throws if that response has an "error" key.
     */
    fun startNode(context: Context, connection: JSONObject): JSONObject {
        val root = File(context.filesDir, "fensarex-node").absolutePath
        val response = JSONObject(Node.start(JSONObject()
            .put("root", root)
            .put("quotaBytes", connection.optLong("quotaBytes", 512L shl 20))
            .toString()))
        if (response.has("error")) throw IllegalStateException(response.optString("error"))
        synchronized(PeerDiscovery.INSTANCE) {
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            // A listener is stored before the call and cleared if the call throws, so a later
            // startNode retries instead of treating discovery as running.
            if (PeerDiscovery.discoveryListener == null) {
                val listener = PeerDiscoveryListener(manager)
                PeerDiscovery.discoveryListener = listener
                try {
                    manager.discoverServices("_fensarex._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
                } catch (_: Exception) {
                    PeerDiscovery.discoveryListener = null
                }
            }
            if (PeerDiscovery.registrationListener == null) {
                // The service is advertised only when the node reports a "mesh" object. Its name
                // uses the first 12 characters of the mesh id, and its port is taken from the mesh
                // URL, which is -1 if that URL has no explicit port.
                response.optJSONObject("mesh")?.let { mesh ->
                    val service = NsdServiceInfo().apply {
                        serviceName = "FensaRex-${mesh.getString("id").take(12)}"
                        serviceType = "_fensarex._tcp."
                        port = java.net.URI(mesh.getString("url")).port
                        setAttribute("protocol", "2")
                    }
                    val registration = PeerRegistrationListener()
                    PeerDiscovery.registrationListener = registration
                    try {
                        manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration)
                    } catch (_: Exception) {
                        PeerDiscovery.registrationListener = null
                    }
                }
            }
        }
        return response
    }

    @JvmStatic
    fun syncNode(context: Context, includeReleaseCheck: Boolean = true): JSONObject {
        val connection = loadConnection(context)
        // A blank token returns before the node is started or paused.
        if (connection.optString("token").isBlank()) {
            return JSONObject().put("message", "Enter a private space key")
        }
        val blockingReason = getBlockingReason(context, connection)
        // When conditions block participation, the node is paused and the reason is returned as
        // the sync message.
        if (blockingReason != null) {
            Node.pause(true)
            return JSONObject().put("message", blockingReason)
        }
        startNode(context, connection)
        // The node is unpaused only when participation is enabled; a missing key counts as
        // enabled.
        Node.pause(!connection.optBoolean("participate", true))
        val sync = if (connection.optBoolean("participate", true)) {
            // put adds the device model as the label to this freshly loaded copy, so the stored
            // preference is unchanged.
            JSONObject(Node.sync(connection.put("label", android.os.Build.MODEL).toString()))
        } else {
            JSONObject().put("message", "Storage contribution paused")
        }
        // A failed update check is recorded as the update status and does not affect the sync
        // result.
        if (includeReleaseCheck && connection.optBoolean("autoUpdate", true)) {
            try {
                AppUpdates.checkForUpdate(context, connection)
            } catch (error: Exception) {
                AppUpdates.saveUpdateStatus(context, error.message ?: "Update check failed")
            }
        }
        return sync
    }

    fun resolveUpdatePeer(context: Context, connection: JSONObject): JSONObject {
        // Connections whose token does not start with "cfs2." already point at a server, so they
        // are returned unchanged.
        if (!connection.optString("token").startsWith("cfs2.")) return connection
        val state = startNode(context, connection)
        val peers = state.optJSONArray("peers") ?: JSONArray()
        // Peers are tried in the node's order, and the first one answering 200 wins. For peers [A,
        // B], if A times out after 1,500 ms and B returns 200, the copy's url becomes B. An error
        // on one peer only moves on to the next.
        repeat(peers.length()) { index ->
            try {
                val peer = peers.getString(index)
                val query = URLEncoder.encode(connection.optString("branch", "main"), "UTF-8")
                val request = URL("$peer/api/mobile/release?branch=$query").openConnection() as HttpURLConnection
                // Redirects are not followed, so a peer answering 3xx is skipped rather than
                // trusted through another host.
                request.instanceFollowRedirects = false
                request.connectTimeout = 1_500
                request.readTimeout = 1_500
                try {
                    // The result is a copy made via toString, so the caller's connection object
                    // keeps its original url.
                    if (request.responseCode == 200) return JSONObject(connection.toString()).put("url", peer)
                } finally {
                    request.disconnect()
                }
            } catch (_: Exception) {}
        }
        throw IllegalStateException("Waiting for a reachable update peer")
    }

    fun getLocalConnection(context: Context): JSONObject {
        val saved = loadConnection(context)
        val state = startNode(context, saved)
        return state
            .put("token", saved.optString("token"))
            .put("local_key", state.getString("capability"))
    }

    fun getBlockingReason(context: Context, connection: JSONObject): String? {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks run in a fixed order and the first failing one is returned: no active network,
        // then Wi-Fi, then charging. Missing settings default to true, and Ethernet counts as
        // Wi-Fi.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?: return "Waiting for a network"
        if (connection.optBoolean("wifiOnly", true)
            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "Waiting for Wi-Fi"
        }
        if (connection.optBoolean("chargingOnly", true)
            && !(context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging) {
            return "Waiting for charging"
        }
        return null
    }

    @JvmStatic
    fun scheduleParticipation(context: Context) {
        val connection = loadConnection(context)
        val workManager = WorkManager.getInstance(context)
        // Periodic work is cancelled only when both participation and auto-update are off.
        if (!connection.optBoolean("participate", true) && !connection.optBoolean("autoUpdate", true)) {
            workManager.cancelUniqueWork("fensarex-participation")
            return
        }
        // wifiOnly maps to an unmetered network and chargingOnly to required charging, so
        // WorkManager waits for roughly the same conditions that getBlockingReason checks.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (connection.optBoolean("wifiOnly", true)) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(connection.optBoolean("chargingOnly", true))
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        // 15 minutes is WorkManager's minimum periodic interval. The UPDATE policy applies new
        // constraints to the existing job without restarting its schedule.
        val work = PeriodicWorkRequestBuilder<ParticipationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        workManager.enqueueUniquePeriodicWork(
            "fensarex-participation",
            ExistingPeriodicWorkPolicy.UPDATE,
            work
        )
        val connectSync = OneTimeWorkRequestBuilder<ParticipationWorker>()
            .setConstraints(constraints)
            .build()
        // With KEEP, the one-time sync is not queued again while an earlier one is still pending.
        workManager.enqueueUniqueWork(
            "fensarex-connect-sync",
            ExistingWorkPolicy.KEEP,
            connectSync
        )
    }

    @JvmStatic
    fun loadConnection(context: Context): JSONObject {
        val preferences = context.getSharedPreferences("fensarex", Context.MODE_PRIVATE)
        val saved = preferences.getString("connection", null)
        if (saved != null) {
            return JSONObject(saved)
        }
        // Defaults are returned without being saved, and every call builds a new object, so
        // callers may modify the result freely.
        return JSONObject()
            .put("url", "")
            .put("token", "")
            .put("branch", "main")
            .put("quotaBytes", 512L shl 20)
            .put("participate", true)
            .put("wifiOnly", true)
            .put("chargingOnly", true)
            .put("autoUpdate", true)
    }
}
