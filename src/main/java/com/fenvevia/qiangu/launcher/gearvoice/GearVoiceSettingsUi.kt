/*
 * Shows the gear-voice settings page in two layers: a grid of seven gear tiles, and a per-gear
 * audio file list handled by a DockCardController. bindPage wires the tiles once for each bound
 * cycle. It then opens the file layer for a pending resumable slot, or falls back to the main
 * grid. The layer field records which layer is visible, so popInner can turn a back press into a
 * return to the grid. When the file controller dismisses, the host is notified and the tile
 * subtitles are re-read from CustomSounds, while release clears the bound flag so the next
 * bindPage wires the tiles again.
 */
package com.fenvevia.qiangu.launcher.gearvoice

import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import app.launcher.task.CustomSounds
import app.launcher.task.DockCardController
import app.launcher.task.GearState
import app.launcher.task.PanelViewIds
import app.launcher.ui.DynamicWallpaperController

/**
 * 挡位语音设置层：主界面 7 个挡位格子，点格子进入该挡的音频文件层，可返回。
 * 文件层交给 [DockCardController]。
 */
class GearVoiceSettingsUi(
    private val host: MainActivity,
    wallpaper: () -> Any?,
    settingsRoot: () -> View?,
    openFileReceive: (Any?) -> Unit,
    /** 挡位音频变更后通知宿主。 */
    private val onSlotChanged: () -> Unit,
) {

    enum class Layer { MAIN, FILES }

    /**
     * The file controller is given the gear-audio view IDs, and it counts the panel as showing
     * only while gear_audio_page exists under the settings root and is VISIBLE.
     */
    val files: DockCardController = DockCardController(
        host,
        { wallpaper() as DynamicWallpaperController },
        settingsRoot,
        { root -> root.findViewById<View?>(R.id.gear_audio_page)?.visibility == View.VISIBLE },
        openFileReceive,
        PanelViewIds(
            R.id.gear_audio_file_title,
            R.id.gear_audio_file_list,
            R.id.gear_audio_file_empty_tray,
            R.id.gear_audio_search_edit,
            R.id.gear_audio_search_ghost,
            R.id.gear_audio_btn_search,
            R.id.gear_audio_btn_back2,
            R.id.gear_audio_btn_clear,
        ),
        onDismiss = { _ ->
            onSlotChanged()
            settingsRoot()?.let { refreshSlotTiles(it) }
        },
    )

    private var layer = Layer.MAIN
    /**
     * Guards the one-time tile wiring in bindPage; release resets it, so a later bindPage on a new
     * root attaches listeners again.
     */
    private var bound = false

    /** 格子 ID → 挡位：P, R, N, D, 驻车开, 驻车关, AVH。 */
    private fun gearTilePairs(): List<Pair<Int, GearState>> = listOf(
        R.id.gear_tile_p to GearState.GEAR_P,
        R.id.gear_tile_r to GearState.GEAR_R,
        R.id.gear_tile_n to GearState.GEAR_N,
        R.id.gear_tile_d to GearState.GEAR_D,
        R.id.gear_tile_park_on to GearState.PARK_ON,
        R.id.gear_tile_park_off to GearState.PARK_OFF,
        R.id.gear_tile_avh to GearState.AVH,
    )

    /** 绑定页面（格子只绑一次）；有待续选的挡位时直接进入其文件层。 */
    fun bindPage(root: View) {
        // Runs on every bindPage call, unlike the tile wiring below.
        files.bindButtons(root)
        if (!bound) {
            bound = true
            for ((viewId, slot) in gearTilePairs()) {
                val tile = root.findViewById<View?>(viewId) ?: continue
                tile.findViewById<TextView?>(R.id.gear_tile_title)?.setText(slot.labelRes)
                tile.setOnClickListener {
                    showFiles(root, slot)
                }
            }
        }
        // The pending slot is read and cleared before use, so a second bindPage does not reopen
        // it; a slot outside resumableSlots is dropped and the main grid is shown instead.
        val pending = files.pendingSlot
        files.pendingSlot = null
        if (pending != null && GearState.resumableSlots.contains(pending)) {
            showFiles(root, pending)
            return
        }
        showMain(root)
    }

    /** 处理返回：在文件层时回到挡位主界面并返回 true，否则返回 false。 */
    fun popInner(root: View): Boolean {
        if (layer == Layer.FILES) {
            showMain(root)
            return true
        }
        return false
    }

    /** 授权后交给宿主继续文件浏览。 */
    fun completeBrowseAfterPermission() {
        files.host.runAfterPermission { files.tryAutoShow() }
    }

    /** 记住当前挡，返回后可续选。 */
    fun rememberFilesForReturn() {
        // Saves the slot now open so that the next bindPage, or tryAutoShow, can return to it.
        files.pendingSlot = files.activeSlot
        files.requestToken += 1
    }

    /** 条件满足时继续打开待续选挡位的文件列表。 */
    fun resumePendingBrowseIfReady() {
        files.tryAutoShow()
    }

    /** 清掉续选的挡位。 */
    fun clearResumeFiles() {
        files.pendingSlot = null
    }

    /** 释放文件层并重置本模块状态。 */
    fun release() {
        files.cancel()
        bound = false
        layer = Layer.MAIN
    }

    private fun showMain(root: View) {
        layer = Layer.MAIN
        // The file controller is reset before the grid is shown again.
        files.reset(root)
        root.findViewById<View?>(R.id.gear_audio_main_root)?.visibility = View.VISIBLE
        refreshSlotTiles(root)
        applyTitle(root, false)
    }

    private fun showFiles(root: View, slot: GearState) {
        layer = Layer.FILES
        root.findViewById<View?>(R.id.gear_audio_main_root)?.visibility = View.GONE
        files.showSlot(root, slot)
        applyTitle(root, true)
    }

    /** 刷新各格子下的当前音频描述。 */
    fun refreshSlotTiles(root: View) {
        for ((viewId, slot) in gearTilePairs()) {
            val tile = root.findViewById<View?>(viewId)
            // Tiles that are missing, or that have no subtitle view, are skipped.
            val subtitle = tile?.findViewById<TextView?>(R.id.gear_tile_subtitle) ?: continue
            subtitle.setText(CustomSounds.describeCustomSound(host, slot))
        }
    }

    /** 标题：文件层显示当前挡名称，主层显示默认标题。 */
    private fun applyTitle(root: View, fileLayer: Boolean) {
        val tv = root.findViewById<TextView?>(R.id.gear_audio_title) ?: return
        val slot = files.activeSlot
        // Reads files.activeSlot, so the file layer falls back to the default title while no slot
        // is active.
        tv.setText(if (fileLayer && slot != null) host.getString(slot.labelRes) else host.getString(R.string.gear_audio_title))
    }

    companion object {
        /** A gear tile was clicked: its slot's file layer opens on [root]. */
        @JvmStatic
        fun handleFilesClick(ui: GearVoiceSettingsUi, root: View, slot: GearState, view: View) {
            ui.showFiles(root, slot)
        }
    }
}
