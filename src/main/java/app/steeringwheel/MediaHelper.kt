package app.steeringwheel

import android.content.Context
import android.graphics.Path
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaDrmException
import android.os.Trace
import android.util.Log
import app.solvivia.ActionType
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.cardview.widget.CardView
import androidx.cardview.widget.CardViewDelegate
import androidx.cardview.widget.RoundRectDrawable
import androidx.cardview.widget.RoundRectDrawableWithShadow
import androidx.media3.common.ColorInfo
import androidx.media3.common.DebugViewProvider
import androidx.media3.common.DrmInitData
import androidx.media3.common.TrackGroup
import androidx.media3.common.VideoGraph
import androidx.media3.common.util.Log as MediaLog
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.mediacodec.SynchronousMediaCodecAdapter
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.BaseTrackSelection
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import androidx.profileinstaller.ProfileInstaller
import app.weather.WeatherCondition
import com.google.common.collect.ImmutableList
import com.google.common.collect.MultimapBuilder
import java.io.IOException
import java.io.Serializable
import java.util.Arrays
import app.dispatch.t0_2
import y0.w_2

/**
 * 多个接口的合并实现，[kind] 决定 [l] 与 [o] 的行为（9 时不输出日志）。
 */
class MediaHelper(@JvmField val kind: Int) :
    VideoGraph.Factory, MenuPresenter.Callback, ProfileInstaller.DiagnosticsCallback, ExoMediaDrm,
    MediaCodecUtil.MediaCodecListCompat, MediaCodecAdapter.Factory, SampleStream, w_2 {

    /**
     * Fixes kind at 14; the context's applicationContext is read but not kept.
     */
    constructor(context: Context) : this(14) {
        context.applicationContext
    }

    /**
     * Fixes kind at 23; neither argument is stored.
     */
    constructor(first: v2.c, second: v2.c) : this(23) {
        if (!(0.0f <= 0.0f)) {
            throw IllegalArgumentException()
        }
    }

    companion object {

        /** 排除语音助手与音量滚轮按下后的按键列表。 */
        @JvmStatic
        fun selectableKeys(): ArrayList<SteeringWheelKey> {
            // filterTo into a fresh ArrayList gives every call its own mutable list in enum
            // declaration order, so callers may edit it without affecting later calls.
            return SteeringWheelKey.entries.filterTo(ArrayList()) {
                it != SteeringWheelKey.VOICE_ASSIST && it != SteeringWheelKey.VOLUME_WHEEL_PRESS
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createCodec(request: MediaCodecAdapter.Configuration): MediaCodec {
            // The trace label embeds the codec name, so each creation appears as its own section
            // in a system trace.
            val name = request.codecInfo.name
            Trace.beginSection("createCodec:$name")
            val mediaCodec = MediaCodec.createByCodecName(name)
            Trace.endSection()
            return mediaCodec
        }

        /**
         * Pure delegation to WeatherCondition with the arguments unchanged.
         */
        @JvmStatic
        fun mapWeatherToCondition(weatherText: String, weatherCode: Int?, currentHour: Int): WeatherCondition =
            WeatherCondition.mapWeatherToCondition(weatherText, weatherCode, currentHour)

        @JvmStatic
        fun actionForId(id: String?): SteeringWheelAction {
            // Null, empty or whitespace-only ids skip the scan; an id that matches no entry also
            // falls back to NONE, so the result is never null.
            if (id != null && !id.isBlank()) {
                return SteeringWheelAction.entries.firstOrNull { it.id == id } ?: SteeringWheelAction.NONE
            }
            return SteeringWheelAction.NONE
        }

        @JvmStatic
        fun actionTypeForId(id: String?): ActionType? {
            // Two ids are mapped straight to the HIGH level before the generic lookup; any other
            // id, null included, is compared with each ActionType id and yields null when nothing
            // matches.
            return when (id) {
                "seat_vent_on" -> ActionType.SEAT_VENT_HIGH
                "seat_heat_on" -> ActionType.SEAT_HEAT_HIGH
                else -> ActionType.entries.firstOrNull { it.id == id }
            }
        }

        /**
         * Builds a path holding one straight segment from the start point to the end point.
         */
        @JvmStatic
        fun linePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        /** 排除语音助手与音量滚轮按下后的按键列表。 */
        @JvmStatic
        fun bindableKeys(): ArrayList<SteeringWheelKey> {
            // Same filter as selectableKeys, returning a separate new list on each call.
            return SteeringWheelKey.entries.filterTo(ArrayList()) {
                it != SteeringWheelKey.VOICE_ASSIST && it != SteeringWheelKey.VOLUME_WHEEL_PRESS
            }
        }
    }

    private fun noOp() {}

    private fun noOpResult(code: Int, data: Serializable?) {}

    override fun secureDecodersExplicit(): Boolean {
        return false
    }

    override fun requiresSecureDecoder(bytes: ByteArray, text: String): Boolean {
        throw IllegalStateException()
    }

    @Throws(MediaDrmException::class)
    override fun openSession(): ByteArray {
        // Failing with the checked DRM exception lets callers report the session failure through
        // their normal DRM error path.
        throw MediaDrmException("Attempting to open a session using a dummy ExoMediaDrm.")
    }

    /**
     * Ignores the holder and flags and fills no data: every call sets flag 4 on the buffer and
     * reports -4, so each read yields the same result.
     */
    override fun readData(holder: FormatHolder, buffer: DecoderInputBuffer, flags: Int): Int {
        buffer.setFlags(4)
        return -4
    }

    override fun provideKeyResponse(first: ByteArray, second: ByteArray): ByteArray? {
        throw IllegalStateException()
    }

    @Throws(IOException::class)
    override fun createAdapter(request: MediaCodecAdapter.Configuration): MediaCodecAdapter {
        // Declared outside the try so both catch blocks can release a codec that was created but
        // failed to configure or start; if creation itself throws, codec is still null and nothing
        // is released.
        var codec: MediaCodec? = null
        try {
            codec = createCodec(request)
            Trace.beginSection("configureCodec")
            codec.configure(request.mediaFormat, request.surface, request.crypto, 0)
            Trace.endSection()
            Trace.beginSection("startCodec")
            codec.start()
            Trace.endSection()
            // The returned adapter takes over the started codec.
            return SynchronousMediaCodecAdapter(codec)
        } catch (e: IOException) {
            codec?.release()
            throw e
        } catch (e: RuntimeException) {
            codec?.release()
            throw e
        }
    }

    /**
     * Multi-track definitions get an adaptive selection, single-track ones a fixed one, and null
     * or empty ones a null slot; checkpoints are built by raising each definition's bitrate one
     * sorted step at a time, in order of normalised switch points.
     */
    fun createSelections(definitions: Array<ExoTrackSelection.Definition?>): Array<ExoTrackSelection?> {
        val builders = ArrayList<ImmutableList.Builder<AdaptiveTrackSelection.AdaptationCheckpoint>?>()
        for (i in definitions.indices) {
            val definition = definitions[i]
            // Only definitions with more than one track get a checkpoint builder, each seeded with
            // a (0, 0) checkpoint; the others keep a null slot so indices stay aligned with
            // definitions.
            if (definition != null && definition.tracks.size > 1) {
                val builder = ImmutableList.builder<AdaptiveTrackSelection.AdaptationCheckpoint>()
                builder.add(AdaptiveTrackSelection.AdaptationCheckpoint(0L, 0L))
                builders.add(builder)
            } else {
                builders.add(null)
            }
        }
        val length = definitions.size
        // 每个选择的码率，升序
        val bitrates = Array(length) { i ->
            val definition = definitions[i]
            if (definition == null) {
                LongArray(0)
            } else {
                val tracks = definition.tracks
                val trackBitrates = LongArray(tracks.size)
                for (j in tracks.indices) {
                    var bitrate = definition.group.getFormat(tracks[j]).bitrate.toLong()
                    // An unknown bitrate of -1 becomes 0, so it sorts first.
                    if (bitrate == -1L) {
                        bitrate = 0L
                    }
                    trackBitrates[j] = bitrate
                }
                Arrays.sort(trackBitrates)
                trackBitrates
            }
        }
        // nextIndices[i] is the position in definition i's sorted bitrates that it has reached so
        // far.
        val nextIndices = IntArray(length)
        val currentBitrates = LongArray(length)
        for (i in 0 until length) {
            val trackBitrates = bitrates[i]
            // Every definition starts at its lowest bitrate; a null definition contributes 0.
            currentBitrates[i] = if (trackBitrates.isEmpty()) 0L else trackBitrates[0]
        }
        AdaptiveTrackSelection.addCheckpoint(builders, currentBitrates)
        // Tree keys iterate in ascending order, and equal keys keep insertion order, so a tie goes
        // to the lower definition index.
        val switchPoints = MultimapBuilder.treeKeys().arrayListValues().build<Double, Int>()
        for (i in 0 until length) {
            val trackBitrates = bitrates[i]
            if (trackBitrates.size > 1) {
                var last = trackBitrates.size
                val logBitrates = DoubleArray(last)
                for (j in trackBitrates.indices) {
                    val bitrate = trackBitrates[j]
                    logBitrates[j] = if (bitrate != -1L) Math.log(bitrate.toDouble()) else 0.0
                }
                last--
                val totalRange = logBitrates[last] - logBitrates[0]
                var j = 0
                while (j < last) {
                    val low = logBitrates[j]
                    j++
                    val mid = (low + logBitrates[j]) * 0.5
                    // When all bitrates are equal the range is 0, and every switch point is put at
                    // 1.0.
                    switchPoints.put(if (totalRange == 0.0) 1.0 else (mid - logBitrates[0]) / totalRange, i)
                }
            }
        }
        val order = ImmutableList.copyOf(switchPoints.values())
        for (i in 0 until order.size) {
            val index = order[i] as Int
            // Each definition added size - 1 points, so the increments stop at its last index and
            // never run past the array.
            val next = ++nextIndices[index]
            currentBitrates[index] = bitrates[index][next]
            AdaptiveTrackSelection.addCheckpoint(builders, currentBitrates)
        }
        for (i in definitions.indices) {
            if (builders[i] != null) {
                // Doubling the bitrates of adaptive definitions only, just before the final
                // checkpoint, places that checkpoint above the highest real bitrate.
                currentBitrates[i] *= 2L
            }
        }
        AdaptiveTrackSelection.addCheckpoint(builders, currentBitrates)
        val allCheckpoints = ImmutableList.builder<ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint>>()
        for (i in builders.indices) {
            val checkpoints = builders[i]
            // Definitions without a builder get an empty list, keeping indices aligned.
            allCheckpoints.add(if (checkpoints == null) ImmutableList.of() else checkpoints.build())
        }
        val built = allCheckpoints.build()
        val selections = arrayOfNulls<ExoTrackSelection>(definitions.size)
        for (i in definitions.indices) {
            val definition = definitions[i]
            if (definition != null) {
                val tracks = definition.tracks
                if (tracks.size != 0) {
                    val group: TrackGroup = definition.group
                    val selection: BaseTrackSelection
                    // One track needs no adaptation, so it gets a fixed selection on that track.
                    if (tracks.size == 1) {
                        selection = FixedTrackSelection(group, tracks[0])
                    } else {
                        val checkpoints = built[i]
                        selection = AdaptiveTrackSelection(group, tracks)
                        if (25000L < 10000L) {
                            MediaLog.w(
                                "AdaptiveTrackSelection",
                                "Adjusting minDurationToRetainAfterDiscardMs to be at least minDurationForQualityIncreaseMs"
                            )
                        }
                        ImmutableList.copyOf(checkpoints)
                    }
                    selections[i] = selection
                }
            }
        }
        return selections
    }

    fun countForType(type: Int): Int {
        // Type 7 gives 6; every other type gives 3.
        return if (type == 7) 6 else 3
    }

    /**
     * Stores the elevation as the drawable's padding together with the card's two padding flags,
     * and rebuilds bounds and redraws only when one of the three has changed.
     */
    fun updateElevation(holder: CardViewDelegate, elevation: Float) {
        val drawable = holder.cardBackground as RoundRectDrawable
        val card = holder.cardView as CardView
        val useCompatPadding = card.useCompatPadding
        val preventCornerOverlap = card.preventCornerOverlap
        if (elevation != drawable.mPadding || drawable.mInsetForPadding != useCompatPadding || drawable.mInsetForRadius != preventCornerOverlap) {
            drawable.mPadding = elevation
            drawable.mInsetForPadding = useCompatPadding
            drawable.mInsetForRadius = preventCornerOverlap
            drawable.updateBounds(null)
            drawable.invalidateSelf()
        }
        // Without compat padding the shadow padding is cleared; with it, horizontal and vertical
        // padding are rounded up to whole pixels and applied to both sides.
        if (!card.useCompatPadding) {
            holder.setShadowPadding(0, 0, 0, 0)
        } else {
            val padded = holder.cardBackground as RoundRectDrawable
            val maxElevation = padded.padding
            val radius = padded.radius
            val horizontal = Math.ceil(RoundRectDrawableWithShadow.calculateHorizontalPadding(maxElevation, radius, card.preventCornerOverlap).toDouble()).toInt()
            val vertical = Math.ceil(RoundRectDrawableWithShadow.calculateVerticalPadding(maxElevation, radius, card.preventCornerOverlap).toDouble()).toInt()
            holder.setShadowPadding(horizontal, vertical, horizontal, vertical)
        }
    }

    override fun acquire() {}

    override fun onCloseMenu(menu: MenuBuilder, closing: Boolean) {}

    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        return false
    }

    override fun isFeatureSupported(feature: String?, name: String?, capabilities: MediaCodecInfo.CodecCapabilities?): Boolean {
        return false
    }

    override fun getCodecCount(): Int {
        // Pass-through to the platform codec list, like getCodecInfoAt.
        return MediaCodecList.getCodecCount()
    }

    override fun create(
        context: Context?,
        colorInfo: ColorInfo?,
        viewProvider: DebugViewProvider?,
        listener: VideoGraph.Listener?,
        executor: m0.d0_2?,
        effects: List<*>?,
        initialOffset: Long,
    ): VideoGraph {
        // Forwards every argument unchanged to t0_2.
        return t0_2(context, colorInfo, viewProvider, listener, executor, effects, initialOffset)
    }

    override fun getProvisionRequest(): ExoMediaDrm.ProvisionRequest {
        throw IllegalStateException()
    }

    override fun provideProvisionResponse(bytes: ByteArray) {
        throw IllegalStateException()
    }

    override fun isReady(): Boolean {
        return true
    }

    override fun getKeyRequest(bytes: ByteArray, list: List<DrmInitData.SchemeData>?, type: Int, parameters: HashMap<String, String>?): ExoMediaDrm.KeyRequest {
        throw IllegalStateException()
    }

    override fun getCodecInfoAt(index: Int): MediaCodecInfo {
        return MediaCodecList.getCodecInfoAt(index)
    }

    override fun onResultReceived(code: Int, data: Any?) {
        // kind 9 drops every result; any other kind logs it under the ProfileInstaller tag.
        when (kind) {
            9 -> {}
            else -> {
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6, 7 and 8 log as errors with data cast to Throwable; the rest, including
                // unknown codes with an empty message, log at debug level.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    override fun restoreKeys(first: ByteArray, second: ByteArray) {
        throw IllegalStateException()
    }

    override fun onDiagnosticReceived(code: Int, data: Any?) {
        when (kind) {
            9 -> {}
            else -> {
                // Unlike results, every diagnostic logs at debug level; unknown codes log an empty
                // message.
                val message = when (code) {
                    ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS -> "DIAGNOSTIC_CURRENT_PROFILE_EXISTS"
                    ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST"
                    ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS -> "DIAGNOSTIC_REF_PROFILE_EXISTS"
                    ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST"
                    ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED -> "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
                    else -> ""
                }
                Log.d("ProfileInstaller", message)
            }
        }
    }

    override fun queryKeyStatus(bytes: ByteArray): Map<String, String> {
        throw IllegalStateException()
    }

    override fun getCryptoType(): Int {
        return 1
    }

    override fun maybeThrowError() {}

    override fun setOnEventListener(listener: ExoMediaDrm.OnEventListener?) {}

    override fun closeSession(bytes: ByteArray) {}

    override fun release() {}

    override fun isFeatureRequired(feature: String?, mimeType: String?, capabilities: MediaCodecInfo.CodecCapabilities?): Boolean {
        // True only for the secure-playback feature on video/avc; the capabilities argument is
        // ignored.
        return "secure-playback" == feature && "video/avc" == mimeType
    }

    override fun w() {}

    override fun skipData(position: Long): Int {
        return 0
    }

    override fun createCryptoConfig(bytes: ByteArray): CryptoConfig {
        throw IllegalStateException()
    }

    override fun z(output: y0.x_2?) {}
}
