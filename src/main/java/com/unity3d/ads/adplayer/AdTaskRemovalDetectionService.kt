/*
 * Records whether the app's task was removed while this started service ran: starting it clears a
 * process-wide flag, onTaskRemoved sets the flag and stops the service, and consumeTaskRemoved
 * reads and clears it once.
 */
package com.unity3d.ads.adplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.atomic.AtomicBoolean

class AdTaskRemovalDetectionService : Service() {

    companion object {
        private val taskRemovedDuringShow = AtomicBoolean(false)

        fun arm() {
            taskRemovedDuringShow.set(false)
        }

        fun markTaskRemoved() {
            taskRemovedDuringShow.set(true)
        }

        /**
         * Returns true at most once per removal, because getAndSet clears the flag as it reads it.
         */
        fun consumeTaskRemoved(): Boolean = taskRemovedDuringShow.getAndSet(false)

        fun start(context: Context) {
            // Failures from startService are caught and discarded, so the caller gets no signal
            // when the service does not start.
            runCatching {
                context.startService(Intent(context, AdTaskRemovalDetectionService::class.java))
            }
        }

        fun stop(context: Context) {
            runCatching {
                context.stopService(Intent(context, AdTaskRemovalDetectionService::class.java))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        arm()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        markTaskRemoved()
        stopSelf()
    }
}
