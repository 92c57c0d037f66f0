/*
 * Checks a release endpoint for a newer build of this app, downloads and verifies its APK, and
 * passes it to the system package installer. checkForUpdate drives the whole flow: it fetches a
 * size-capped JSON manifest through openReleaseConnection and compares its versionCode with the
 * hard-coded one. It downloads the APK to a temporary file and renames it into the updates
 * directory once size and sha256 match. It then checks the package name, version, signer digests
 * from signerDigests and the build JSON inside the APK before streaming the file into a
 * PackageInstaller session. Each outcome is stored in the "updateStatus" preference, which
 * getStatusJson reads back.
 */
package org.fensarex.mobile

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.regex.Pattern
import java.util.zip.ZipFile
import org.json.JSONObject

object AppUpdates {
    /**
     * Before any status has been saved, the message falls back to the default text.
     */
    fun getStatusJson(context: Context): JSONObject = JSONObject()
        .put("message", context.getSharedPreferences("fensarex", Context.MODE_PRIVATE)
            .getString("updateStatus", "No update check yet"))
        .put("versionCode", 1795097428)
        .put("version", "1.0.206")

    /**
     * apply() writes asynchronously, so readers in this process see the new value at once while
     * the disk write may lag.
     */
    fun saveUpdateStatus(context: Context, message: String) {
        context.getSharedPreferences("fensarex", Context.MODE_PRIVATE)
            .edit().putString("updateStatus", message).apply()
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 1 MiB chunks, so large APKs are hashed without loading them whole into memory.
        file.inputStream().use { input -> val buffer = ByteArray(1024 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string that is
        // compared with the manifest's sha256 field.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // SHA-256 digests of the signing certificates of the installed app, or of the given APK file.
    fun signerDigests(context: Context, archive: File?): Set<String> {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = if (archive == null) context.packageManager.getPackageInfo(context.packageName, flags)
            else context.packageManager.getPackageArchiveInfo(archive.absolutePath, flags) ?: error("Invalid APK")
        // A null signer array gives an empty set, and checkForUpdate treats an empty installed set
        // as a mismatch.
        return ((if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures)
            ?: emptyArray()).map { signer ->
                MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet()
    }

    // Only release endpoints on the same scheme and authority as the configured URL are allowed.
    fun openReleaseConnection(path: String, info: JSONObject): HttpURLConnection {
        val base = URI(info.getString("url")); val url = base.resolve(path)
        if (url.scheme != base.scheme || url.rawAuthority != base.rawAuthority ||
            !path.startsWith("/api/mobile/release")) throw IllegalArgumentException("Unsafe update URL")
        return (url.toURL().openConnection() as HttpURLConnection).apply {
            // With redirects off, a response cannot move the request to a different authority from
            // the one checked above.
            instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000
            // The token is sent as a header only when it lacks the "cfs2." prefix.
            if (!info.getString("token").startsWith("cfs2.")) setRequestProperty("X-CFS-Token", info.getString("token"))
        }
    }

    /**
     * Locks on the object, so two checks never share the updates directory or install flow at the
     * same time.
     */
    @Synchronized
    @Suppress("DEPRECATION")
    fun checkForUpdate(context: Context, info: JSONObject) {
        // The returned object supplies url, token and an optional branch for every request below,
        // and the branch defaults to "main".
        val peer = Participation.resolveUpdatePeer(context, info)
        val branch = peer.optString("branch", "main")
        val manifestConnection = openReleaseConnection("/api/mobile/release?branch=" + URLEncoder.encode(branch, "UTF-8"), peer)
        val manifest = try {
            if (manifestConnection.responseCode != 200) throw IllegalArgumentException("No Android update available (${manifestConnection.responseCode})")
            manifestConnection.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                while (true) { val read = input.read(buffer); if (read < 0) break
                    // The size is checked before writing, so the buffer never exceeds 32,768
                    // bytes: for example, 32,000 already read plus a 4,096-byte read fails.
                    if (output.size() + read > 32_768) throw IllegalArgumentException("Update manifest is too large")
                    output.write(buffer, 0, read) }
                JSONObject(output.toString("UTF-8"))
            }
        } finally { manifestConnection.disconnect() }
        // The commit must be 40 lowercase hex characters, and it also names the cached APK file.
        if (manifest.getString("branch") != branch || !Pattern.compile("[a-f0-9]{40}").matcher(manifest.getString("commit")).matches())
            throw IllegalArgumentException("Invalid update provenance")
        // When no newer version is offered, the status says whether the bundled build JSON matches
        // the manifest, and cached .apk and .part files are removed.
        if (manifest.getInt("versionCode") <= 1795097428) {
            val current = context.assets.open("cfs-build.json").bufferedReader().use { JSONObject(it.readText()) }
            val message = if (current.optString("commit") == manifest.getString("commit") &&
                current.optString("branch") == branch) "Current on $branch · ${manifest.getString("commit").take(12)}"
                else "Installed build is newer; waiting for a newer signed APK on $branch"
            saveUpdateStatus(context, message)
            // Remove leftover downloads that are no longer needed.
            context.filesDir.resolve("updates").listFiles()?.filter { it.isFile && (it.extension == "apk" || it.extension == "part") }
                ?.forEach { it.delete() }
            return
        }
        val size = manifest.getLong("bytes")
        // The declared size, between 1 byte and 512 MiB, limits both the download loop and the
        // install session.
        if (size !in 1..(512L * 1024 * 1024)) throw IllegalArgumentException("Invalid APK size")
        val updatesDir = context.filesDir.resolve("updates").apply { mkdirs() }
        val apk = updatesDir.resolve("${manifest.getString("commit")}.apk")
        // A cached APK for this commit is reused only if its length and hash still match;
        // otherwise it is downloaded again.
        if (!apk.isFile || apk.length() != size || sha256(apk) != manifest.getString("sha256")) {
            saveUpdateStatus(context, "Downloading Android update")
            // Using the .part suffix means a partial download never carries the .apk name that the
            // cache check looks for.
            val temporary = File.createTempFile("update-", ".part", updatesDir)
            try {
                val downloadConnection = openReleaseConnection(manifest.getString("download"), peer)
                try {
                    if (downloadConnection.responseCode != 200) throw IllegalArgumentException("APK download failed (${downloadConnection.responseCode})")
                    downloadConnection.inputStream.use { input -> temporary.outputStream().use { output ->
                        val buffer = ByteArray(1024 * 1024); var total = 0L
                        while (true) { val read = input.read(buffer); if (read < 0) break; total += read
                            // Counting before each write stops a response longer than the declared
                            // size from filling storage.
                            if (total > size) throw IllegalArgumentException("APK exceeds declared size")
                            output.write(buffer, 0, read) }
                        output.fd.sync()
                    } }
                } finally { downloadConnection.disconnect() }
                if (temporary.length() != size || sha256(temporary) != manifest.getString("sha256"))
                    throw IllegalArgumentException("APK SHA-256 mismatch")
                // After a successful rename the delete in finally finds nothing, and on any
                // failure it removes the partial file.
                if (!temporary.renameTo(apk)) throw IllegalArgumentException("Could not retain verified APK")
            } finally { temporary.delete() }
        }
        val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            ?: throw IllegalStateException("Invalid update APK")
        val archiveVersion = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
        // The APK must be this package at exactly the manifest's version code.
        if (archive.packageName != context.packageName || archiveVersion != manifest.getLong("versionCode"))
            throw IllegalArgumentException("APK package or version mismatch")
        val installedSigners = signerDigests(context, null)
        // The two signer sets must be equal, so an APK with a different or additional certificate
        // is refused.
        if (installedSigners.isEmpty() || signerDigests(context, apk) != installedSigners)
            throw IllegalArgumentException("APK signing identity mismatch")
        // The build JSON inside the APK must match the manifest's commit and branch and must not
        // be marked dirty.
        ZipFile(apk).use { zip ->
            val entry = zip.getEntry("assets/cfs-build.json") ?: throw IllegalStateException("APK build provenance missing")
            val apkBuild = zip.getInputStream(entry).bufferedReader().use { JSONObject(it.readText()) }
            if (apkBuild.getString("commit") != manifest.getString("commit") ||
                apkBuild.getString("branch") != branch || apkBuild.getBoolean("dirty"))
                throw IllegalArgumentException("APK build provenance mismatch")
        }
        saveUpdateStatus(context, "Verified update ready · ${manifest.getString("commit").take(12)}")
        // Without install permission, the user is prompted on the UI thread when an activity is
        // available, and the check ends; a later check has to run to install.
        if (!context.packageManager.canRequestPackageInstalls()) {
            MainActivity.activeInstance?.get()?.runOnUiThread {
                AlertDialog.Builder(context).setTitle("Allow app update").setMessage("Allow FensaRex updates from FensaRex?")
                    .setPositiveButton("Open settings") { _, _ -> context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"))) }.setNegativeButton("Later", null).show()
            }
            saveUpdateStatus(context, "Allow FensaRex app updates in Android settings, then check again")
            return
        }
        val installer = context.packageManager.packageInstaller
        val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName); setSize(size)
            // On API 31 and later the session asks to skip user confirmation, and the system
            // decides whether to honour it.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(parameters)
        installer.openSession(sessionId).use { session ->
            session.openWrite("FensaRex.apk", 0, size).use { output ->
                apk.inputStream().use { input -> input.copyTo(output) }; session.fsync(output)
            }
            // The session id goes into both the action and the request code, so each session gets
            // its own PendingIntent instead of updating an earlier one.
            val intent = Intent(context, InstallResultReceiver::class.java).setAction("${context.packageName}.INSTALL.$sessionId")
            // FLAG_MUTABLE on API 31 and later lets the installer add result extras for
            // InstallResultReceiver.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0).intentSender)
        }
        // commit returns before the install finishes, and the result arrives later through the
        // broadcast.
        saveUpdateStatus(context, "Installing verified Android update")
    }
}
