package app.steeringwheel

import A0.n_2
import P2.N_2
import P2.Q_2
import P2.m0_2
import P2.p0_2
import P2.q_2
import P2.s0_2
import android.content.Context
import android.graphics.Path
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaDrmException
import android.os.Trace
import android.util.Log
import app.solvivia.ActionType
import app.weather.WeatherCondition
import f0.d0_2
import f0.k_2
import f0.n0_2
import java.io.IOException
import java.io.Serializable
import java.util.Arrays
import popup.m_2
import app.dispatch.t0_2
import app.dispatch.v0_2
import app.dispatch.w0_2
import q0.t_2
import q0.u_2
import q0.v_2
import s0.j_2
import u0.V_2
import w0.o_2
import y0.w_2

/**
 * 多个接口的合并实现，[kind] 决定 [l] 与 [o] 的行为（9 时不输出日志）。
 */
class MediaHelper(@JvmField val kind: Int) :
    v0_2, k.x_2, l1.c, v_2, s0.x_2, s0.i_2, V_2, w_2 {

    constructor(context: Context) : this(14) {
        context.applicationContext
    }

    constructor(first: v2.c, second: v2.c) : this(23) {
        if (!(0.0f <= 0.0f)) {
            throw IllegalArgumentException()
        }
    }

    companion object {

        /** 排除语音助手与音量滚轮按下后的按键列表。 */
        @JvmStatic
        fun selectableKeys(): ArrayList<SteeringWheelKey> {
            return SteeringWheelKey.entries.filterTo(ArrayList()) {
                it != SteeringWheelKey.VOICE_ASSIST && it != SteeringWheelKey.VOLUME_WHEEL_PRESS
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createCodec(request: s0.h): MediaCodec {
            val name = request.a.a
            Trace.beginSection("createCodec:$name")
            val mediaCodec = MediaCodec.createByCodecName(name)
            Trace.endSection()
            return mediaCodec
        }

        @JvmStatic
        fun mapWeatherToCondition(weatherText: String, weatherCode: Int?, currentHour: Int): WeatherCondition =
            WeatherCondition.mapWeatherToCondition(weatherText, weatherCode, currentHour)

        @JvmStatic
        fun actionForId(id: String?): SteeringWheelAction {
            if (id != null && !id.isBlank()) {
                // A null, blank or unmatched id gives NONE, so this never returns null.
                return SteeringWheelAction.entries.firstOrNull { it.id == id } ?: SteeringWheelAction.NONE
            }
            return SteeringWheelAction.NONE
        }

        @JvmStatic
        fun actionTypeForId(id: String?): ActionType? {
            // Two ids are redirected to their HIGH variants. Any other id is matched against entry
            // ids, and the result is null when nothing matches.
            return when (id) {
                "seat_vent_on" -> ActionType.SEAT_VENT_HIGH
                "seat_heat_on" -> ActionType.SEAT_HEAT_HIGH
                else -> ActionType.entries.firstOrNull { it.id == id }
            }
        }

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
            return SteeringWheelKey.entries.filterTo(ArrayList()) {
                it != SteeringWheelKey.VOICE_ASSIST && it != SteeringWheelKey.VOLUME_WHEEL_PRESS
            }
        }
    }

    private fun noOp() {}

    private fun noOpResult(code: Int, data: Serializable?) {}

    override fun A(): Boolean {
        return false
    }

    override fun B(text: String?, bytes: ByteArray?): Boolean {
        throw IllegalStateException()
    }

    @Throws(MediaDrmException::class)
    override fun C(): ByteArray {
        throw MediaDrmException("Attempting to open a session using a dummy ExoMediaDrm.")
    }

    override fun D(holder: n_2?, buffer: l0.f_2, flags: Int): Int {
        buffer.m = 4
        return -4
    }

    override fun E(first: ByteArray?, second: ByteArray?): ByteArray {
        throw IllegalStateException()
    }

    @Throws(IOException::class)
    override fun F(request: s0.h): j_2 {
        var codec: MediaCodec? = null
        // If configure or start throws, the codec that was already created is released before the
        // exception is rethrown. The codec is still null only if creation itself failed.
        try {
            codec = createCodec(request)
            Trace.beginSection("configureCodec")
            codec.configure(request.b, request.d, request.e, 0)
            Trace.endSection()
            Trace.beginSection("startCodec")
            codec.start()
            Trace.endSection()
            return B.v_2(codec)
        } catch (e: IOException) {
            codec?.release()
            throw e
        } catch (e: RuntimeException) {
            codec?.release()
            throw e
        }
    }

    fun createSelections(definitions: Array<o_2?>): Array<w0.p_2?> {
        val builders = ArrayList<N_2?>()
        for (i in definitions.indices) {
            val definition = definitions[i]
            // Only definitions with more than one track get a checkpoint builder. The rest stay
            // null, so the list stays index-aligned with definitions.
            if (definition != null && definition.b.size > 1) {
                val builder = Q_2.i()
                builder.d(w0.a_2(0L, 0L))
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
                val tracks = definition.b
                val trackBitrates = LongArray(tracks.size)
                for (j in tracks.indices) {
                    var bitrate = definition.a.d[tracks[j]].i.toLong()
                    // A bitrate of -1 is treated as 0 before sorting, so it sorts to the lowest
                    // position.
                    if (bitrate == -1L) {
                        bitrate = 0L
                    }
                    trackBitrates[j] = bitrate
                }
                Arrays.sort(trackBitrates)
                trackBitrates
            }
        }
        val nextIndices = IntArray(length)
        val currentBitrates = LongArray(length)
        for (i in 0 until length) {
            val trackBitrates = bitrates[i]
            // Every definition starts at its lowest bitrate. Empty definitions start at 0.
            currentBitrates[i] = if (trackBitrates.isEmpty()) 0L else trackBitrates[0]
        }
        w0.b_2.m(builders, currentBitrates)
        val ordering = p0_2.l
        val switchPoints = m0_2(ordering).b().f()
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
                    switchPoints.f(if (totalRange == 0.0) 1.0 else (mid - logBitrates[0]) / totalRange, i)
                }
            }
        }
        var values = switchPoints.m
        if (values == null) {
            values = q_2(0, switchPoints)
            switchPoints.m = values
        }
        val order = Q_2.j(values)
        // Each time an index appears, that definition steps up to its next bitrate and a
        // checkpoint is recorded. An index must appear fewer times than its track count, or
        // bitrates[index][next] runs past the end.
        for (i in 0 until order.size) {
            val index = order[i] as Int
            val next = ++nextIndices[index]
            currentBitrates[index] = bitrates[index][next]
            w0.b_2.m(builders, currentBitrates)
        }
        for (i in definitions.indices) {
            if (builders[i] != null) {
                // The final checkpoint uses twice the top bitrate for each adaptive definition.
                currentBitrates[i] *= 2L
            }
        }
        w0.b_2.m(builders, currentBitrates)
        val allCheckpoints = Q_2.i()
        for (i in builders.indices) {
            val checkpoints = builders[i]
            // Non-adaptive slots get an empty list so that built[i] lines up with definitions[i].
            allCheckpoints.d(if (checkpoints == null) Q_2.m() else checkpoints.i())
        }
        val built: s0_2 = allCheckpoints.i()
        val selections = arrayOfNulls<w0.p_2>(definitions.size)
        for (i in definitions.indices) {
            val definition = definitions[i]
            if (definition != null) {
                val tracks = definition.b
                // An empty track list leaves the selection null. A single track gets a fixed
                // selection, and several tracks get an adaptive one.
                if (tracks.size != 0) {
                    val group: d0_2 = definition.a
                    val selection: w0.b_2
                    if (tracks.size == 1) {
                        selection = w0.b_2(group, tracks[0])
                    } else {
                        val checkpoints = built[i] as Q_2
                        selection = w0.b_2(group, tracks)
                        if (25000L < 10000L) {
                            i0.b_2.P(
                                "AdaptiveTrackSelection",
                                "Adjusting minDurationToRetainAfterDiscardMs to be at least minDurationForQualityIncreaseMs"
                            )
                        }
                        Q_2.j(checkpoints)
                    }
                    selections[i] = selection
                }
            }
        }
        return selections
    }

    fun countForType(type: Int): Int {
        return if (type == 7) 6 else 3
    }

    fun updateElevation(holder: o0.j_2, elevation: Float) {
        val drawable = holder.b as p.b_2
        val card = holder.c as p.a_2
        val useCompatPadding = card.useCompatPadding
        val preventCornerOverlap = card.preventCornerOverlap
        // The drawable is rebuilt and invalidated only when elevation or one of the two card flags
        // actually changed.
        if (elevation != drawable.e || drawable.f != useCompatPadding || drawable.g != preventCornerOverlap) {
            drawable.e = elevation
            drawable.f = useCompatPadding
            drawable.g = preventCornerOverlap
            drawable.b(null)
            drawable.invalidateSelf()
        }
        if (!card.useCompatPadding) {
            holder.d(0, 0, 0, 0)
        } else {
            val padded = holder.b as p.b_2
            val maxElevation = padded.e
            val radius = padded.a
            // Insets are rounded up, so 2.3 becomes 3 and the padding is never smaller than the
            // computed inset.
            val horizontal = Math.ceil(p.c.a(maxElevation, radius, card.preventCornerOverlap).toDouble()).toInt()
            val vertical = Math.ceil(p.c.b(maxElevation, radius, card.preventCornerOverlap).toDouble()).toInt()
            holder.d(horizontal, vertical, horizontal, vertical)
        }
    }

    override fun a() {}

    override fun b(menu: m_2?, closing: Boolean) {}

    override fun c(menu: m_2?): Boolean {
        return false
    }

    override fun d(name: String?, capabilities: MediaCodecInfo.CodecCapabilities?): Boolean {
        return false
    }

    override fun e(): Int {
        return MediaCodecList.getCodecCount()
    }

    override fun f(
        context: Context?,
        colorInfo: f0.i_2?,
        viewProvider: k_2?,
        listener: n0_2?,
        executor: m0.d0_2?,
        effects: List<*>?,
        initialOffset: Long,
    ): w0_2 {
        return t0_2(context, colorInfo, viewProvider, listener, executor, effects, initialOffset)
    }

    override fun g(): u_2 {
        throw IllegalStateException()
    }

    override fun h(bytes: ByteArray?) {
        throw IllegalStateException()
    }

    override fun i(): Boolean {
        return true
    }

    override fun j(bytes: ByteArray?, list: List<*>?, type: Int, parameters: HashMap<*, *>?): t_2 {
        throw IllegalStateException()
    }

    override fun k(index: Int): MediaCodecInfo {
        return MediaCodecList.getCodecInfoAt(index)
    }

    override fun l(code: Int, data: Serializable?) {
        // A kind of 9 suppresses all logging here.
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
                // Codes 6, 7 and 8 log as errors with data cast to Throwable, so data must be a
                // Throwable or null for them. Unlisted codes log an empty message.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    override fun n(first: ByteArray?, second: ByteArray?) {
        throw IllegalStateException()
    }

    override fun o() {
        when (kind) {
            9 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun p(bytes: ByteArray?): Map<*, *> {
        throw IllegalStateException()
    }

    override fun q(): Int {
        return 1
    }

    override fun r() {}

    override fun s(listener: q0.d_2?) {}

    override fun t(bytes: ByteArray?) {}

    override fun u() {}

    override fun v(feature: String?, mimeType: String?, capabilities: MediaCodecInfo.CodecCapabilities?): Boolean {
        // This is true only for the secure-playback feature on video/avc. The capabilities
        // argument is ignored.
        return "secure-playback" == feature && "video/avc" == mimeType
    }

    override fun w() {}

    override fun x(position: Long): Int {
        return 0
    }

    override fun y(bytes: ByteArray?): l0.a_2 {
        throw IllegalStateException()
    }

    override fun z(output: y0.x_2?) {}
}
