/*
 * Holds four untyped slots, source, target, cache and extra, whose contents depend on the
 * constructor used, and methods cast them to the types their matching constructor stored. One
 * layout binds a card with a progress bar and two texts; others index emoji metadata, wrap
 * action-mode callbacks, keep a fragment store, sort a dependency graph, keep a stack of output
 * directories, forward a child media source's events to its composite, track sample exporters per
 * sequence, or keep per-track flag arrays. A method called on an instance built by a non-matching
 * constructor fails at a cast.
 */
package app.ui.widget

import actionview.ActionModeCallback
import androidx.appcompat.view.SupportActionModeWrapper
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.EmojiMetadata
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManagerViewModel
import androidx.fragment.app.FragmentStateManager
import androidx.fragment.app.SpecialEffectsController
import androidx.fragment.app.DefaultSpecialEffectsController
import cancel.OnCancelListener
import androidx.collection.ArrayMap
import androidx.collection.LongSparseArray
import androidx.collection.SimpleArrayMap
import com.google.android.material.card.MaterialCardView
import dispatch.SourceEventDispatcher
import drm.DrmEventDispatcher
import drm.DrmEventListener
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.media3.transformer.Composition
import media.SampleExporter
import media.SequenceState
import media.ViewFinder
import mediasource.CompositeSource
import mediasource.LoadData
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import mediasource.SourceEventListener
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.core.internal.view.SupportMenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.core.util.Pools.SimplePool
import util.StateChecks
import androidx.media3.common.util.Util
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

class SharedStateHolder : OnCancelListener, ActionModeCallback, SourceEventListener, DrmEventListener {
    /**
     * Set exactly once by every constructor; the other three slots may be replaced later, for
     * example by refreshSession or setOutputDir.
     */
    val source: Any?
    var target: Any? = null
    var cache: Any? = null
    var extra: Any? = null

    /**
     * View-binding layout built by bind: root card, progress bar, first text and second text.
     */
    constructor(view: View, view2: View, view3: Any?, view4: Any?) {
        source = view
        target = view2
        cache = view3
        extra = view4
    }

    /**
     * Emoji layout: extra keeps the typeface, source the metadata list, target a char array of
     * codepoints and cache a lookup tree filled with one entry per metadata item.
     */
    constructor(typeface: Typeface, metadataList: MetadataList) {
        extra = typeface
        source = metadataList
        cache = MetadataRepo.Node(1024)
        // FlatBuffers field at vtable offset 6; a zero offset means the vector is absent and
        // counts as length 0, otherwise the length int sits where the stored relative offset
        // points.
        val listOffset = metadataList.__offset(6)
        val listLength = if (listOffset != 0) {
            val vectorPos = listOffset + metadataList.bb_pos
            (metadataList.bb as ByteBuffer).getInt((metadataList.bb as ByteBuffer).getInt(vectorPos) + vectorPos)
        } else 0
        // Two chars per item because Character.toChars may write a surrogate pair; 3 items give 6
        // chars, item 2 writes from char 4, and a codepoint below 0x10000 fills only the first
        // char of its pair.
        val charArray = CharArray(listLength * 2)
        target = charArray
        val countOffset = metadataList.__offset(6)
        val count = if (countOffset != 0) {
            val vectorPos = countOffset + metadataList.bb_pos
            (metadataList.bb as ByteBuffer).getInt((metadataList.bb as ByteBuffer).getInt(vectorPos) + vectorPos)
        } else 0
        for (index in 0 until count) {
            val rasterizer = EmojiMetadata(this, index)
            val item = rasterizer.metadataItem
            // The codepoint is the item's field at vtable offset 4, or 0 when that field is
            // absent.
            val idOffset = item.__offset(4)
            val codepoint = if (idOffset != 0) {
                (item.bb as ByteBuffer).getInt(idOffset + item.bb_pos)
            } else 0
            Character.toChars(codepoint, charArray, index * 2)
            android.support.v4.media.session.b_2.h("invalid metadata codepoint length", rasterizer.b() > 0)
            val end = rasterizer.b() - 1
            (cache as MetadataRepo.Node).put(rasterizer, 0, end)
        }
    }

    /**
     * Action-mode layout: target is the context, source the framework callback, cache the list of
     * mode wrappers and extra the menu-to-wrapper cache.
     */
    constructor(context: Context, callback: ActionMode.Callback) {
        target = context
        source = callback
        cache = ArrayList<Any>()
        extra = SimpleArrayMap<Any, Any>()
    }

    /**
     * Value 4 gives the fragment-store layout (added list, active map keyed by mWho), 10 the
     * dependency-graph layout with edges in target, and any value other than 4, 7 or 10 an empty
     * directory stack with cache and extra left null.
     */
    constructor(flags: Int) {
        when (flags) {
            4 -> {
                source = ArrayList<Any>()
                target = HashMap<Any, Any>()
                cache = HashMap<Any, Any>()
            }
            7 -> {
                source = ArrayMap<Any, Any>()
                target = SparseArray<Any>()
                cache = LongSparseArray<Any>()
                extra = ArrayMap<Any, Any>()
            }
            10 -> {
                source = SimplePool<Any>(10)
                target = SimpleArrayMap<Any, Any>()
                cache = ArrayList<Any>()
                extra = HashSet<Any>()
            }
            else -> {
                source = ArrayDeque<File>()
                target = ArrayDeque<String>()
            }
        }
    }

    /**
     * Both dispatchers start at window index 0 with no period id; refreshSession swaps them for
     * ones matching each event.
     */
    constructor(compositeSource: CompositeSource, childId: Any?) {
        extra = compositeSource
        target = SourceEventDispatcher(compositeSource.eventDispatcher.listenerAndHandlers as CopyOnWriteArrayList<Any?>, 0, null)
        cache = DrmEventDispatcher(compositeSource.drmEventDispatcher.listenerAndHandlers, 0, null)
        source = childId
    }

    /**
     * One SequenceState per composition sequence, in the same order; target collects sample
     * exporters by track type.
     */
    constructor(composition: Composition) {
        source = ArrayList<Any>()
        for (index in 0 until composition.sequences.size) {
            val state = SequenceState()
            (source as ArrayList<Any>).add(state)
        }
        target = SparseArray<Any>()
        cache = SparseArray<Any>()
        extra = SparseArray<Any>()
    }

    /**
     * cache and extra start as all-false arrays with one slot per track group.
     */
    constructor(tracks: TrackGroupArray, trackIsAudioVideoFlags: BooleanArray) {
        source = tracks
        target = trackIsAudioVideoFlags
        val length = tracks.length
        cache = BooleanArray(length)
        extra = BooleanArray(length)
    }

    override fun onLoadStarted(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        // Load-state events go to the DRM dispatcher in cache, and only when refreshSession could
        // map the child's period.
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (cache as DrmEventDispatcher).loadStarted()
        }
    }

    override fun onBytesLoaded(windowIndex: Int, mediaPeriodId: MediaPeriodId?, sampleData: Int) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (cache as DrmEventDispatcher).bytesLoaded(sampleData)
        }
    }

    fun removeActiveFragment(fragment: FragmentStateManager) {
        val fragment2 = fragment.fragment
        // A retained fragment leaves the view model first, even if it turns out not to be in the
        // active map.
        if (fragment2.mRetainInstance) {
            (extra as FragmentManagerViewModel).removeRetainedFragment(fragment2)
        }
        // Stores null instead of removing, so even a fragment that was never active leaves a null
        // entry; when the key was absent or already null it returns without logging, and
        // getFragmentList later reports such keys as null.
        if ((target as HashMap<String, FragmentStateManager?>).put(fragment2.mWho, null) == null) {
            return
        }
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment2")
        }
    }

    /**
     * Translates a child event into the composite's terms: a non-null period id the composite
     * cannot map returns false and the caller drops the event, while a null id passes with a null
     * mapped id. Dispatchers are rebuilt only when the window index or period differs, so a run of
     * events for one period reuses them.
     */
    fun refreshSession(windowIndex: Int, mediaPeriodId: MediaPeriodId?): Boolean {
        var mediaPeriodId2: MediaPeriodId? = null
        val childId = source
        val compositeSource = extra as CompositeSource
        if (mediaPeriodId != null) {
            mediaPeriodId2 = compositeSource.mediaPeriodIdForChild(childId, mediaPeriodId)
            if (mediaPeriodId2 == null) {
                return false
            }
        }
        val sourceEventId = compositeSource.windowIndexForChild(windowIndex, childId)
        val sourceDispatcher = target as SourceEventDispatcher
        if (sourceDispatcher.windowIndex != sourceEventId || !Util.areEqual(sourceDispatcher.mediaPeriodId, mediaPeriodId2)) {
            target = SourceEventDispatcher(compositeSource.eventDispatcher.listenerAndHandlers as CopyOnWriteArrayList<Any?>, sourceEventId, mediaPeriodId2)
        }
        val drmDispatcher = cache as DrmEventDispatcher
        if (drmDispatcher.windowIndex != sourceEventId || !Util.areEqual(drmDispatcher.mediaPeriodId, mediaPeriodId2)) {
            cache = DrmEventDispatcher(compositeSource.drmEventDispatcher.listenerAndHandlers, sourceEventId, mediaPeriodId2)
        }
        return true
    }

    /**
     * Maps start and end media times through the composite; when neither changes, the same
     * LoadData is returned as is, e.g. start 0 and end 5000 both mapping to themselves. The period
     * id is not used.
     */
    fun adjustRange(mediaLoadData: LoadData, mediaPeriodId: MediaPeriodId?): LoadData {
        val compositeSource = extra as CompositeSource
        val childId = source
        val startTimeMs = mediaLoadData.mediaStartTimeMs
        val adjustedStartMs = compositeSource.mediaTimeForChild(startTimeMs, childId)
        val endTimeMs = mediaLoadData.mediaEndTimeMs
        val adjustedEndMs = compositeSource.mediaTimeForChild(endTimeMs, childId)
        return if (adjustedStartMs == startTimeMs && adjustedEndMs == endTimeMs) mediaLoadData else LoadData(mediaLoadData.dataType, mediaLoadData.trackType, adjustedStartMs, adjustedEndMs)
    }

    fun addSampleExporter(type: Int, sampleExporter: SampleExporter) {
        val sampleExporters = target as SparseArray<Any>
        // A second exporter for the same track type fails this state check before anything is
        // stored.
        StateChecks.checkState("Exactly one SampleExporter can be added for each track type.", !Util.contains(sampleExporters, type))
        sampleExporters.put(type, sampleExporter)
    }

    override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (cache as DrmEventDispatcher).loadCompleted()
        }
    }

    /**
     * Empties both stacks and drops the current directory and its label.
     */
    fun reset() {
        (source as ArrayDeque<File>).clear()
        (target as ArrayDeque<String>).clear()
        cache = null
        extra = null
    }

    fun hasMultipleSamples(chunkIndex: Int): Boolean {
        // True only when the sequence at chunkIndex has two or more registered tracks; an
        // out-of-range index throws.
        return (source as ArrayList<SequenceState>)[chunkIndex].registeredTracks.size > 1
    }

    fun addFragment(fragment: Fragment) {
        // A duplicate throws before anything changes; this contains check runs outside the lock.
        if ((source as ArrayList<Fragment>).contains(fragment)) {
            throw IllegalStateException("Fragment already added: $fragment")
        }
        synchronized(source as ArrayList<Fragment>) {
            (source as ArrayList<Fragment>).add(fragment)
        }
        fragment.mAdded = true
    }

    override fun onActionItemClicked(mode: actionview.ActionMode, item: MenuItem): Boolean {
        val wrapper = getActionModeWrapper(mode)
        // Menus are cached per MenuBuilder, but the item wrapper is created anew on every click.
        val itemWrapper = MenuItemWrapperICS(target as Context, item as SupportMenuItem)
        return (source as ActionMode.Callback).onActionItemClicked(wrapper, itemWrapper)
    }

    override fun onCreateActionMode(mode: actionview.ActionMode, menu: MenuBuilder): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menus = extra as SimpleArrayMap<Any, Menu>
        // Reuses one wrapper per menu, so create and prepare hand the callback the same wrapper
        // object.
        var menu2 = menus.getOrDefault(menu, null)
        if (menu2 == null) {
            menu2 = MenuWrapperICS(target as Context, menu)
            menus.put(menu, menu2)
        }
        return (source as ActionMode.Callback).onCreateActionMode(wrapper, menu2)
    }

    override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (cache as DrmEventDispatcher).loadError()
        }
    }

    // Depth-first topological sort over the dependency graph
    fun visit(node: Any?, list: ArrayList<Any?>, set: HashSet<Any?>) {
        // list holds finished nodes and set holds the nodes on the current path: a finished node
        // returns at once, while meeting one still on the path means a cycle, as in A to B to A.
        if (list.contains(node)) {
            return
        }
        if (set.contains(node)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        set.add(node)
        val edges = (target as SimpleArrayMap<Any?, ArrayList<Any?>>).getOrDefault(node, null)
        if (edges != null) {
            val size = edges.size
            for (index in 0 until size) {
                // Dependencies are visited and appended before the node itself, so list ends in
                // dependency order.
                visit(edges[index], list, set)
            }
        }
        set.remove(node)
        list.add(node)
    }

    fun setOutputDir(directory: File, contentType: String) {
        // Pushes the current directory and its label onto the stacks before switching; when cache
        // is null, on the first call or after reset, nothing is pushed. The label is extra, else
        // the directory's name, else its absolute path when the name is blank, as for a root
        // directory.
        val legacyType2 = cache as File?
        if (legacyType2 != null) {
            (source as ArrayDeque<File>).addLast(legacyType2)
            var legacyType = extra as String?
            if (legacyType == null) {
                legacyType = legacyType2.name.ifBlank { legacyType2.absolutePath }
            }
            (target as ArrayDeque<String>).addLast(legacyType)
        }
        cache = directory
        extra = contentType
    }

    override fun onDestroyActionMode(mode: actionview.ActionMode) {
        val wrapper = getActionModeWrapper(mode)
        (source as ActionMode.Callback).onDestroyActionMode(wrapper)
    }

    override fun onLoadCanceledOrCompleted(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: LoadData) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (target as SourceEventDispatcher).loadCanceledOrCompleted(loadEventInfo, adjustRange(mediaLoadData, mediaPeriodId))
        }
    }

    override fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: MediaPeriodId?, mediaLoadData: LoadData) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (target as SourceEventDispatcher).upstreamDiscarded(adjustRange(mediaLoadData, mediaPeriodId))
        }
    }

    override fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: LoadData) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (target as SourceEventDispatcher).downstreamFormatChanged(loadEventInfo, adjustRange(mediaLoadData, mediaPeriodId))
        }
    }

    fun findActiveFragment(packageName: String): Fragment? {
        // Keys are fragments' mWho values as stored by addActiveFragment; a missing key and a null
        // holder both give null.
        val holder = (target as HashMap<String, FragmentStateManager?>)[packageName]
        return if (holder != null) holder.fragment else null
    }

    fun findFragmentRecursive(tag: String): Fragment? {
        // Returns the first match in HashMap iteration order; a fragment whose mWho is not the tag
        // has its child fragment manager searched instead.
        for (holderAtIndex in (target as HashMap<String, FragmentStateManager?>).values) {
            if (holderAtIndex != null) {
                val fragment = holderAtIndex.fragment
                var found: Fragment? = fragment
                if (tag != fragment.mWho) {
                    found = fragment.mChildFragmentManager.mFragmentStore.findFragmentRecursive(tag)
                }
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    fun getActionModeWrapper(mode: actionview.ActionMode): SupportActionModeWrapper {
        val wrappers = cache as ArrayList<SupportActionModeWrapper?>
        var index = 0
        val size = wrappers.size
        // Finds the wrapper for this mode by identity; a mode not seen before gets a new wrapper
        // appended to cache.
        while (index < size) {
            val wrapper = wrappers[index]
            if (wrapper != null && wrapper.mWrappedObject === mode) {
                return wrapper
            }
            index++
        }
        val wrapper = SupportActionModeWrapper(target as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    fun getActiveFragments(): ArrayList<Any?> {
        val arrayList = ArrayList<Any?>()
        // Returns holders and skips null entries, unlike getFragmentList, which keeps them as
        // nulls.
        for (holderAtIndex in (target as HashMap<String, FragmentStateManager?>).values) {
            if (holderAtIndex != null) {
                arrayList.add(holderAtIndex)
            }
        }
        return arrayList
    }

    override fun onCancel() {
        // Cancelling clears the view's animation, ends its transition in the container and then
        // completes the effect; the log line runs only with verbose FragmentManager logging.
        val view = source as View
        view.clearAnimation()
        (target as ViewGroup).endViewTransition(view)
        (cache as DefaultSpecialEffectsController.SpecialEffectsInfo).completeSpecialEffect()
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Animation from operation " + (extra as SpecialEffectsController.Operation) + " has been cancelled.")
        }
    }

    fun getFragmentList(): ArrayList<Fragment?> {
        val arrayList = ArrayList<Fragment?>()
        for (holderAtIndex in (target as HashMap<String, FragmentStateManager?>).values) {
            if (holderAtIndex != null) {
                arrayList.add(holderAtIndex.fragment)
            } else {
                arrayList.add(null)
            }
        }
        return arrayList
    }

    override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaPeriodId?, error: Exception) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (cache as DrmEventDispatcher).loadFailed(error)
        }
    }

    fun getAddedFragments(): List<Any?> {
        // An empty list gives an immutable empty list without locking; otherwise a copy is taken
        // under the lock so callers can iterate without holding it.
        val list: List<Any?> = if ((source as ArrayList<Fragment>).isEmpty()) {
            Collections.emptyList()
        } else {
            synchronized(source as ArrayList<Fragment>) {
                ArrayList(source as ArrayList<Fragment>)
            }
        }
        return list
    }

    fun popState(): Boolean {
        val directories = source as ArrayDeque<File>
        // An empty stack also resets the current directory and label and returns false; otherwise
        // the last pair pushed by setOutputDir becomes current again.
        if (directories.isEmpty()) {
            reset()
            return false
        }
        cache = directories.removeLast()
        extra = (target as ArrayDeque<String>).removeLast()
        return true
    }

    override fun onPrepareActionMode(mode: actionview.ActionMode, menu: Menu): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menus = extra as SimpleArrayMap<Any, Menu>
        var menu2 = menus.getOrDefault(menu, null)
        if (menu2 == null) {
            menu2 = MenuWrapperICS(target as Context, menu as MenuBuilder)
            menus.put(menu, menu2)
        }
        return (source as ActionMode.Callback).onPrepareActionMode(wrapper, menu2)
    }

    fun allSamplesFilled(): Boolean {
        // First pass: any sequence whose expected count is still -1 makes the answer false. Second
        // pass: counts must match, e.g. expected 2 with one registered track gives false.
        var index = 0
        val sequenceStates = source as ArrayList<SequenceState>
        while (index < sequenceStates.size) {
            val state = sequenceStates[index]
            if (state.expectedTrackCount == -1) {
                return false
            }
            index++
        }
        for (index2 in 0 until sequenceStates.size) {
            val state = sequenceStates[index2]
            if (state.expectedTrackCount != state.registeredTracks.size) {
                return false
            }
        }
        return true
    }

    override fun onLoadErrorWithRetry(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: LoadData, error: IOException, wasCanceled: Boolean) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (target as SourceEventDispatcher).loadError(loadEventInfo, adjustRange(mediaLoadData, mediaPeriodId), error, wasCanceled)
        }
    }

    fun addActiveFragment(fragment: FragmentStateManager) {
        val fragment2 = fragment.fragment
        // Adds only when no holder is stored for this mWho or the stored one is null; an existing
        // holder is kept and nothing is logged.
        if (((target as HashMap<String, FragmentStateManager?>)[fragment2.mWho] == null)) {
            val map = target as HashMap<String, FragmentStateManager?>
            val key = fragment2.mWho
            map[key] = fragment
            if (Log.isLoggable("FragmentManager", 2)) {
                Log.v("FragmentManager", "Added fragment to active set $fragment2")
                return
            }
            return
        }
    }

    override fun onLoadStartedWithPayload(windowIndex: Int, mediaPeriodId: MediaPeriodId?) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (cache as DrmEventDispatcher).loadStartedWithPayload()
        }
    }

    override fun onLoadProgress(windowIndex: Int, mediaPeriodId: MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: LoadData) {
        if (refreshSession(windowIndex, mediaPeriodId)) {
            (target as SourceEventDispatcher).loadProgress(loadEventInfo, adjustRange(mediaLoadData, mediaPeriodId))
        }
    }

    companion object {
        @JvmStatic
        fun bind(view: View): SharedStateHolder {
            val root = view as MaterialCardView
            val progressId = 2131297333
            val progressBar = ViewFinder.findChildViewById(view, 2131297333) as ProgressBar?
            return if (progressBar != null) {
                val firstTextId = 2131297803
                val firstText = ViewFinder.findChildViewById(view, 2131297803) as TextView?
                return if (firstText != null) {
                    val secondTextId = 2131297804
                    val secondText = ViewFinder.findChildViewById(view, 2131297804) as TextView?
                    if (secondText != null) {
                        SharedStateHolder(root, progressBar, firstText, secondText)
                    } else {
                        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(secondTextId)))
                    }
                } else {
                    throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(firstTextId)))
                }
            } else {
                throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(progressId)))
            }
        }
    }
}
