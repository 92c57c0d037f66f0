/*
 * Handles PackageInstaller status broadcasts for app updates and records each outcome through
 * AppUpdates.saveUpdateStatus. When Android asks for user confirmation, the confirmation intent is
 * launched directly if a MainActivity is still referenced; otherwise it is offered as a tappable
 * notification. On success, leftover .apk and .part files in the updates directory are deleted.
 */
package org.fensarex.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.app.NotificationCompat

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        fun saveStatus(message: String) {
            AppUpdates.saveUpdateStatus(context, message)
        }

        // A broadcast without a status extra counts as STATUS_FAILURE and falls to the deferred
        // branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // Without a confirmation intent nothing can be shown, so no status is saved
                // either.
                if (confirmation == null) return
                saveStatus("Android needs confirmation to install this update")
                // activeInstance is read through get(), so a cleared reference leads to the
                // notification path instead.
                val waitingActivity = MainActivity.activeInstance?.get()
                if (waitingActivity != null) {
                    waitingActivity.startActivity(confirmation)
                    return
                }

                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(
                    NotificationChannel("updates", "FensaRex updates", NotificationManager.IMPORTANCE_DEFAULT)
                )
                // Request code 1 with FLAG_UPDATE_CURRENT, together with the fixed notification id
                // 1001, means a newer confirmation replaces the earlier one rather than adding a
                // second.
                val pending = PendingIntent.getActivity(
                    context,
                    1,
                    confirmation,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                try {
                    manager.notify(
                        1001,
                        NotificationCompat.Builder(context, "updates")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle("FensaRex update ready")
                            .setContentText("Tap to confirm the verified app update")
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .build()
                    )
                } catch (_: SecurityException) {
                    // Posting may be refused without notification permission.
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                saveStatus("Android update installed")
                // listFiles returns null when the directory is missing, which skips the cleanup.
                // Only regular files with these two extensions are removed.
                context.filesDir.resolve("updates")
                    .listFiles()
                    ?.filter { it.isFile && (it.extension == "apk" || it.extension == "part") }
                    ?.forEach { it.delete() }
            }
            else -> saveStatus("Android update deferred: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "installation failed"}")
        }
    }
}
