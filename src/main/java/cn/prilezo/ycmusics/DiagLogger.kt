package cn.prilezo.ycmusics

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Append-only diagnostic logger (async, rotating).
 *
 * Writes go to `cacheDir/diag-logs/diag-YYYY-MM-DD.log`. Logs from earlier days are zipped
 * into `diag-YYYY-MM-DD.zip` on the next write or share. Total directory size is capped at
 * **100 MB**; once exceeded the oldest files are evicted regardless of class.
 *
 * Use [clear] for "clean up logs" and [shareCurrent] for a one-step export of only the live log.
 */
object DiagLogger {
    /**
     * 100 MiB, i.e. 104,857,600 bytes, shared by logs and zips.
     */
    private const val MAX_LOG_BYTES: Long = 100L * 1024 * 1024

    /**
     * SupervisorJob keeps one failed write from cancelling later log calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Locale.US keeps the date digits ASCII so file names stay predictable. A new formatter per
     * use, as SimpleDateFormat isn't safe across the IO pool's threads.
     */
    private val dayFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun log(context: Context, tag: String, message: String) {
        val app = context.applicationContext
        scope.launch {
            // I/O errors are swallowed, so logging never throws to the caller.
            runCatching {
                val dir = logDir(app).apply { mkdirs() }
                // Rotating first zips older days before today's file is appended.
                rotateOldLogs(dir)
                val file = currentLogFile(dir)
                file.appendText("${timeFormat.format(Date())} [$tag] $message\n")
                trimTotalSize(dir)
            }
        }
    }

    fun clear(context: Context) {
        val app = context.applicationContext
        // Deletes every file here, zips and diag-current.zip included. A missing directory yields
        // null and is skipped.
        logDir(app).listFiles()?.forEach { it.delete() }
    }

    /** Produces a ready-to-fire share intent carrying only the current day's log, zipped. */
    fun shareCurrent(context: Context): Intent {
        val app = context.applicationContext
        val dir = logDir(app).apply { mkdirs() }
        rotateOldLogs(dir)
        val logFile = currentLogFile(dir)
        // Writes a placeholder line so the export never zips a missing file.
        if (!logFile.exists()) logFile.writeText("${timeFormat.format(Date())} [Diag] No diagnostic logs yet.\n")
        // Fixed name, overwritten on every share.
        val zipFile = File(dir, "diag-current.zip")
        ZipOutputStream(zipFile.outputStream()).use { zos ->
            zos.putNextEntry(ZipEntry(logFile.name))
            logFile.inputStream().use { it.copyTo(zos) }
            zos.closeEntry()
        }
        // The authority must match a FileProvider declared as package name + ".fileprovider" whose
        // paths cover the cache directory.
        val uri = FileProvider.getUriForFile(app, app.packageName + ".fileprovider", zipFile)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun logDir(context: Context) = File(context.cacheDir, "diag-logs")

    private fun currentLogFile(dir: File) = File(dir, "diag-${dayFormat.format(Date())}.log")

    private fun rotateOldLogs(dir: File) {
        val today = currentLogFile(dir).name
        val old = dir.listFiles { f -> f.extension == "log" && f.name != today } ?: emptyArray()
        old.forEach { log ->
            val zipped = File(dir, log.nameWithoutExtension + ".zip")
            // An existing zip for that day is kept as is, and the log is deleted either way.
            if (!zipped.exists()) {
                ZipOutputStream(zipped.outputStream()).use { zos ->
                    zos.putNextEntry(ZipEntry(log.name))
                    log.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
            log.delete()
        }
    }

    private fun trimTotalSize(dir: File) {
        // diag-current.zip counts toward the cap and can be evicted too.
        val files = (dir.listFiles { f -> f.extension == "log" || f.extension == "zip" } ?: emptyArray())
            .sortedBy { it.lastModified() }
            .toMutableList()
        var total = files.sumOf { it.length() }
        // Removes files oldest-modified first until the total is at or below the cap.
        while (total > MAX_LOG_BYTES && files.isNotEmpty()) {
            val victim = files.removeAt(0)
            total -= victim.length()
            victim.delete()
        }
    }
}
