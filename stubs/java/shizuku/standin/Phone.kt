// Stand-in for the phone's shell (a device that can't be had here): the machine's sh, with stubs/device/bin's device commands first on PATH.
// Device paths are mapped in command text and output only: a staged script file that names them reaches this machine's paths.
package shizuku.standin

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A phone kept in the folder [root]: device paths live under it (see [path]) and the device
 * commands keep their state in files under `root/state`.
 */
class Phone(val root: File) {
    /** The server that runs this phone's commands (set by [ShizukuStandIn.install]). */
    lateinit var server: ShizukuStandIn
        internal set

    private val log = Collections.synchronizedList(ArrayList<String>())
    private val started = AtomicInteger()

    /** A setting's value, or null when absent (what `settings get` prints as "null"). */
    fun setting(ns: String, name: String): String? = state("settings/$ns/$name")

    /** Stores a setting, as `settings put` would. */
    fun putSetting(ns: String, name: String, value: String) = setState("settings/$ns/$name", value)

    /** Where a device path such as /sdcard/x or /data/local/tmp/x lives on this machine. */
    fun path(devicePath: String) = File(root, devicePath.removePrefix("/"))

    /** Every command the server ran, in order (the `sh -c` text for shell commands). */
    fun commands(): List<String> = synchronized(log) { log.toList() }

    /**
     * Installs [pkg]; a [pssKb] above 0 also has it running with that much memory (as
     * `dumpsys meminfo` reports it until `am force-stop`).
     */
    fun addPackage(pkg: String, system: Boolean = false, pssKb: Int = 0) {
        require(pkg.matches(Regex("[A-Za-z0-9._]+"))) { "bad package name: $pkg" }
        File(root, "state/packages/$pkg").mkdirs()
        if (system) setState("packages/$pkg/system", "")
        if (pssKb > 0) setState("packages/$pkg/pss", pssKb.toString())
    }

    /** Makes `dumpsys meminfo` print [text] as it is instead of the running packages. */
    fun setMeminfo(text: String) = setState("meminfo", text)

    /** A state file's text (e.g. "input.log", "thermal_status", "packages/<pkg>/game_mode"), or null. */
    fun state(name: String): String? = File(root, "state/$name").takeIf { it.isFile }?.readText()

    /** Writes a state file the device commands read (e.g. "wm_density"). */
    fun setState(name: String, text: String) = File(root, "state/$name").run {
        parentFile.mkdirs()
        writeText(text)
    }

    /** A started command: the caller's ends of its stdin, stdout and stderr. */
    internal class Started(
        val process: Process,
        val stdin: FileOutputStream,
        val stdout: FileInputStream,
        val stderr: FileInputStream,
    )

    /**
     * Runs [cmd] with device paths mapped into [root]. Stdin is a FIFO the caller writes, stdout and
     * stderr FIFOs fed through pumps that map host paths back to device paths.
     */
    internal fun start(cmd: Array<String>, env: Array<String>?, dir: String?): Started {
        log += if (cmd.size == 3 && cmd[0] == "sh" && cmd[1] == "-c") cmd[2] else cmd.joinToString(" ")
        val io = File(root, "proc/${started.incrementAndGet()}").apply { mkdirs() }
        val inFifo = File(io, "in")
        val outFifo = File(io, "out")
        val errFifo = File(io, "err")
        check(ProcessBuilder("mkfifo", inFifo.path, outFifo.path, errFifo.path).start().waitFor() == 0) { "mkfifo failed" }
        // Opening a FIFO one way blocks until the other way is open; a read-write hold on each
        // lets both ends open at once, and closing it leaves two plain pipe ends.
        val holdIn = RandomAccessFile(inFifo, "rw")
        val holdOut = RandomAccessFile(outFifo, "rw")
        val holdErr = RandomAccessFile(errFifo, "rw")
        try {
            val stdin = FileOutputStream(inFifo)
            val stdout = FileInputStream(outFifo)
            val pumpTo = FileOutputStream(outFifo)
            val stderr = FileInputStream(errFifo)
            val errTo = FileOutputStream(errFifo)
            val builder = ProcessBuilder(cmd.map(::toHost))
                .directory(dir?.let { File(toHost(it)) } ?: root)
                .redirectInput(inFifo)
            // Shizuku passes a given env as the command's whole environment; here the host's stays
            // underneath, values get paths mapped, and PATH, TMPDIR and PHONE_ROOT always override
            // the caller's.
            builder.environment().apply {
                env?.forEach { put(it.substringBefore('='), toHost(it.substringAfter('='))) }
                put("PHONE_ROOT", root.path)
                put("PATH", File(root, "bin").path + File.pathSeparator + System.getenv("PATH"))
                put("TMPDIR", path("/data/local/tmp").path)
            }
            val process = builder.start()
            thread(isDaemon = true, name = "phone-stdout") { pump(process.inputStream, pumpTo) }
            thread(isDaemon = true, name = "phone-stderr") { pump(process.errorStream, errTo) }
            return Started(process, stdin, stdout, stderr)
        } finally {
            holdIn.close()
            holdOut.close()
            holdErr.close()
            io.deleteRecursively()
        }
    }

    /** [s] with device paths (/sdcard, /storage/emulated/0, /data/local/tmp) moved under [root]. */
    private fun toHost(s: String) = DEVICE_PATHS.replace(s) { root.path + it.value }

    /** Copies [from] to [to], dropping the host prefix [root] so paths read as device paths. */
    private fun pump(from: InputStream, to: OutputStream) {
        // Every occurrence of root.path is cut, even where the command printed no device path; a
        // device's output is never rewritten.
        val cut = root.path
        val buf = ByteArray(8192)
        var held = ""
        try {
            from.use { to.use {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    // ISO-8859-1 maps bytes to chars one to one, so binary output passes unchanged.
                    val text = (held + String(buf, 0, n, Charsets.ISO_8859_1)).replace(cut, "")
                    // A tail that could be the start of the prefix waits for the next read.
                    val keep = (minOf(cut.length - 1, text.length) downTo 1).firstOrNull { text.endsWith(cut.take(it)) } ?: 0
                    // With root /tmp/p1, output ending in /tm holds 3 chars back; any trailing /
                    // matches too, so such output reaches the caller only with the next read or at
                    // end of stream.
                    to.write(text.dropLast(keep).toByteArray(Charsets.ISO_8859_1))
                    held = text.takeLast(keep)
                }
                to.write(held.toByteArray(Charsets.ISO_8859_1))
            } }
        } catch (e: IOException) {
            // The caller closed its end; the command then gets SIGPIPE on its next write.
        }
    }

    companion object {
        /**
         * Only whole path starts map: /sdcard/x and X=/sdcard do, /sdcard2 and a/sdcard don't, and
         * /storage/self/primary, the same storage on a device, stays a host path.
         */
        private val DEVICE_PATHS = Regex("""(?<![\w./-])(/sdcard|/storage/emulated/0|/data/local/tmp)(?![\w.-])""")

        /** The device commands, relative to the project folder tests run in. */
        private val BIN = File("stubs/device/bin")

        /** A fresh phone in a new temporary folder with [packageName] installed and running. */
        fun create(packageName: String): Phone {
            val phone = Phone(Files.createTempDirectory("phone").toRealPath().toFile())
            val root = phone.root
            Runtime.getRuntime().addShutdownHook(Thread { root.deleteRecursively() })
            for (dir in listOf("sdcard/Download", "sdcard/Android/data", "sdcard/Android/obb", "data/local/tmp", "storage/emulated")) {
                File(root, dir).mkdirs()
            }
            Files.createSymbolicLink(File(root, "storage/emulated/0").toPath(), File(root, "sdcard").toPath())
            // Copied and marked executable here, so a checkout that lost the exec bits still works.
            val scripts = BIN.absoluteFile.listFiles()
            check(!scripts.isNullOrEmpty()) { "device commands not found in ${BIN.absolutePath}" }
            scripts.forEach { it.copyTo(File(root, "bin/${it.name}")).setExecutable(true) }
            // Packages without a PSS are installed but not running, so dumpsys meminfo on a fresh
            // phone lists only the four below, far fewer than a device.
            listOf("android", "com.android.settings", "com.android.shell").forEach { phone.addPackage(it, system = true) }
            phone.addPackage("com.android.systemui", system = true, pssKb = 184_320)
            phone.addPackage("com.android.phone", system = true, pssKb = 61_440)
            phone.addPackage("moe.shizuku.privileged.api", pssKb = 40_960)
            phone.addPackage(packageName, pssKb = 92_160)
            phone.setState("foreground", packageName)
            // Shizuku runs over wireless debugging, so developer options and ADB are on.
            mapOf(
                "development_settings_enabled" to "1", "adb_enabled" to "1", "adb_wifi_enabled" to "1",
                "low_power" to "0", "window_animation_scale" to "1.0", "transition_animation_scale" to "1.0",
                "animator_duration_scale" to "1.0", "heads_up_notifications_enabled" to "1",
            ).forEach { (k, v) -> phone.putSetting("global", k, v) }
            return phone
        }
    }
}
