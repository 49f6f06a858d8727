/*
 * Drives a 31-band equalizer with bass and loudness on one audio session, keeping the settings in
 * shared preferences and the live audio effects in this singleton's fields. On API 28 and up it
 * tries DynamicsProcessing first, with 31 post-EQ bands and a one-band pre-EQ used for bass. If
 * that is unavailable or fails, it falls back to the platform Equalizer with a BassBoost, and a
 * LoudnessEnhancer is added on both paths. The setters write preferences and then push them to the
 * effects, mostly through applyLevels, which also forwards the levels to OemEqualizerBridge.
 * Session changes and reapply re-attach or re-enable the effects, and a signature string of the
 * applied state lets reapply skip unchanged work; everything is gated by the stored enabled flag
 * together with LicenseManager.isAppUnlocked.
 */
package app.dock.pip

import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.util.Log
import app.apps.LicenseManager
import app.notify.NoticeCenter
import kotlin.math.abs
import kotlin.math.roundToInt

internal object EqualizerEngine {
    private const val TAG = "EqEngine"
    private const val PREFS = "equalizer_trial"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BAND_PREFIX = "band_"
    private const val KEY_BASS_STRENGTH = "bass_strength"
    private const val KEY_SOUND_STYLE = "sound_style"
    private const val KEY_ACTIVE_CUSTOM = "active_custom"
    private const val KEY_ROW_PRESET = "row_preset_key"
    private const val KEY_CUSTOM_NAMES = "custom_preset_names"
    /**
     * Target gain for the LoudnessEnhancer in millibels: 750 mB is a 7.5 dB lift, set on every
     * attach and re-enable.
     */
    private const val LOUDNESS_GAIN_MB = 750
    /**
     * Number of UI bands; also the post-EQ band count requested from DynamicsProcessing and the
     * length of every stored curve.
     */
    private const val BAND_COUNT = 31

    /**
     * Audio session the effects are built on, 0 when setSession receives a negative id; it is part
     * of the signature, so a session change makes the signature differ.
     */
    @Volatile var sessionId = 0
    @Volatile var packageName: String? = null

    /**
     * Live effects on sessionId; releaseEffects disables, releases and nulls all four together.
     */
    private var dynamics: DynamicsProcessing? = null
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var loudness: LoudnessEnhancer? = null
    /**
     * True only while the DynamicsProcessing path is active; it selects the gain path in
     * applyLevels and applyBassBoost and the range in getBandLevelRange.
     */
    private var usingDynamics = false
    /**
     * Last attach or licence error text for callers to show; cleared when an attach succeeds or
     * the equalizer is switched off.
     */
    var lastError: String? = null
    /**
     * Limits reportAttachError to one notice until an effect attaches again.
     */
    private var errorReported = false
    /**
     * Signature of the state last pushed by applyLevels or setBassStrength; null makes the next
     * reapply push again.
     */
    @Volatile private var lastSignature: String? = null

    /** Whether the last push to the head unit's own equalizer went through (SettingsFlagSetter). */
    @Volatile var ready = false

    /** When false, reapply() pushes the levels again even if the signature is unchanged. */
    @Volatile var levelsInSync = true

    /**
     * Third-octave centre frequencies of the 31 bands in Hz, indexed like the stored band_ keys.
     */
    private val BAND_FREQS_HZ = intArrayOf(
        20, 25, 31, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
        800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000,
    )
    /** Centre frequencies of a stored 10-band (octave) custom curve. */
    val presetStyle1 = intArrayOf(31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    /** Centre frequencies of a stored 15-band (two-thirds octave) custom curve. */
    val presetStyle2 = intArrayOf(25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 10000, 16000)

    // The sound styles' curves over the 31 bands, in millibels: style 2 lifts the voice range and
    // keeps the bass flat, styles 3 and 4 (saved with bass strength 150 and 180) lift the bass,
    // style 4 the most, with a dip in the low mids and a treble lift.
    private val PRESET_STYLE_2 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 150,
        200, 250, 300, 300, 300, 250, 200, 200, 150, 150, 100, 100, 100, 50, 0,
    )
    private val PRESET_STYLE_3 = intArrayOf(
        400, 400, 400, 350, 300, 250, 200, 150, 100, 50, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 100, 100, 50,
    )
    private val PRESET_STYLE_4 = intArrayOf(
        600, 600, 600, 550, 500, 400, 300, 200, 100, 50, 0, 0, -50, -100, -100, -100,
        -50, 0, 0, 0, 50, 100, 150, 200, 200, 200, 200, 200, 150, 100, 50,
    )
    private val SPARE_LEVELS = intArrayOf()
    private val SPARE_TABLE = intArrayOf()

    /** For each of the 31 UI bands, the index of the nearest hardware equalizer band. */
    private var bandMap = IntArray(0)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Level limits in millibels: the hardware range when the plain Equalizer is attached,
     * otherwise a fixed ±1500 mB (±15 dB), which is then also the range stored levels are clamped
     * to.
     */
    fun getBandLevelRange(): Pair<Short, Short> {
        if (usingDynamics) return (-1500).toShort() to 1500.toShort()
        val eq = equalizer ?: return (-1500).toShort() to 1500.toShort()
        return eq.bandLevelRange.let {
            it[0] to it[1]
        }
    }

    /**
     * Both the stored flag and an unlocked app are needed, so a locked app reads as disabled even
     * with the flag left on.
     */
    fun isEnabled(context: Context): Boolean {
        val p = prefs(context)
        return p.getBoolean(KEY_ENABLED, false) && LicenseManager.isAppUnlocked(context)
    }

    /**
     * Stored level of a UI band in millibels; a band never written reads as 0, flat.
     */
    fun getBandLevel(context: Context, band: Int): Short {
        val key = "$KEY_BAND_PREFIX$band"
        val p = prefs(context)
        return if (p.contains(key)) p.getInt(key, 0).toShort() else 0
    }

    /** 低音强度 0~1000 */
    fun getBassStrength(context: Context): Int {
        val p = prefs(context)
        // Out-of-range stored values are clamped, so callers always get 0..1000.
        return p.getInt(KEY_BASS_STRENGTH, 0).coerceIn(0, 1000)
    }

    fun getRowPresetKey(context: Context): String? {
        val key = prefs(context).getString(KEY_ROW_PRESET, null)
        // A blank stored key is treated the same as no key.
        return if (key != null && !key.isBlank()) key else null
    }

    fun getSoundStyle(context: Context): Int {
        // Only styles 2, 3 and 4 are reported as such; a stored 1 and any unknown value read as 0.
        return when (prefs(context).getInt(KEY_SOUND_STYLE, 0)) {
            1 -> 0
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 0
        }
    }

    fun getCustomPresetNames(context: Context): List<String> {
        // Names are stored as one string joined with the unit separator U+001F; entries are
        // trimmed and empty pieces dropped, so a missing or empty value gives an empty list.
        val raw = prefs(context).getString(KEY_CUSTOM_NAMES, null) ?: ""
        if (raw.isEmpty()) return emptyList()
        return raw.split("\u001f").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Returns a string resource id describing why the name is rejected, or null if it is acceptable. */
    fun validatePresetName(context: Context, name: String): Int? {
        // Rejects an empty name and names over 20 characters; the returned numbers are string
        // resource ids.
        if (name.isEmpty()) return 2131820841
        if (name.length > 20) return 2131820842
        val names = getCustomPresetNames(context)
        // The limit of 12 applies only to new names: reusing an existing name is accepted even
        // when the list is full.
        if (!names.contains(name) && names.size >= 12) return 2131820835
        return null
    }

    /** Maps levels given at the frequencies [freqs] onto the 31 bands by nearest frequency. */
    fun mapLevelsToBands(values: List<String>, freqs: IntArray): IntArray {
        // Missing or non-numeric values count as 0.
        val parsed = IntArray(freqs.size) { values.getOrNull(it)?.toIntOrNull() ?: 0 }
        val result = IntArray(BAND_COUNT)
        for (i in 0 until BAND_COUNT) {
            var bestDiff = Int.MAX_VALUE
            var bestIndex = 0
            for (j in freqs.indices) {
                // Nearest frequency wins, and on a tie the earlier entry of freqs is kept because
                // only a strictly smaller difference replaces it. With presetStyle1 the 800 Hz
                // band is 300 Hz from 500 and 200 Hz from 1000, so it takes the 1000 Hz value; 20
                // Hz takes the 31 Hz value.
                val diff = abs(BAND_FREQS_HZ[i] - freqs[j])
                if (diff < bestDiff) {
                    bestIndex = j
                    bestDiff = diff
                }
            }
            result[i] = parsed[bestIndex]
        }
        return result
    }

    /**
     * Fingerprint of what applyLevels would push: enabled flag, bass and the 31 levels, with the
     * session id appended right after the bands. While disabled, bass and bands are blanked, so
     * session 5 gives false|0|5 and edits made while off leave it unchanged.
     */
    fun buildSignature(context: Context): String {
        val enabled = isEnabled(context)
        val bass = if (enabled) getBassStrength(context) else 0
        val bands = if (enabled) (0 until BAND_COUNT).joinToString(",") { getBandLevel(context, it).toString() } else ""
        return "$enabled|$bass|$bands" + "" + sessionId
    }

    fun attach(context: Context) {
        // Effects are only built when neither equalizer exists; the levels are applied either way.
        if (dynamics == null && equalizer == null) attachEffects(context)
        applyLevels(context)
    }

    /**
     * Returns true when either DynamicsProcessing or the plain Equalizer came up; BassBoost and
     * LoudnessEnhancer failures are only logged and do not change the result.
     */
    private fun attachEffects(context: Context): Boolean {
        // The session is read once, so every effect built in this pass uses the same id.
        val session = sessionId
        usingDynamics = false
        // DynamicsProcessing needs API 28 (P); below that only the plain Equalizer path runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { dynamics?.release() }
            dynamics = null
            runCatching {
                // Config: one channel, a one-band pre-EQ used for bass, no multiband compressor, a
                // 31-band post-EQ and no limiter, favouring frequency resolution.
                val builder = DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                    1,
                    true,
                    1,
                    false,
                    0,
                    true,
                    BAND_COUNT,
                    false,
                )
                builder.setPreferredFrameDuration(10f)
                // Priority Int.MAX_VALUE asks for control of the session ahead of other users of
                // the effect; if creation throws, the whole block goes to onFailure with dynamics
                // still null.
                val processing = DynamicsProcessing(Int.MAX_VALUE, session, builder.build())
                val postEq = processing.getPostEqByChannelIndex(0)
                for (i in 0 until BAND_COUNT) {
                    // A band's cutoff is its upper edge; the 20 and 25 Hz entries are raised to 30
                    // Hz, so the first three bands share a 30 Hz cutoff.
                    postEq.getBand(i).cutoffFrequency = BAND_FREQS_HZ[i].toFloat().coerceAtLeast(30f)
                }
                processing.setPostEqAllChannelsTo(postEq)
                val preEq = processing.getPreEqByChannelIndex(0)
                // The single pre-EQ band starts flat; applyBassBoost sets its gain later.
                preEq.getBand(0).gain = 0f
                processing.setPreEqAllChannelsTo(preEq)
                processing.setEnabled(true)
                dynamics = processing
                errorReported = false
                Log.i(TAG, "dynamics 31-band ok session=$session")
                // Set only after every step above has succeeded, so a failure part-way falls
                // through to the plain Equalizer.
                usingDynamics = true
            }.onFailure {
                lastError = it.message ?: it.javaClass.simpleName
                Log.w(TAG, "dynamics attach failed session=$session", it)
                reportAttachError()
            }
        }
        // The plain Equalizer is tried only when DynamicsProcessing is not in use; on the dynamics
        // path classicOk is simply true.
        val classicOk = if (!usingDynamics) {
            runCatching { equalizer?.release() }
            equalizer = null
            runCatching {
                Equalizer(Int.MAX_VALUE, session).apply {
                    setEnabled(true)
                    equalizer = this
                    // The UI-to-hardware band map is rebuilt for each new Equalizer, because the
                    // hardware band count and centres come from the effect.
                    buildBandMap(this)
                    errorReported = false
                    Log.i(TAG, "classic eq bands=$numberOfBands session=$session")
                }
            }.onFailure {
                lastError = it.message ?: it.javaClass.simpleName
                Log.w(TAG, "classic eq attach failed session=$session", it)
                reportAttachError()
            }.isSuccess
        } else true
        runCatching { bassBoost?.release() }
        bassBoost = null
        // BassBoost is paired only with the plain Equalizer; on the dynamics path bass goes to the
        // pre-EQ band instead.
        if (!usingDynamics) {
            runCatching {
                bassBoost = BassBoost(Int.MAX_VALUE, session).apply { setEnabled(true) }
                Log.i(TAG, "bassBoost ok session=$session")
            }
                .onFailure { Log.w(TAG, "bassBoost attach failed", it) }
        }
        runCatching { loudness?.setEnabled(false); loudness?.release() }
        loudness = null
        runCatching {
            loudness = LoudnessEnhancer(session).apply {
                setTargetGain(LOUDNESS_GAIN_MB)
                setEnabled(true)
            }
            Log.i(TAG, "loudness +${LOUDNESS_GAIN_MB}mB session=$session")
        }.onFailure { Log.w(TAG, "loudness attach failed", it) }
        // A working equalizer clears error text left by a failed DynamicsProcessing attempt
        // earlier in this pass.
        if (classicOk || usingDynamics) lastError = null
        return classicOk || usingDynamics
    }

    /**
     * Maps each UI band to the hardware band with the closest centre. getCenterFreq reports
     * milliHertz, hence the division by 1000; an unreadable centre counts as 0 Hz, and with no
     * hardware bands every UI band maps to 0.
     */
    private fun buildBandMap(eq: Equalizer) {
        val hwBands = eq.numberOfBands.toInt()
        val map = IntArray(BAND_COUNT)
        for (i in 0 until BAND_COUNT) {
            var bestDiff = Int.MAX_VALUE
            var bestBand = 0
            for (hw in 0 until hwBands) {
                val center = runCatching { eq.getCenterFreq(hw.toShort()) }.getOrDefault(0)
                val diff = abs(center / 1000 - BAND_FREQS_HZ[i])
                if (diff < bestDiff) {
                    bestBand = hw
                    bestDiff = diff
                }
            }
            map[i] = bestBand
        }
        bandMap = map
    }

    /**
     * Stored levels are sent only when bit 0x2 is set and the equalizer is enabled; in any other
     * case, such as flags 0x4 from the disable paths, 31 zeros go out.
     */
    internal fun refreshEffects(context: Context, flags: Int) {
        val enabled = flags and 0x2 != 0 && isEnabled(context)
        val bandLevels = IntArray(BAND_COUNT) { idx ->
            if (enabled) getBandLevel(context, idx).toInt() else 0
        }
        pushLevels(context, enabled, bandLevels)
    }

    private fun pushLevels(context: Context, enabled: Boolean, levels: IntArray) {
        // Bass is sent as 0 whenever the levels go out disabled, so the bridge receives a flat
        // state.
        val bass = if (enabled) getBassStrength(context) else 0
        OemEqualizerBridge.scheduleLevelSync(context, enabled, levels, bass)
    }

    /**
     * While enabled, copies the stored levels onto the attached effect; in every case it then
     * forwards them, or zeros, to the bridge and records the signature.
     */
    fun applyLevels(context: Context) {
        val enabled = isEnabled(context)
        val sig = buildSignature(context)
        if (enabled) {
            if (usingDynamics) {
                dynamics?.let { dyn ->
                    runCatching {
                        dyn.getPostEqByChannelIndex(0).let { eq ->
                            for (i in 0 until BAND_COUNT) {
                                // Stored millibels become dB, so 300 mB gives 3.0 dB; bands
                                // already within 0.05 dB of the target are left untouched.
                                val gain = getBandLevel(context, i) / 100f
                                val band = eq.getBand(i)
                                if (abs(band.gain - gain) > 0.05f) band.gain = gain
                            }
                            dyn.setPostEqAllChannelsTo(eq)
                        }
                    }.onFailure { Log.w(TAG, "dynamics setGain failed", it) }
                }
            } else {
                equalizer?.let { eq ->
                    val bands = eq.numberOfBands.toInt()
                    if (bands > 0) {
                        val (lo, hi) = getBandLevelRange()
                        val targets = FloatArray(bands) { Float.NEGATIVE_INFINITY }
                        val hasBand = BooleanArray(bands)
                        for (i in 0 until BAND_COUNT) {
                            val hw = bandMap.getOrElse(i) { -1 }
                            if (hw !in 0 until bands) continue
                            val level = getBandLevel(context, i).toFloat()
                            // Several UI bands can share one hardware band, and the loudest of
                            // them wins: if the 800 Hz and 1000 Hz bands map to the same hardware
                            // band with 200 and 250 mB, it is set to 250 mB.
                            if (!hasBand[hw] || level > targets[hw]) targets[hw] = level
                            hasBand[hw] = true
                        }
                        for (j in 0 until bands) {
                            // Hardware bands that no UI band maps to are set flat, clamped to the
                            // Equalizer's own range otherwise.
                            val mb: Short = if (hasBand[j]) targets[j].roundToInt().toShort().coerceIn(lo, hi) else 0
                            runCatching { eq.setBandLevel(j.toShort(), mb) }
                                .onFailure { Log.w(TAG, "setBandLevel hw=$j failed", it) }
                        }
                    }
                }
            }
            applyBassBoost(context)
            loudness?.let { le ->
                runCatching {
                    if (isEnabled(context)) {
                        le.setTargetGain(LOUDNESS_GAIN_MB)
                        le.setEnabled(true)
                    } else le.setEnabled(false)
                }.onFailure { Log.w(TAG, "loudness set failed", it) }
            }
        }
        // Zeros when disabled, so the bridge is told to go flat.
        val levels = IntArray(BAND_COUNT) { i ->
            if (enabled) getBandLevel(context, i).toInt() else 0
        }
        pushLevels(context, enabled, levels)
        // Recorded even when disabled, matching the blanked signature buildSignature gives then.
        lastSignature = sig
    }

    fun applyBassBoost(context: Context) {
        val strength = getBassStrength(context).toShort()
        if (usingDynamics) {
            val dyn = dynamics ?: return
            runCatching {
                dyn.getPreEqByChannelIndex(0).let { eq ->
                    val band = eq.getBand(0)
                    // Strength maps linearly onto 0..15 dB: 150 gives 2.25 dB and 1000 gives 15
                    // dB; the pre-EQ is rewritten only when the change exceeds 0.05 dB.
                    val gainDb = strength * 15f / 1000f
                    if (abs(band.gain - gainDb) > 0.05f) {
                        band.gain = gainDb
                        dyn.setPreEqAllChannelsTo(eq)
                    }
                }
            }.onFailure { Log.w(TAG, "dynamics bass failed", it) }
        } else {
            val bassBoostEffect = bassBoost ?: return
            runCatching {
                bassBoostEffect.setStrength(strength)
                // BassBoost is switched off at strength 0 or while disabled, though the strength
                // is still set on it.
                bassBoostEffect.setEnabled(isEnabled(context) && strength > 0)
            }.onFailure { Log.w(TAG, "bass setStrength failed", it) }
        }
    }

    /** Stores 31 levels, each multiplied by 10 and clamped to the band range, and resets style and bass. */
    fun saveUserLevels(context: Context, levels: IntArray) {
        // Arrays of any other length are ignored without writing anything.
        if (levels.size != BAND_COUNT) return
        // The clamp range depends on which effect is attached at call time.
        val (lo, hi) = getBandLevelRange()
        val editor = prefs(context).edit()
            .putInt(KEY_SOUND_STYLE, 0)
            .putInt(KEY_BASS_STRENGTH, 0)
            .remove(KEY_ACTIVE_CUSTOM)
            .remove(KEY_ROW_PRESET)
        for (i in 0 until BAND_COUNT) {
            // Input values are tenths of a dB scaled to millibels: 25 becomes 250 mB; with the
            // fixed range, 200 becomes 2000 and is clamped to 1500.
            editor.putInt("$KEY_BAND_PREFIX$i", (levels[i] * 10).toShort().coerceIn(lo, hi).toInt())
        }
        editor.apply()
        applyLevels(context)
    }

    /**
     * Writes a preset table as is, already in millibels and clamped to the current range; unlike
     * saveUserLevels it touches no other key and applies nothing.
     */
    private fun saveBandLevels(context: Context, levels: IntArray) {
        val (lo, hi) = getBandLevelRange()
        val editor = prefs(context).edit()
        for (i in 0 until BAND_COUNT) {
            editor.putInt("$KEY_BAND_PREFIX$i", levels[i].toShort().coerceIn(lo, hi).toInt())
        }
        editor.apply()
    }

    /**
     * Acts only while the app is locked and something is still on, either the stored flag or a
     * live effect. The stored flag is not cleared, so isEnabled is true again once the app is
     * unlocked.
     */
    internal fun resetIfDisabled(context: Context) {
        if (!LicenseManager.isAppUnlocked(context)) {
            if (prefs(context).getBoolean(KEY_ENABLED, false)
                || dynamics != null || equalizer != null) {
                // Effects are released first, then zeros go out with flags 0x4 so the bridge goes
                // flat as well.
                releaseEffects()
                lastSignature = null
                refreshEffects(context, 0x4)
                WidgetUpdater.restart(context)
            }
        }
    }

    private fun releaseEffects() {
        // Each effect is disabled and released in its own runCatching, so one failing release does
        // not stop the others.
        runCatching { dynamics?.setEnabled(false); dynamics?.release() }
        runCatching { equalizer?.setEnabled(false); equalizer?.release() }
        runCatching { bassBoost?.setEnabled(false); bassBoost?.release() }
        runCatching { loudness?.setEnabled(false); loudness?.release() }
        loudness = null
        dynamics = null
        equalizer = null
        bassBoost = null
        // The band map and path flag are reset with the effects, so the next attach starts from
        // scratch.
        bandMap = intArrayOf()
        usingDynamics = false
        lastSignature = null
    }

    /**
     * Publishes one system notice per run of failures, carrying the last error text.
     */
    private fun reportAttachError() {
        if (errorReported) return
        errorReported = true
        NoticeCenter.publishSystem("均衡挂不上：${lastError ?: ""}")
    }

    fun setSession(newSessionId: Int, context: Context, pkg: String?) {
        val session = if (newSessionId < 0) 0 else newSessionId
        // Rebuilds only when the session changes or nothing is attached; a repeat call for the
        // same session just updates the package name.
        if (session != sessionId || (dynamics == null && equalizer == null)) {
            sessionId = session
            packageName = pkg
            Log.i(TAG, "$session pkg=$pkg")
            if (isEnabled(context)) {
                // Old effects are released before attaching to the new session; attach then only
                // applies the levels, or tries attaching once more if this attempt built nothing.
                releaseEffects()
                attachEffects(context)
                attach(context)
                WidgetUpdater.notifyListeners(context)
            } else if (prefs(context).getBoolean(KEY_ENABLED, false)
                && !LicenseManager.isAppUnlocked(context)) {
                // Locked with the flag still on: the effects are torn down instead of attached.
                resetIfDisabled(context)
                WidgetUpdater.notifyListeners(context)
            } else {
                WidgetUpdater.notifyListeners(context)
            }
        } else {
            // A null package keeps the one already known.
            this.packageName = pkg ?: this.packageName
        }
    }

    /**
     * Does nothing while disabled. With nothing attached it attaches from scratch; otherwise it
     * re-enables every effect and pushes the levels again if the signature changed.
     */
    fun reapply(context: Context) {
        if (!isEnabled(context)) return
        val newSig = buildSignature(context)
        if (dynamics == null && equalizer == null) {
            attachEffects(context)
            attach(context)
            WidgetUpdater.notifyListeners(context)
            return
        }
        // Unchanged state: only the enabled switches are turned back on, and levels are resent to
        // the bridge only when levelsInSync is false, which this method does not reset.
        if (newSig == lastSignature) {
            runCatching { dynamics?.setEnabled(true) }
            runCatching { equalizer?.setEnabled(true) }
            runCatching { bassBoost?.setEnabled(true) }
            runCatching { loudness?.let { le -> le.setTargetGain(LOUDNESS_GAIN_MB); le.setEnabled(true) } }
            if (!levelsInSync) refreshEffects(context, 0x6)
            return
        }
        runCatching { dynamics?.setEnabled(true) }
        runCatching { equalizer?.setEnabled(true) }
        runCatching { bassBoost?.setEnabled(true) }
        runCatching { loudness?.let { le -> le.setTargetGain(LOUDNESS_GAIN_MB); le.setEnabled(true) } }
        attach(context)
        WidgetUpdater.notifyListeners(context)
    }

    fun setBassStrength(context: Context, strength: Int) {
        // Stored first, so enabling below picks up the new strength.
        val clamped = strength.coerceIn(0, 1000)
        prefs(context).edit().putInt(KEY_BASS_STRENGTH, clamped).apply()
        if (clamped > 0 && !isEnabled(context)) {
            // Raising bass while disabled switches the equalizer on, which applies everything
            // including this strength; if enabling fails, the strength stays saved.
            setEnabled(context, true)
            return
        }
        applyBassBoost(context)
        refreshEffects(context, 0x6)
        // The signature is refreshed so the next reapply does not push the same state again.
        lastSignature = buildSignature(context)
    }

    fun setEnabled(context: Context, enabled: Boolean): Boolean {
        // Enabling a locked app fails without touching the stored flag, and lastError holds the
        // licence status text.
        if (enabled && !LicenseManager.isAppUnlocked(context)) {
            lastError = LicenseManager.getStatusMessage(context)
            return false
        }
        if (enabled) {
            // Cleared so the next reapply pushes again whatever the signature.
            lastSignature = null
            if (attachEffects(context)) {
                // The flag must be written before attach, because applyLevels inside it checks
                // isEnabled and would otherwise treat the equalizer as off.
                prefs(context).edit().putBoolean(KEY_ENABLED, true).apply()
                attach(context)
                WidgetUpdater.restart(context)
                return true
            }
            // On failure the flag is forced off, and a generic message fills in when no error text
            // was captured.
            prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
            if (lastError.isNullOrBlank()) lastError = context.getString(R.string.toast_eq_failed)
            WidgetUpdater.restart(context)
            return false
        }
        // Disabling: flag off, effects released, and zeros sent to the bridge through
        // refreshEffects with flags 0x4.
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
        lastError = null
        releaseEffects()
        lastSignature = null
        refreshEffects(context, 0x4)
        WidgetUpdater.restart(context)
        return true
    }

    fun setSoundStyle(context: Context, style: Int) {
        val previous = getSoundStyle(context)
        // Only 2, 3 and 4 are kept; anything else, 1 included, is stored as 0.
        val newStyle = when (style) {
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 0
        }
        // Style and row-preset removal are saved before enabling, so a failed enable below leaves
        // the new style stored while the band levels stay as they were.
        prefs(context).edit().putInt(KEY_SOUND_STYLE, newStyle).remove(KEY_ROW_PRESET).apply()
        if (newStyle != 0 && !isEnabled(context) && !setEnabled(context, true)) return
        when (newStyle) {
            2 -> {
                prefs(context).edit().remove(KEY_ACTIVE_CUSTOM).apply()
                saveBandLevels(context, PRESET_STYLE_2)
                // Leaving a bass style (3 or 4) resets the bass it set; otherwise the user's bass
                // strength is kept.
                if (previous == 3 || previous == 4) {
                    prefs(context).edit().putInt(KEY_BASS_STRENGTH, 0).apply()
                }
            }
            3 -> {
                prefs(context).edit().remove(KEY_ACTIVE_CUSTOM).apply()
                saveBandLevels(context, PRESET_STYLE_3)
                // Bass styles also fix the bass strength, 150 for style 3 and 180 for style 4,
                // which on the dynamics path is 2.25 and 2.7 dB.
                prefs(context).edit().putInt(KEY_BASS_STRENGTH, 150).apply()
            }
            4 -> {
                prefs(context).edit().remove(KEY_ACTIVE_CUSTOM).apply()
                saveBandLevels(context, PRESET_STYLE_4)
                prefs(context).edit().putInt(KEY_BASS_STRENGTH, 180).apply()
            }
            else -> {
                // Style 0 keeps the current band levels and only undoes the bass of a previous
                // bass style.
                if (previous == 3 || previous == 4) {
                    prefs(context).edit().putInt(KEY_BASS_STRENGTH, 0).apply()
                }
            }
        }
        // Applied again here because any enable above ran before the preset levels were written.
        applyLevels(context)
    }

    /** The open DynamicsProcessing effect on the current session, if any. */
    val primarySession: DynamicsProcessing? get() = dynamics

    /** The plain Equalizer used where DynamicsProcessing is unavailable, if any. */
    val fallbackSession: Equalizer? get() = equalizer
}
