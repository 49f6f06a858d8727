package app.overlay

import android.graphics.BitmapFactory
import android.text.SpannableStringBuilder
import android.util.Base64
import android.util.Pair
import android.view.View
import android.widget.FrameLayout
import app.insets.InsetsListener
import app.launcher.tasks.LauncherTaskRunner
import app.launcher.ui.ActionClickListener3
import app.launcher.ui.DockCardTransition
import app.launcher.ui.LayoutParamsFactory
import app.launcher.ui.OverlayStateHelper
import com.fenvevia.qiangu.launcher.R
import i0.A_2
import M.H
import java.util.Collections
import java.util.TreeMap
import java.util.TreeSet

/**
 * One class serves three roles chosen by the constructor. Each method casts the shared fields for
 * one role only: K, R and k need the timeline role, and the panel methods need the activity role.
 */
class OverlayPanel : X0.d_2 {

    // sizeChanged 区分用途：0 = 字体请求，1 = 浮层面板，2 = 字幕时间轴；其余字段随用途复用
    @JvmField val sizeChanged: Int
    @JvmField val owner: Any?
    @JvmField var pending: Any? = null
    @JvmField val dismissAction: Any?
    @JvmField var panelHost: Any? = null
    @JvmField var scrimView: Any? = null

    constructor(activity: f.i_2) {
        sizeChanged = 1
        owner = activity
        // One runner instance is kept per panel so that later removeCallbacks calls cancel exactly
        // what showPanel posted.
        dismissAction = LauncherTaskRunner(17, this)
    }

    constructor(issue: d1.c, ranges: HashMap<String, *>, textlayoutResults: HashMap<String, *>, codepointZWJs: HashMap<String, String>) {
        sizeChanged = 2
        owner = issue
        pending = textlayoutResults
        dismissAction = codepointZWJs
        panelHost = Collections.unmodifiableMap(ranges)
        // TreeSet removes duplicate times and keeps them ascending, so the offsets array is sorted
        // for the search in k.
        val sortedKeys = TreeSet<Long>()
        issue.d(sortedKeys, false)
        val offsets = LongArray(sortedKeys.size)
        var index = 0
        sortedKeys.iterator().forEach { key ->
            offsets[index++] = key
        }
        scrimView = offsets
    }

    constructor(s: String, activeUrls: String, contents: String?, certificates: List<*>) {
        sizeChanged = 0
        owner = s
        scrimView = activeUrls
        panelHost = contents
        dismissAction = certificates
        // Joined identifier; for example "a", "b", null gives "a-b-null".
        pending = s + "-" + activeUrls + "-" + contents
    }

    override fun K(index: Int): Long = ((scrimView as LongArray))[index]

    override fun R(): Int = (scrimView as LongArray).size

    fun applyPanelLayout(): Unit {
        val lp = LayoutParamsFactory.forActivity(owner as f.i_2)
        getPanelHost().layoutParams = lp
    }

    fun showPanel(height: () -> Unit): Unit {
        applyPanelLayout()
        if ((panelHost as FrameLayout?) == null) return
        val ph = getPanelHost()
        val runner = dismissAction as LauncherTaskRunner
        // Cancel any earlier post first. Repeated calls within 400 ms then leave one scheduled
        // run, and it uses the latest callback.
        ph.removeCallbacks(runner)
        pending = height
        getPanelHost().postDelayed(runner, 400L)
    }

    fun dismissIfHidden(height: () -> Boolean, units: () -> Unit): Unit {
        // When the check returns true nothing happens: the panel stays and units is not invoked.
        if (height()) return
        // Drop the delayed runner so it cannot fire after the panel has started closing.
        if ((panelHost as FrameLayout?) != null) {
            getPanelHost().removeCallbacks(dismissAction as LauncherTaskRunner)
            pending = null
        }
        // Throws if attachPanel has not run, because both views are read through the checked
        // getters.
        DockCardTransition.animateOut(getScrimView(), getPanelHost())
        OverlayStateHelper.onPanelClosed()
        units.invoke()
    }

    fun finishWithCallback(onFinish: (() -> Unit)?): Unit {
        if ((panelHost as FrameLayout?) != null) {
            getPanelHost().removeCallbacks(dismissAction as LauncherTaskRunner)
            pending = null
        }
        OverlayStateHelper.onPanelClosed()
        onFinish?.invoke()
        val act = owner as f.i_2
        act.finish()
        // Called after finish so the activity closes without a system exit animation.
        act.overridePendingTransition(0, 0)
    }

    /**
     * Throws the same exception type as reading an unset Kotlin lateinit property.
     */
    fun getPanelHost(): FrameLayout {
        val host = panelHost as FrameLayout?
        if (host == null) {
            throw UninitializedPropertyAccessException("lateinit property panelHost has not been initialized")
        }
        return host
    }

    fun getScrimView(): View {
        val scrim = scrimView as View?
        if (scrim == null) {
            throw UninitializedPropertyAccessException("lateinit property scrimView has not been initialized")
        }
        return scrim
    }

    fun attachPanel(
        setupScrim: (View, f.i_2) -> Unit,
        onScrimClick: () -> Unit,
        createPanel: (FrameLayout) -> View,
    ): View {
        val host = owner as f.i_2

        // Turns off the system enter animation; animateIn below supplies the visible transition.
        host.overridePendingTransition(0, 0)
        android.support.v4.media.session.b_2.p0(host.window, false)
        val decorView = host.window.decorView
        H.u(decorView, InsetsListener(7))

        // The layout must be set before the findViewById lookups, or they return null.
        host.setContentView(R.layout.activity_overlay)

        val scrim = host.findViewById<View>(R.id.scrim)
        // Stored before setupScrim runs because getScrimView throws while the field is null.
        scrimView = scrim
        setupScrim.invoke(getScrimView(), host)
        getScrimView().setOnClickListener(ActionClickListener3(1, onScrimClick))

        val frameLayout = host.findViewById<View>(R.id.panel_host)
        // Must be set before applyPanelLayout, which reads it through getPanelHost.
        panelHost = frameLayout as FrameLayout

        applyPanelLayout()

        // The returned view is added to the host here, so createPanel must not attach it itself;
        // addView throws for a view that already has a parent.
        val panelRoot = createPanel.invoke(getPanelHost())
        getPanelHost().addView(panelRoot)

        DockCardTransition.animateIn(getScrimView(), getPanelHost(), null, 28)

        OverlayStateHelper.onPanelOpened()

        return panelRoot
    }

    override fun k(l: Long): Int {
        val timeUs = l
        val keyFindings = scrimView as LongArray
        val n = A_2.b(keyFindings, timeUs, false)
        // An index equal to the array length means no offset qualifies, and -1 is returned
        // instead.
        return if (n >= keyFindings.size) -1 else n
    }

    override fun toString(): String {
        val sb = StringBuilder()
        when (sizeChanged) {
            0 -> {
                sb.append("FontRequest {")
                    .append("mProviderAuthority: ").append(owner)
                    .append(", mProviderPackage: ").append(scrimView)
                    .append(", mQuery: ").append(panelHost)
                    .append(", mCertificates:")
                // Each certificate set prints as [ "…" "…" ]. Flag 0 is Base64.DEFAULT, which
                // inserts line breaks into long encodings.
                for (i in (dismissAction as List<*>).indices) {
                    sb.append(" [")
                    val set = (dismissAction as List<*>)[i] as List<*>
                    for (j in set.indices) {
                        sb.append(" \"")
                        val base64 = Base64.encodeToString(set[j] as ByteArray, 0)
                        sb.append(base64)
                        sb.append("\"")
                    }
                    sb.append(" ]")
                }
                sb.append("}")
                sb.append("mCertificatesArray: 0")
                return sb.toString()
            }
        }
        // Only the font-request role has a custom form; the other roles use the default.
        return super.toString()
    }

    override fun w(l: Long): List<Any?> {
        val search = owner as d1.c
        val zwjs = ArrayList<Pair<String, String>>()
        search.g(l, search.h, zwjs)
        val i = TreeMap<String, h0.a_2>()
        search.i(l, false, search.h, i)
        val k = panelHost as Map<*, *>
        val getPaint = pending as Map<*, *>
        search.h(l, k, getPaint, search.h, i)
        val builders = ArrayList<Any?>()
        // 图片字幕：按图片 id 取 Base64 数据解码成位图
        for (zwjList in zwjs) {
            val zwjKey = dismissAction as Map<*, *>
            // An image id with no encoded data is skipped, so it adds no entry.
            val encoded = zwjKey[zwjList.second] as String? ?: continue
            val decoded = Base64.decode(encoded, 0)
            val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
            // The region id must exist in the map; a missing one fails the non-null cast.
            val measureResult = getPaint[zwjList.first] as d1.f_2
            val spanStyle = h0.b_2(
                null, null, null, bitmap, measureResult.c, 0, measureResult.e,
                measureResult.b, 0, Int.MIN_VALUE, -3.4028235E38f,
                measureResult.f, measureResult.g, false,
                -16777216, measureResult.j, 0.0f
            )
            builders.add(spanStyle)
        }
        // 文本字幕：去掉占位 span 并规整空白后再套用区域属性
        for (linkRange in i.entries) {
            val measureResult = getPaint[linkRange.key] as d1.f_2
            val paragraphBuilder = linkRange.value
            val text = paragraphBuilder.a as SpannableStringBuilder
            // Span text is removed before the whitespace passes so that the gaps it leaves get
            // collapsed too.
            for (span in text.getSpans(0, text.length, d1.a_2::class.java)) {
                text.replace(text.getSpanStart(span), text.getSpanEnd(span), "")
            }
            var pos = 0
            // Collapses each run of spaces to one; for example "a   b" becomes "a b".
            while (pos < text.length) {
                if (text[pos] == ' ') {
                    val runStart = pos + 1
                    var runEnd = runStart
                    while (runEnd < text.length && text[runEnd] == ' ') {
                        runEnd += 1
                    }
                    val firstNonSpace = runEnd - runStart
                    if (firstNonSpace > 0)
                        text.delete(pos, pos + firstNonSpace)
                }
                pos++
            }
            // After collapsing, at most one leading space can remain.
            if (text.isNotEmpty() && text[0] == ' ') {
                text.delete(0, 0 + 1)
            }
            pos = 0
            // Runs are already single spaces here, so one deletion removes the space after a
            // newline.
            while (pos < text.length - 1) {
                if (text[pos] == '\n' && text[pos + 1] == ' ') {
                    text.delete(pos + 1, pos + 2)
                }
                pos++
            }
            if (text.isNotEmpty() && text[text.length - 1] == ' ') {
                text.delete(text.length - 1, text.length)
            }
            pos = 0
            // Removes a space before a newline; for example "a \nb" becomes "a\nb".
            while (pos < text.length - 1) {
                if (text[pos] == ' ' && text[pos + 1] == '\n') {
                    text.delete(pos, pos + 1)
                }
                pos++
            }
            // Only one trailing newline is removed.
            if (text.isNotEmpty() && text[text.length - 1] == '\n') {
                text.delete(text.length - 1, text.length)
            }
            // Region attributes are applied after the text is final.
            paragraphBuilder.e = measureResult.c
            paragraphBuilder.f = measureResult.d
            paragraphBuilder.g = measureResult.e
            paragraphBuilder.h = measureResult.b
            paragraphBuilder.l = measureResult.f
            paragraphBuilder.k = measureResult.i
            paragraphBuilder.j = measureResult.h
            paragraphBuilder.p = measureResult.j
            val aList = paragraphBuilder.a()
            builders.add(aList)
        }
        return builders
    }
}
