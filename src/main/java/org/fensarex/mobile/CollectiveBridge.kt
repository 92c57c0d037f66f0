/*
 * Bridges JSON messages posted by the web page to native actions. onPostMessage parses each
 * message and hands its id, method, payload and reply proxy to a BridgeRequestRunnable on the
 * activity's executor. handleRequest maps a method name to a JSONObject result or throws. The
 * "connection" preference, read through Participation.loadConnection, is the state shared by the
 * state, configure, connection and download requests. Configure rewrites that preference while
 * holding Participation's lock and then reschedules background work.
 */
package org.fensarex.mobile

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import org.json.JSONException
import org.json.JSONObject

class CollectiveBridge(val activity: MainActivity) {

    /**
     * Runs a page's {id, method, payload} message off the UI thread; a message that isn't JSON is
     * dropped.
     */
    fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // A null data field also ends the call without a reply. A missing id becomes 0, a
        // non-string method becomes null, and a missing payload becomes an empty object, so the
        // runnable never gets a null payload.
        val request = try { JSONObject(message.data ?: return) } catch (_: JSONException) { return }
        activity.executorService.execute(
            BridgeRequestRunnable(request.optInt("id"), this, request.opt("method") as? String,
                request.optJSONObject("payload") ?: JSONObject(), activity, replyProxy)
        )
    }

    fun handleRequest(type: String, payload: JSONObject): JSONObject {
        return when (type) {
            "state" -> try {
                val state = org.json.JSONObject(Node.state())
                // The capability entries are removed at both levels, and the token is removed from
                // the configuration copy, so none of them is returned to the page.
                val node = state.optJSONObject("node")
                node?.remove("capability")
                state.remove("capability")
                val configuration = Participation.loadConnection(activity.applicationContext)
                configuration.remove("token")
                state.put("configuration", configuration)
                state.put(
                    "waiting",
                    Participation.getBlockingReason(activity.applicationContext, Participation.loadConnection(activity.applicationContext)),
                )
                state.put("update", AppUpdates.getStatusJson(activity.applicationContext))
                state.put("versionCode", 1795097428)
                state.put("documents", DocumentTransfers.status(activity.applicationContext))
                state
            } catch (error: Exception) {
                JSONObject().put("error", error.message)
            }

            "configure" -> {
                // Holding the Participation lock makes read, merge, validate and write one unit,
                // so two configure calls cannot interleave and drop each other's keys.
                synchronized(Participation) {
                    val saved = Participation.loadConnection(activity.applicationContext)
                    // Only these keys are copied from the payload. Any other key is ignored, and
                    // keys the payload leaves out keep their saved or default values.
                    listOf(
                        "url",
                        "token",
                        "branch",
                        "quotaBytes",
                        "participate",
                        "wifiOnly",
                        "chargingOnly",
                        "autoUpdate",
                    ).forEach { key ->
                        if (payload.has(key)) saved.put(key, payload.get(key))
                    }
                    val token = saved.getString("token")
                    // A token starting with "cfs2." skips the origin check and stores an empty
                    // URL. Otherwise spaces and trailing slashes are trimmed, so an entry ending
                    // in "/" is reduced to the bare origin.
                    val cfs2 = token.startsWith("cfs2.")
                    val url = if (cfs2) "" else saved.getString("url").trim().trimEnd('/')
                    val origin = java.net.URI(url)
                    // A legacy URL must be http or https with a host and nothing else. User info,
                    // a query, a fragment or any path, even "/api", fails with
                    // IllegalArgumentException.
                    require(
                        cfs2 || (origin.scheme in listOf("http", "https") && !origin.host.isNullOrBlank() &&
                            origin.userInfo == null && origin.rawQuery == null && origin.fragment == null &&
                            origin.path.isNullOrEmpty())
                    ) { "Enter a node HTTP(S) origin for a legacy key" }
                    require(token.length in 1..32_768) { "Enter an access key" }
                    // 1 shl 20 is 1,048,576 bytes and 1 shl 36 is 68,719,476,736 bytes, which are
                    // the 1 MB and 64 GB limits in the message.
                    require(saved.getLong("quotaBytes") in (1L shl 20)..(1L shl 36)) {
                        "Storage quota must be between 1 MB and 64 GB"
                    }
                    // The branch must be 1 to 200 characters long and start with a letter or
                    // digit. For example, "release/v2" passes, while "-x" fails on its first
                    // character and "a/../b" fails on "..".
                    val branch = """[A-Za-z0-9][A-Za-z0-9._/-]{0,199}""".toRegex()
                    require(branch.matches(saved.getString("branch")) && ".." !in saved.getString("branch")) {
                        "Invalid update branch"
                    }
                    // The stored value must be a real JSON boolean, so the string "true" is
                    // rejected.
                    listOf("participate", "wifiOnly", "chargingOnly", "autoUpdate").forEach {
                        require(saved.get(it) is Boolean) { "Invalid $it setting" }
                    }
                    saved.put("url", origin.toASCIIString())
                    // commit writes synchronously and returns false on failure, which check turns
                    // into IllegalStateException before any work is rescheduled.
                    check(
                        activity.applicationContext.getSharedPreferences("fensarex", Context.MODE_PRIVATE)
                            .edit()
                            .putString("connection", saved.toString())
                            .commit()
                    ) { "Could not save connection" }
                    Participation.scheduleParticipation(activity.applicationContext)
                    DocumentTransfers.scheduleDrain(activity.applicationContext)
                    DocumentTransfers.notifyChanged(activity.applicationContext)
                }
                // The refresh is posted to the UI thread and from there to the Participation
                // executor, and it runs only after the lock has been released.
                activity.runOnUiThread { Participation.executor.execute { activity.refreshIfReady(false) } }
                JSONObject().put("ok", true)
            }

            "connection" -> Participation.loadConnection(activity.applicationContext)

            "localConnection" -> Participation.getLocalConnection(activity.applicationContext)

            "sync" -> {
                DocumentTransfers.scheduleDrain(activity.applicationContext)
                Participation.executor.execute { activity.refreshIfReady(false) }
                JSONObject().put("message", "Sync queued")
            }

            "update" -> {
                Participation.executor.execute { activity.refreshIfReady(true) }
                JSONObject().put("message", "Update check queued")
            }

            "download" -> {
                val id = payload.getString("id")
                // Only the canonical lowercase, hyphenated UUID form passes. fromString throws on
                // malformed text, and an uppercase ID fails the round-trip comparison.
                require(java.util.UUID.fromString(id).toString() == id) { "Invalid file ID" }
                val connection = Participation.loadConnection(activity.applicationContext)
                var locator = connection
                // For "cfs2." tokens the request goes to the local node's URL and also carries its
                // local key. The token header always comes from the saved connection.
                if (locator.optString("token").startsWith("cfs2.")) {
                    locator = Participation.getLocalConnection(activity.applicationContext)
                }
                // The page-supplied name loses any directory part and control characters and is
                // cut to 160 characters, so "a/b\c.txt" becomes "c.txt".
                val downloadName = payload.optString("name", "download")
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                    .filter { it.code >= 32 }
                    .take(160)
                // The 8-character random prefix on the file name keeps repeated names from
                // colliding in the app's external Downloads directory.
                val request = DownloadManager.Request(Uri.parse("${locator.getString("url")}/api/files/$id/download"))
                    .addRequestHeader("X-CFS-Token", connection.getString("token"))
                    .also { if (locator.has("local_key")) it.addRequestHeader("X-CFS-Local-Key", locator.getString("local_key")) }
                    .setTitle(downloadName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(
                        activity.applicationContext,
                        Environment.DIRECTORY_DOWNLOADS,
                        "${java.util.UUID.randomUUID().toString().take(8)}-$downloadName"
                    )
                (activity.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                    .enqueue(request)
                JSONObject().put("message", "Download queued")
            }

            else -> throw IllegalArgumentException("Unknown native request")
        }
    }
}
