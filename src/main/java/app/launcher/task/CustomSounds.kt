package app.launcher.task

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Looper
import android.util.Log
import app.cynetor.DoorMotion
import app.cynetor.DoorPosition
import app.cynetor.DoorWarning
import app.cynetor.DoorWarningController
import app.launcher.control.ClickSoundPlayer
import app.launcher.control.MainThreadTask
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceModule
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages user-imported custom sounds, one per slot. Files live in app-private storage; their path,
 * display name, source path and source size are remembered in shared preferences.
 */
object CustomSounds {

    /** 30 seconds. Imports whose probed duration exceeds this are rejected outright. */
    const val MAX_LENGTH_MS: Long = 30_000L

    /** Max file size accepted on import (cheap to check before any decoding). */
    const val MAX_FILE_BYTES: Long  = 8L * 1024 * 1024

    /** Max file size accepted on import for the CLICK slot. */
    const val MAX_CLICK_FILE_BYTES: Long = 2L * 1024 * 1024

    /**
     * Slot files live in filesDir/custom_sounds and are named slot.fileName + "." + extension, for
     * example "<fileName>.mp3".
     */
    private const val DIR_NAME = "custom_sounds"

    private const val PREFS = "launcher_prefs"
    /**
     * Each key gets slot.prefKey appended, so every slot keeps its own path, name, source and size
     * entries.
     */
    private const val KEY_PATH = "custom_sound_path_"
    private const val KEY_NAME = "custom_sound_name_"
    private const val KEY_SRC = "custom_sound_src_"
    private const val KEY_SIZE = "custom_sound_size_"
    private const val TAG = "CustomSound"

    /** Extensions the importer will accept on the picked document. */
    val SUPPORTED_EXTENSIONS = setOf("mp3", "wav", "ogg", "m4a", "aac", "3gp", "flac")

    // Lock held while an import or a clear changes the stored files and preferences.
    private val LOCK = Any()

    /**
     * Import generation. importSound reads it before copying and checks it again under [LOCK]; an import
     * started under an older value is abandoned.
     */
    val importGeneration = AtomicInteger(0)

    /** True when a usable custom file exists for [slot]. */
    fun hasCustomSound(ctx: Context, slot: GearState): Boolean {
        // A stored path alone is not enough: the file must also exist, be readable and be
        // non-empty.
        return findCustomSoundFile(ctx, slot) != null
    }

    /**
     * Display name of the slot's installed file, or null when no custom sound is set. Prefers the stored
     * [KEY_NAME], falling back to the on-disk file name.
     */
    internal fun getCustomSoundName(ctx: Context, slot: GearState): String? {
        // Checked first so that a stored name is not shown after its file has gone.
        if (!hasCustomSound(ctx, slot)) return null
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_NAME + slot.prefKey, null)?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return findCustomSoundFile(ctx, slot)?.name
    }

    /**
     * Check [source] (supported extension, file size, probed length up to [MAX_LENGTH_MS]) and copy it into
     * this slot as the active custom sound.
     *
     * The copy goes to a temp file first, is probed again, then renamed into place. The whole
     * copy→probe→rename→prefs→delete block runs under [LOCK], so it can't interleave with
     * [clearCustomSound]. The failure's message is the user-facing reason.
     */
    internal fun importSound(ctx: Context, slot: GearState, source: File): Result<ImportResult> {
        val app = ctx.applicationContext
        // These cheap checks on the source run outside LOCK, so a bad pick fails before anything
        // is copied or the lock is taken.
        runCatching {
            require(isSupportedAudio(source)) { app.applicationContext.getString(R.string.custom_sound_error_unsupported) }
            // CLICK allows 2 * 1024 * 1024 = 2,097,152 bytes; every other slot allows 8,388,608.
            val maxBytes = if (slot == GearState.CLICK) MAX_CLICK_FILE_BYTES else MAX_FILE_BYTES
            require(source.length() <= maxBytes) { app.applicationContext.getString(R.string.custom_sound_error_too_large) }
            val probed = probeLengthMs(source)
            // probeLengthMs returns -1 on failure, and a zero duration is rejected as unreadable
            // too.
            require(probed > 0L) { app.applicationContext.getString(R.string.custom_sound_error_unreadable) }
            require(probed <= MAX_LENGTH_MS) { app.applicationContext.getString(R.string.custom_sound_error_too_long) }
        }.exceptionOrNull()?.let { return Result.failure(it) }

        val ext = getExtension(source.name)
        // Removes any path prefix that uses either separator, so only the bare file name is
        // stored.
        val sourceDisplayName = source.name.substringAfterLast('/').substringAfterLast('\\')
        val dir = File(app.filesDir, DIR_NAME).apply { mkdirs() }
        val dest = File(dir, slot.fileName + "." + ext)
        // The nanoTime suffix gives each import its own temp name, so two imports for one slot
        // never write the same temp file.
        val temp = File(app.cacheDir, slot.fileName + "." + System.nanoTime() + ".importing")
        // Read before the lock. If importGeneration is incremented after this read, the import
        // ends with ImportCancelledException, either before the copy or just before the rename.
        val myGen = importGeneration.get()
        return synchronized(LOCK) {
            runCatching {
                // Re-checked under LOCK: a newer generation means this import was superseded.
                if (myGen != importGeneration.get()) throw ImportCancelledException()
                source.inputStream().use { input -> temp.outputStream().use { output -> input.copyTo(output) } }
                // The temp copy is what gets installed, so its length is checked rather than
                // trusting the earlier probe of the source.
                val probed = probeLengthMs(temp)                                     // verify the copied temp file
                if (probed <= 0L) {
                    temp.delete()
                    throw IllegalArgumentException(app.applicationContext.getString(R.string.custom_sound_error_unreadable))
                }
                if (probed > MAX_LENGTH_MS) {
                    temp.delete()
                    throw IllegalArgumentException(app.applicationContext.getString(R.string.custom_sound_error_too_long))
                }
                // Checked again after the copy and probe, which can be slow. A superseded import
                // then fails before dest is touched and leaves the current sound in place.
                if (myGen != importGeneration.get()) {
                    temp.delete()
                    throw ImportCancelledException()
                }
                // The old file is removed first, so renameTo never has to replace an existing
                // file.
                if (dest.exists() && dest.absolutePath != temp.absolutePath) dest.delete()
                if (!temp.renameTo(dest)) {
                    temp.copyTo(dest, overwrite = true); temp.delete()                   // cross-device fallback
                }
                // Removes this slot's files with other extensions, for example an old .wav left
                // after importing an .mp3. The "." in the prefix stops one slot's name from
                // matching another slot whose name merely starts with it.
                File(app.filesDir, DIR_NAME).listFiles()?.forEach {
                    if (it.isFile && it.name.startsWith(slot.fileName + ".") && it.absolutePath != dest.absolutePath) it.delete()
                }
                val displayName = sourceDisplayName
                // commit writes synchronously, so findCustomSoundFile already sees the new path
                // when notifySoundChanged runs.
                app.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_PATH + slot.prefKey, dest.absolutePath)
                    .putString(KEY_NAME + slot.prefKey, displayName)
                    .putString(KEY_SRC + slot.prefKey, source.absolutePath)
                    .putLong(KEY_SIZE + slot.prefKey, source.length())
                    .commit()                                                            // visible before we notify
                notifySoundChanged(app, slot)
                Log.i(TAG, "imported ${slot.prefKey} -> $displayName")
                ImportResult(displayName, probed)
            }.onFailure {
                // Runs for every failure, including cancellation and a failed copy. Deleting a
                // temp file that does not exist is harmless.
                temp.delete()
            }
        }
    }

    /**
     * True when [source] is the file currently imported for [slot] (best-effort, cheap - no decoding).
     */
    internal fun isImportedFrom(ctx: Context, slot: GearState, source: File): Boolean {
        if (!hasCustomSound(ctx, slot) || !source.isFile) return false
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Primary: remembered source absolute path.
        val srcPath = prefs.getString(KEY_SRC + slot.prefKey, null)?.takeIf { it.isNotBlank() }
        if (srcPath != null && File(srcPath).absolutePath == source.absolutePath) return true
        // Fallback: same display name and byte size (handles the same file shown at a different path).
        val storedName = getCustomSoundName(ctx, slot) ?: return false
        if (!storedName.equals(source.name, ignoreCase = true)) return false
        val storedSize = prefs.getLong(KEY_SIZE + slot.prefKey, -1L)
        // -1 means no size was ever stored, and in that case a matching name alone counts as a
        // match.
        return storedSize < 0L || source.length() == storedSize
    }

    /** Remove the imported file for one slot. Synchronized with imports. */
    internal fun clearCustomSound(ctx: Context, slot: GearState) {
        val app = ctx.applicationContext
        synchronized(LOCK) {  // same lock as importSound: a clear here is atomic w.r.t. an in-flight import
            File(app.filesDir, DIR_NAME).listFiles()?.forEach {
                // Every extension for the slot is deleted, not only the path stored in the
                // preferences.
                if (it.isFile && it.name.startsWith(slot.fileName + ".")) it.delete()
            }
            // apply updates the in-memory preferences at once, so the notification below already
            // sees the slot as cleared.
            app.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_PATH + slot.prefKey).remove(KEY_NAME + slot.prefKey)
                .remove(KEY_SRC + slot.prefKey).remove(KEY_SIZE + slot.prefKey).apply()
        }
        // Sent outside LOCK, unlike the import, which notifies while still holding it.
        notifySoundChanged(app, slot)
    }

    /** For the CLICK slot, lets the click sound player pick up the change on the main thread. */
    private fun notifySoundChanged(ctx: Context, slot: GearState) {
        // Only the CLICK slot has a player that needs refreshing.
        if (slot != GearState.CLICK) return
        val task = MainThreadTask(ctx.applicationContext, 0)
        // Runs inline on the main thread; from any other thread it is posted to
        // ClickSoundPlayer.handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            ClickSoundPlayer.mainHandler.post(task)
        }
    }

    // --- helpers ----------------------------------------------------------------------------------

    /**
     * Locate this slot's imported file. Prefer the remembered absolute path (KEY_PATH, verified: isFile,
     * readable and non-empty), then fall back to the first [slotname].* file. Null when no usable custom
     * sound is installed.
     */
    fun findCustomSoundFile(ctx: Context, slot: GearState): File? {
        val ctxApp = ctx.applicationContext
        val prefs = ctxApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_PATH + slot.prefKey, null)
            ?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?.takeIf { it.isFile && it.canRead() && it.length() > 0L }
            ?.let { return it }
        val dir = File(ctx.filesDir, DIR_NAME)
        // Only the first matching file is checked. If that file is unreadable or empty, the result
        // is null and later matches are not tried.
        return dir.listFiles()?.firstOrNull { it.isFile && it.name.startsWith(slot.fileName + ".") }
            ?.takeIf { it.canRead() && it.length() > 0L }
    }

    /** True for a readable, non-empty file whose extension is in [SUPPORTED_EXTENSIONS]. */
    fun isSupportedAudio(file: File): Boolean {
        if (!file.isFile || !file.canRead() || file.length() <= 0L) return false
        val ext = getExtension(file.name)
        return ext in SUPPORTED_EXTENSIONS
    }

    private fun getExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        // "Song.MP3" gives "mp3"; "noext" and "trailing." give "". Locale.US keeps lowercasing
        // independent of the device language.
        return if (dot < 0 || dot == name.lastIndex) "" else name.substring(dot + 1).lowercase(Locale.US)
    }

    /** Duration from the file's metadata in ms, or 0 when it can't be read. */
    fun readDurationMs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        var durationMs = 0L
        try {
            retriever.setDataSource(file.absolutePath)
            // The duration is a decimal string in ms. A missing or non-numeric value leaves the
            // result at 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?.let { durationMs = it }
        } catch (ignored: Throwable) {}
        try { retriever.release() } catch (ignored: Throwable) {}
        return durationMs
    }

    // Prepares the file with MediaPlayer and returns its duration in ms; -1 on failure.
    private fun probeLengthMs(file: File): Long {
        val player = MediaPlayer()
        return try {
            player.setDataSource(file.absolutePath)
            // prepare() is synchronous and decodes enough of the file to learn its duration, so it
            // blocks the calling thread.
            player.prepare()
            player.duration.toLong()
        } catch (e: Throwable) {
            Log.w(TAG, "probe failed: ${e.message}")
            -1L
        } finally {
            // reset and release each swallow their own errors, so a failing reset cannot prevent
            // the release.
            try { player.reset() } catch (ignored: Throwable) {}
            try { player.release() } catch (ignored: Throwable) {}
        }
    }

    /** True when [slot] is one of the slots produced by a door position and door motion pair. */
    fun isDoorSlot(slot: GearState): Boolean {
        // Rebuilds the full DoorPosition × DoorMotion list on every call.
        val slots = ArrayList<GearState>()
        for (door in DoorPosition.entries) {
            slots.addAll(DoorMotion.entries.map { motion -> DoorWarning.soundCode(door, motion) })
        }
        return slots.contains(slot)
    }

    /**
     * Reasons, one per line, why a custom sound of [lengthMs] for [slot] may not behave as expected: a clip
     * longer than advised for the slot, and the first switch that keeps the slot from playing. Null when
     * nothing applies.
     */
    fun slotInUseReason(ctx: Context, slot: GearState, lengthMs: Long): String? {
        val reasons = ArrayList<String>(2)

        // Thresholds are inclusive: a 1500 ms click warns and a 1499 ms click does not. At most
        // one length warning is added.
        if (slot == GearState.CLICK && lengthMs >= 1500L) {
            reasons += ctx.getString(R.string.custom_sound_warn_click_long)
        } else if (isDoorSlot(slot) && lengthMs >= 5000L) {
            reasons += ctx.getString(R.string.custom_sound_warn_door_long)
        }

        val doorSlot = isDoorSlot(slot)
        // Only the first switch that is off is reported, checked in order: master, then STILL,
        // then TRUNK.
        val gateReason: String? = if (doorSlot) {
            // Door slots need the master switch, and STILL / TRUNK slots also their own switch.
            if (!DoorWarningController.isSoundWarningEnabled(ctx)) {
                ctx.getString(R.string.custom_sound_gate_cynetor)
            } else if (DoorPosition.entries.any { door -> DoorWarning.soundCode(door, DoorMotion.STILL) == slot }
                && !DoorWarningController.isStillSoundEnabled(ctx)) {
                ctx.getString(R.string.custom_sound_gate_still)
            } else if (DoorMotion.entries.any { motion -> DoorWarning.soundCode(DoorPosition.TRUNK, motion) == slot }
                && !DoorWarningController.isTrunkWarningEnabled(ctx)) {
                ctx.getString(R.string.custom_sound_gate_trunk)
            } else {
                null
            }
        } else {
            // Other slots: the feature switch matching the slot.
            when (slot.ordinal) {
                0 -> if (!ClickSoundPlayer.isEnabled(ctx)) {
                    ctx.getString(R.string.custom_sound_gate_click, ctx.getString(R.string.keyboard_click_enable))
                } else null
                1, 2, 3, 4 -> if (!GearVoiceModule.isGearAnnounceEnabled(ctx)) {
                    ctx.getString(R.string.custom_sound_gate_gear, ctx.getString(R.string.text_voice_gear_report))
                } else null
                5, 6 -> if (!GearVoiceModule.isParkAnnounceEnabled(ctx)) {
                    ctx.getString(R.string.custom_sound_gate_park, ctx.getString(R.string.text_voice_gear_report))
                } else null
                7 -> if (!GearVoiceModule.isAvhAnnounceEnabled(ctx)) {
                    ctx.getString(R.string.custom_sound_gate_avh, ctx.getString(R.string.text_voice_gear_report))
                } else null
                else -> null
            }
        }
        if (gateReason != null) reasons += gateReason
        // At most two lines: one length warning and one gate reason.
        return if (reasons.isEmpty()) null else reasons.joinToString("\n")
    }

    /**
     * One-line status for [slot]: the imported file's name, or a hint when no custom sound is set.
     */
    fun describeCustomSound(ctx: Context, slot: GearState): String {
        val name = getCustomSoundName(ctx, slot) ?: return ctx.getString(R.string.custom_sound_empty_hint)
        return ctx.getString(R.string.custom_sound_status, name)
    }
}
