// Stand-in for the Shizuku server (a host app that can't be had here): answers the client library and runs commands on a Phone.
package shizuku.standin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.io.Closeable
import java.io.FileDescriptor
import java.util.concurrent.TimeUnit

/** The Shizuku server, running as the shell user on [phone]; [permitted] is this app's grant. */
class ShizukuStandIn(
    val phone: Phone,
    @Volatile var permitted: Boolean,
    @Volatile var grantOnRequest: Boolean,
) : IShizukuService.Stub() {

    /**
     * The Shizuku server keeps a record per client process; here only the last attached
     * application is kept, and a request made before any attach gets no reply.
     */
    @Volatile
    private var app: IShizukuApplication? = null

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION

    override fun getUid() = SHELL_UID

    override fun checkSelfPermission() = permitted

    override fun shouldShowRequestPermissionRationale() = false

    /** Replies with the server's identity and whether this app is permitted. */
    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        app = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, 0)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, SHELL_CONTEXT)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, permitted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /** The user "answers" per [grantOnRequest]; the reply arrives later on the main thread, as from a dialog. */
    override fun requestPermission(requestCode: Int) {
        val allowed = grantOnRequest
        if (allowed) permitted = true
        // A grant sets permitted at once, before any reply; the reply itself reaches the app only
        // when Robolectric's paused main looper is idled.
        Handler(Looper.getMainLooper()).post {
            app?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
                putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, allowed)
            })
        }
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        if (!permitted) throw SecurityException("Permission denied")
        return RemoteProcess(phone.start(cmd, env, dir))
    }

    override fun getSELinuxContext() = SHELL_CONTEXT

    /**
     * The Shizuku server answers these calls; here each throws UnsupportedOperationException, so
     * any client call that reaches them fails instead of returning.
     */
    override fun checkPermission(permission: String?) = unsupported()
    override fun getSystemProperty(name: String?, defaultValue: String?) = unsupported()
    override fun setSystemProperty(name: String?, value: String?) = unsupported()
    override fun addUserService(conn: moe.shizuku.server.IShizukuServiceConnection?, args: Bundle?) = unsupported()
    override fun removeUserService(conn: moe.shizuku.server.IShizukuServiceConnection?, args: Bundle?) = unsupported()
    override fun exit() = unsupported()
    override fun attachUserService(binder: android.os.IBinder?, options: Bundle?) = unsupported()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = unsupported()
    override fun isHidden(uid: Int) = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int) = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the Shizuku stand-in")

    companion object {
        const val SHELL_UID = 2000
        private const val SHELL_CONTEXT = "u:r:shell:s0"

        /**
         * Makes a fresh phone and hands its running Shizuku server to the client library, as the
         * Shizuku app's provider would. Call on the main thread.
         */
        fun install(packageName: String = "com.telnelor.official", permitted: Boolean = true, grantOnRequest: Boolean = true): Phone {
            val phone = Phone.create(packageName)
            phone.server = ShizukuStandIn(phone, permitted, grantOnRequest)
            Shizuku.onBinderReceived(phone.server, packageName)
            return phone
        }
    }
}

/** One command started by the server; its streams are the ends of [Phone.Started]. */
private class RemoteProcess(private val p: Phone.Started) : IRemoteProcess.Stub() {
    override fun getOutputStream(): ParcelFileDescriptor = StreamFd(p.stdin, p.stdin.fd)
    override fun getInputStream(): ParcelFileDescriptor = StreamFd(p.stdout, p.stdout.fd)
    override fun getErrorStream(): ParcelFileDescriptor = StreamFd(p.stderr, p.stderr.fd)
    override fun waitFor() = p.process.waitFor()
    override fun exitValue() = p.process.exitValue()
    override fun alive() = p.process.isAlive
    override fun waitForTimeout(timeout: Long, unit: String) = p.process.waitFor(timeout, TimeUnit.valueOf(unit))

    /** Kills the command together with everything it started. */
    override fun destroy() {
        // The children are listed first and killed after the parent, which can then start no more.
        val children = p.process.descendants().toList()
        p.process.destroyForcibly()
        children.forEach { it.destroyForcibly() }
    }
}

/**
 * A descriptor whose close() closes the owning Java stream. Robolectric's own close() reflects into
 * java.io.FileDescriptor, which Java 17 refuses without --add-opens.
 */
private class StreamFd(private val owner: Closeable, fd: FileDescriptor) : ParcelFileDescriptor(fd) {
    override fun close() = owner.close()
}
