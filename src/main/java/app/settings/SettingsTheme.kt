/*
 * Recolours an inflated settings view tree so it matches the launcher's current day or night look.
 * applyPanelTheme is the entry point. It builds a configuration context through
 * createThemedContext, colours fixed panel parts it finds by id, and then walks the whole tree
 * with several recursive passes. Each pass handles one concern: cards, text colours, item frames,
 * widget tints, image tints, icon backgrounds and segment layouts. The passes share only the id
 * sets declared on the object. Because later passes overwrite what earlier ones set, the order of
 * calls in applyPanelTheme decides which colour a view ends up with.
 */
package app.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import app.launcher.ui.DialogHelper
import app.boot.LanguageManager
import app.boot.LauncherHelper

import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.settings.SegmentSlideLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

/**
 * The id sets below are only read, never changed. An id placed in more than one set is themed by
 * whichever check comes first in themeViews or themeTextColors. For MaterialButton the order is
 * excludedButtonIds, then primary, secondary and flat. For text the order is accentTextIds, then
 * accentCardTextIds, chipTextIds and tagTextIds. themeTintColorIds order decides ties in
 * themeImageTints.
 */
object SettingsTheme {

    // ── ID classification sets for consistent button/color theming ──

    // Primary action buttons (transparent bg, accent text, icon and stroke)
    val primaryButtonIds = setOf(
        R.id.btnClear,
        R.id.btnReset,
        R.id.btnSubmit,
        R.id.btnTest,
        R.id.btnTestRoad
    )

    // Secondary action buttons (card bg, primary text, secondary icon, card border)
    val secondaryButtonIds = setOf(
        R.id.btnNavAppEdit, R.id.btnNavAppDelete, R.id.btnNavAppCancel,
        R.id.btnNavAppAdd, R.id.btnMapCenter, R.id.btnDetectNav,
        R.id.btnResetCoord, R.id.btnDetectCoord, R.id.btnWhitelistEdit,
        R.id.btnValidateNumber, R.id.btnClearMileage,
        R.id.btnUseCustomName, R.id.btnUseCurrentNumber,
        R.id.btnReload, R.id.btnDirList,
        R.id.btnBackup, R.id.btnRestore
    )

    // Flat buttons (transparent bg, accent text + icon, no stroke)
    val flatButtonIds = setOf(
        R.id.btnPickImage,
        R.id.btnImgCrop,
        R.id.btnSelectFile,
        R.id.btnPushUpdate
    )

    // Text views using aux_text
    val accentCardTextIds = setOf(
        R.id.tvAppVersion, R.id.tvLlmCurrentUrl, R.id.debugInfo
    )

    // Text views using the accent color
    val accentTextIds = setOf(
        R.id.tvSysLaunchTimes, R.id.tvSysRunDuration, R.id.tvSysLastInit,
        R.id.tvLastDetectResult, R.id.tvBootTime,
        R.id.tvCalDate, R.id.tvCalTime, R.id.tvCalDate2, R.id.tvCalTime2,
        R.id.tvCalTitle, R.id.tvCalLocation, R.id.tvCalDesc
    )

    // Text views with a chip background
    val chipTextIds = setOf(
        R.id.emullJerkLabel, R.id.emullMaxAcc, R.id.emullNetLabel,
        R.id.emullMaxGapLabel, R.id.convMountHint, R.id.tvCommProbeResult
    )

    // Text views with a tag background
    val tagTextIds = setOf(
        R.id.tvAiLatencyLabel, R.id.tvAiLatencyValue, R.id.tvAiThinkLabel,
        R.id.tvAiThinkValue, R.id.tvAiStopLabel, R.id.tvAiStopValue,
        R.id.tvAiTokenLabel, R.id.tvAiTokenValue
    )

    // Buttons excluded from the generic MaterialButton theming (keep layout colors)
    val excludedButtonIds = setOf(
        R.id.btnTestMotor, R.id.btnTestClimateAlt, R.id.btnGoTcu,
        R.id.btnTestCigarette, R.id.btnTestWindow, R.id.btnTestScreenDimmer,
        R.id.btnTestRearWinterShutter, R.id.btnGoToolkit,
        R.id.btnGoAi, R.id.btnGoSysInfo, R.id.btnGoCoords,
        R.id.btnGoFeedback
    )

    // Tint colors re-resolved for the current day/night mode
    val themeTintColorIds = intArrayOf(
        R.color.text_secondary, R.color.text_primary,
        R.color.icon_secondary, R.color.text_accent,
        R.color.text_item, R.color.accent, R.color.scrim
    )

    // ── Switch / SeekBar / ImageButton / RadioButton / Button tint sync ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun themeViews(ctx: Context, view: View) {
        // Only the first matching type branch runs. The order matters because SwitchCompat,
        // RadioButton and MaterialButton are all Buttons. If the plain Button branch came earlier,
        // it would catch them and replace their background with the accent drawable.
        if (view is SwitchCompat) {
            view.setThumbTintList(ContextCompat.getColorStateList(ctx, R.color.switch_thumb))
            view.setTrackTintList(ContextCompat.getColorStateList(ctx, R.color.switch_track))
        } else if (view is SeekBar) {
            // Progress uses one flat accent colour for every state, while the unfilled track
            // reuses the switch track state list. The padding helper is applied again on each
            // themeViews pass over the seek bar.
            val colorStateList = ColorStateList.valueOf(ctx.getColor(R.color.accent))
            view.progressTintList = colorStateList
            view.progressBackgroundTintList = ContextCompat.getColorStateList(ctx, R.color.switch_track)
            LauncherHelper.addSeekBarPadding(view)
        } else if (view is ImageButton) {
            // Only these four ImageButton ids are tinted here; other ImageButtons are left for
            // themeImageButtons and themeImageTints, which run later in applyPanelTheme.
            if (view.id == R.id.btnPromptSettings) {
                view.imageTintList = ColorStateList.valueOf(ctx.getColor(R.color.accent))
            } else if (view.id == R.id.btnAceRestart || view.id == R.id.btnResDirRefresh || view.id == R.id.btnDirBack) {
                view.imageTintList = ColorStateList.valueOf(ctx.getColor(R.color.icon_secondary))
            }
        } else if (view is RadioButton) {
            view.buttonTintList = ContextCompat.getColorStateList(ctx, R.color.radio_tint)
        } else if (view is MaterialButton) {
            // MaterialButton: background, text and icon colors by role.
            // Excluded buttons keep their layout colors.
            if (view.id in excludedButtonIds) return
            // Sets are tested in order, so an id in both primaryButtonIds and secondaryButtonIds
            // gets the primary look. The early return above only ends this call; a MaterialButton
            // has no children to visit, so nothing below it is skipped.
            if (view.id in primaryButtonIds) {
                // Transparent bg + accent text + same-colored stroke
                val textColor = ctx.getColor(R.color.accent)
                val accentStateList = ColorStateList.valueOf(textColor)
                view.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                view.setTextColor(textColor)
                view.iconTint = accentStateList
                view.strokeColor = accentStateList
                // Rounds half up and never lets the stroke drop below one pixel. For example, a
                // scaled value of 1.5 gives 1.5 + 0.5 = 2.0, so 2px; a value of 0.3 gives 0.8,
                // which truncates to 0 and is then raised to 1.
                val strokePx = (LauncherHelper.scaleDp(ctx, 1f) + 0.5f).toInt()
                view.strokeWidth = if (strokePx < 1) 1 else strokePx
            } else if (view.id in secondaryButtonIds) {
                // Card bg + primary text + card border
                view.backgroundTintList = ColorStateList.valueOf(ctx.getColor(R.color.bg_card))
                view.setTextColor(ctx.getColor(R.color.text_primary))
                view.iconTint = ColorStateList.valueOf(ctx.getColor(R.color.text_secondary))
                view.strokeColor = ColorStateList.valueOf(ctx.getColor(R.color.border_card))
                val strokePx = (LauncherHelper.scaleDp(ctx, 1f) + 0.5f).toInt()
                view.strokeWidth = if (strokePx < 1) 1 else strokePx
            } else if (view.id in flatButtonIds) {
                // Transparent bg + accent text and icon, no stroke
                val textColor = ctx.getColor(R.color.accent)
                view.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                view.setTextColor(textColor)
                view.iconTint = ColorStateList.valueOf(textColor)
                view.strokeWidth = 0
            } else if (view.id == R.id.btnImgConfirm) {
                // This button alone uses the accept-row background, which sets it apart from the
                // accent-filled default branch; text and icon share one colour and the stroke is
                // removed.
                val bgColor = ctx.getColor(R.color.action_accept_row_bg)
                val textColor = ctx.getColor(R.color.action_accept_text)
                view.backgroundTintList = ColorStateList.valueOf(bgColor)
                view.setTextColor(textColor)
                view.iconTint = ColorStateList.valueOf(textColor)
                view.strokeWidth = 0
            } else {
                // Default: accent bg + accept text color + same-colored icon, no stroke
                val bgColor = ctx.getColor(R.color.accent)
                val textColor = ctx.getColor(R.color.action_accept_text)
                view.backgroundTintList = ColorStateList.valueOf(bgColor)
                view.setTextColor(textColor)
                view.iconTint = ColorStateList.valueOf(textColor)
                view.strokeWidth = 0
            }
        } else if (view is Button) {
            // Plain buttons get the primary button background
            val themed = ctx.getDrawable(R.drawable.button_primary_accent)
            // If the drawable cannot be loaded, the button keeps whatever background the layout
            // gave it instead of ending up blank.
            if (themed != null) {
                view.background = themed
            }
        }
        // Recursion runs after the view's own branch, so every descendant is visited, including
        // children of views that matched a branch above.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                themeViews(ctx, view.getChildAt(i))
            }
        }
    }

    // ── FrameLayout card background + icon/label sync ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun themeFrameLayouts(ctx: Context, root: View) {
        // A FrameLayout counts as a settings item only when tvLabel or ivIcon is its direct child.
        // findViewById also searches deeper descendants, so the parent check stops an outer
        // container from taking a nested item's label as its own.
        if (root is FrameLayout) {
            val label = root.findViewById<TextView>(R.id.tvLabel)
            val icon = root.findViewById<ImageView>(R.id.ivIcon)
            val isItemLayout = (label != null && label.parent === root)
                    || (icon != null && icon.parent === root)

            if (isItemLayout) {
                // Each item gets its own mutated card drawable, so state changes on one item's
                // background do not show up on the others loaded from the same resource.
                val bgDrawable = ctx.getDrawable(R.drawable.bg_card)?.mutate()

                root.background = bgDrawable

                val textColor = ctx.getColor(R.color.text_item)
                if (label != null && label.parent === root) {
                    label.setTextColor(textColor)
                }
                // Hidden icons and icons without an existing tint list are left alone. Clearing
                // the colour filter first lets the new tint show instead of being covered by a
                // filter set earlier.
                if (icon != null && icon.parent === root && icon.visibility == View.VISIBLE) {
                    // Only tint icons that already use a tint
                    if (icon.imageTintList != null) {
                        icon.clearColorFilter()
                        icon.imageTintList = ColorStateList.valueOf(textColor)
                    }
                }
            }
        }

        // The walk continues into item layouts as well, so a FrameLayout item nested inside
        // another one is themed in its own right.
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                themeFrameLayouts(ctx, root.getChildAt(i))
            }
        }
    }

    // ── Icon backgrounds ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun themeIconBackgrounds(ctx: Context, root: View) {
        // Missing ids are skipped, so the same call works on panels that contain only some of
        // these favourite icons.
        val iconBgIds = listOf(
            R.id.ivFavIcon1, R.id.ivFavIcon2, R.id.ivFavIcon3,
            R.id.ivFavIconCustom, R.id.ivFav2Icon1, R.id.ivFav2Icon2
        )
        for (id in iconBgIds) {
            val iv = root.findViewById<View>(id) ?: continue
            // A fresh mutated drawable is loaded for each icon, so the icons never share one
            // background instance.
            iv.background = ctx.getDrawable(R.drawable.photo_item_icon_background)?.mutate()
        }
        // The image-button pass runs from the same root as part of this call, so applyPanelTheme
        // gets it without calling it separately.
        themeImageButtons(ctx, root)
    }

    // ── MaterialCardView stroke + surface bg sync ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun themeCards(ctx: Context, root: View) {
        // Every MaterialCardView in the tree, nested ones included, gets the card background and
        // border colours. Stroke width is left as laid out.
        if (root is MaterialCardView) {
            root.setCardBackgroundColor(ctx.getColor(R.color.bg_card))
            root.strokeColor = ctx.getColor(R.color.border_card)
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                themeCards(ctx, root.getChildAt(i))
            }
        }
    }

    // ── Full panel theme: card bg, dividers, colors ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun applyPanelTheme(context: Context, panel: View) {
        // Everything below sits in one catch of Throwable. A failure part-way is logged and
        // returns quietly, leaving the panel themed only up to the step that failed.
        try {
            // Keep the panel left-to-right
            panel.layoutDirection = View.LAYOUT_DIRECTION_LTR

            LauncherHelper.isNightMode(context)

            // Colors and drawables are resolved through the themed context
            val themedCtx = createThemedContext(context)

            // Scaling receives the caller's original context, while every colour and drawable
            // below is resolved through themedCtx.
            DialogHelper.scalePanel(context, panel)

            // Top bar background
            val headerBar = panel.findViewById<View>(R.id.headerBar)
            if (headerBar != null) headerBar.setBackgroundColor(themedCtx.getColor(R.color.bg_card_elevated))
            // Header divider: no background in portrait, themed line otherwise
            val headerLine = panel.findViewById<View>(R.id.headerBarDivider)
            if (headerLine != null) {
                // Orientation is asked of the original context each time the theme is applied, so
                // rotating and reapplying switches the divider between empty and drawn.
                if (LanguageManager.isPortraitScreen(context)) {
                    headerLine.background = null
                } else {
                    val lineRes = R.drawable.dialog_header_line_bg
                    headerLine.background = themedCtx.getDrawable(lineRes)?.mutate()
                }
            }

            // Remove footer background
            val panelDivider = panel.findViewById<View>(R.id.panelDivider)
            // Uses a safe call, so panels without this divider are not affected.
            panelDivider?.background = null

            // Right scroll area background
            val scrollBgColor = themedCtx.getColor(R.color.bg_panel)
            val rightScroll = panel.findViewById<LinearLayout>(R.id.panelRightScroll)
            rightScroll?.setBackgroundColor(scrollBgColor)

            // Subpanel backgrounds
            val rightPanels = panel.findViewById<ViewGroup>(R.id.rightPanels)
            // Only direct children of rightPanels get the scroll colour; deeper views keep theirs
            // until the later passes run.
            if (rightPanels != null) {
                for (i in 0 until rightPanels.childCount) {
                    rightPanels.getChildAt(i).setBackgroundColor(scrollBgColor)
                }
            }

            // Close button icon tint
            val cover = panel.findViewById<ImageButton>(R.id.btnPanelKiller)

            cover?.imageTintList = ColorStateList.valueOf(themedCtx.getColor(R.color.icon_secondary))

            val aceStatus = panel.findViewById<ImageView>(R.id.ivAceStatus)
            aceStatus?.imageTintList = ColorStateList.valueOf(themedCtx.getColor(R.color.text_primary))

            // ── Themed backgrounds ──

            val checkBtn = panel.findViewById<ImageView>(R.id.btnCheckUpdate)
            checkBtn?.background = themedCtx.getDrawable(R.drawable.bg_item_hover)

            val calTime = panel.findViewById<View>(R.id.tvCalTime)
            calTime?.background = themedCtx.getDrawable(R.drawable.bg_item_selected)?.mutate()

            // Background of the row holding the save title
            val titleRow = panel.findViewById<View>(R.id.tvColdStartSaveTitle)?.parent as? View
            // The background goes on the title's parent, not the title. The safe cast yields null
            // when the title is missing or its parent is not a View, and nothing is set.
            titleRow?.background = themedCtx.getDrawable(R.drawable.bg_section_header)?.mutate()

            val banner = panel.findViewById<View>(R.id.layoutBanner)
            banner?.background = themedCtx.getDrawable(R.drawable.bg_banner)?.mutate()

            // ── Sub-view background and color theme ──
            themeCards(themedCtx, panel)
            // Text colours are set before themeFrameLayouts, which then gives direct-child item
            // labels text_item, so the later pass wins for those labels.
            themeTextColors(themedCtx, panel)
            themeFrameLayouts(themedCtx, panel)
            val dividerLine = panel.findViewById<View>(R.id.dividerLine)
            dividerLine?.setBackgroundColor(themedCtx.getColor(R.color.border_card))
            // Runs after the text pass. themeTextColors skips Buttons, so the button text colours
            // come from here.
            themeViews(themedCtx, panel)
            // Runs after themeFrameLayouts, so item icons already tinted text_item are matched
            // again and resolved to text_item for the current mode.
            themeImageTints(themedCtx, panel)
            // Runs last among the tint passes, so icon-button backgrounds and tints set by
            // themeImageButtons replace anything earlier passes gave those buttons.
            themeIconBackgrounds(themedCtx, panel)
            themeSegmentLayouts(themedCtx, panel)
        } catch (e: Throwable) {
            // The error is logged and not rethrown, so callers cannot tell that theming failed.
            Log.e("DashLauncher", "SettingsTheme.applyPanel failed", e)
        }
    }

    /** Clear scrim background (transparent). */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun clearScrim(context: Context, scrim: View) {
        // Sets a transparent colour whatever the mode; the context argument is not read.
        scrim.setBackgroundColor(Color.TRANSPARENT)
    }

    // ── ImageButton themed icon backgrounds + tint sync ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun themeImageButtons(ctx: Context, root: View) {
        // Strip tab background
        val stripId = root.id
        // Matching is by the root's own id and not by its type, so a tab with one of these ids
        // gets the strip background whatever kind of view it is.
        val isStripSubTab = stripId == R.id.btnTabFavorites || stripId == R.id.btnTabRecents
                || stripId == R.id.btnTabSatNav || stripId == R.id.btnTabTest || stripId == R.id.btnTabAi
                || stripId == R.id.btnTabPassenger || stripId == R.id.btnTabSeat || stripId == R.id.btnTabHvac
                || stripId == R.id.btnTabScreen || stripId == R.id.btnTabDiag
        if (isStripSubTab) {
            root.background = ctx.getDrawable(R.drawable.bg_top_strip_tab)?.mutate()
        }

        // Icon buttons: flat background + tint
        if (root is ImageButton) {
            // Icon buttons get a flat mutated background. Other ImageButtons keep theirs here and
            // may be handled by themeImageTints, which skips icon buttons.
            if (isIconButton(root)) {
                root.background = ctx.getDrawable(R.drawable.button_icon_flat)?.mutate()
                // Every id in this check is also in isIconButton, so all of them reach this line.
                // For example, callFabMute is tinted scrim, while btnMapPin is tinted
                // text_primary.
                val iconTint = if (root.id == R.id.favFab || root.id == R.id.heroFabClose
                    || root.id == R.id.callFabMute || root.id == R.id.callFabSpeaker
                    || root.id == R.id.callFabKeypad || root.id == R.id.callFabHold
                    || root.id == R.id.callFabMakeCall || root.id == R.id.callFabEndCall
                ) R.color.scrim else R.color.text_primary
                root.imageTintList = ColorStateList.valueOf(ctx.getColor(iconTint))
            }
        }

        if (root is ViewGroup) {
            // The recursion is unconditional, so tab-strip and icon-button checks reach every
            // depth of the tree.
            for (i in 0 until root.childCount) themeImageButtons(ctx, root.getChildAt(i))
        }
    }

    // ── TextView color sync ──

    fun themeTextColors(ctx: Context, root: View) {
        // Radio buttons: text_primary
        if (root is RadioButton) {
            // RadioButton is checked first because it is also a TextView and a Button; the Button
            // skip below would otherwise leave its label uncoloured.
            root.setTextColor(ctx.getColor(R.color.text_primary))
        } else if (root is TextView) {
            // Buttons are themed in themeViews
            if (root is Button) { /* skip */ }
            // Slide-layout children keep the colors set by SegmentSlideLayout
            else if (root.parent is SegmentSlideLayout) { /* skip */ }
            // These keep their own text colors
            else if (root.id in setOf(
                    R.id.emullColGap, R.id.emullNoteLabel, R.id.emullVelLabel,
                    R.id.emullSegLabel, R.id.emullTotalLabel,
                    R.id.emullFreqLabel, R.id.emullCurrentSeg,
                    R.id.emullTorDirLabel, R.id.emullSigSlope, R.id.emullSigLabel)
            ) { /* skip */ }
            else if (root.id == R.id.tvColdStartSaveTitle) {
                // The else-if chain stops at the first match. An id listed twice is handled by the
                // earlier branch, and the skip branches above end processing for their views.
                root.setTextColor(ctx.getColor(R.color.text_primary))
            }
            else if (root.id == R.id.tvTcuRow || root.id == R.id.tvTcuHeader) {
                root.setTextColor(ctx.getColor(R.color.text_secondary))
            }
            else if (root.id in accentTextIds) {
                // Comes before accentCardTextIds, so an id in both sets would get the accent
                // colour rather than aux_text.
                root.setTextColor(ctx.getColor(R.color.accent))
            }
            else if (root.id in accentCardTextIds) {
                root.setTextColor(ctx.getColor(R.color.aux_text))
            }
            else if (root.id == R.id.tvStatementPkgLabel || root.id == R.id.tvStatementPkgValue
                || root.id == R.id.tvStatementPermHint || root.id == R.id.tvStatementPermLabel
            ) {
                root.setTextColor(ctx.getColor(R.color.text_secondary))
            }
            else if (root.id == R.id.tvColdStartStatus) {
                // keeps its own text color
            }
            else if (root.id == R.id.tvLabel) {
                root.setTextColor(ctx.getColor(R.color.text_item))
            }
            else if (root.id == R.id.tvColdStartRow || root.id == R.id.tvColdStartHeader) {
                root.setTextColor(ctx.getColor(R.color.text_secondary))
            }
            else if (root.id == R.id.btnSense || root.id == R.id.btnUserInput || root.id == R.id.btnAnswer) {
                root.setTextColor(ctx.getColor(R.color.text_primary))
            }
            else if (root.id == R.id.btnTcuTestData) {
                root.setTextColor(ctx.getColor(R.color.action_test_text))
                // This is one of the few text branches that also replaces the background, each
                // time with a freshly mutated test drawable.
                root.background = ctx.getDrawable(R.drawable.bg_test)?.mutate()
            }
            // White text
            else if (root.id == R.id.tvDeleteBadge) {
                root.setTextColor(Color.WHITE)
            }
            else if (root.id == R.id.tvAiChipSense || root.id == R.id.tvAiChipOutput || root.id == R.id.tvAiChipScene
                || root.id == R.id.tvAiPromptLabel || root.id == R.id.tvAiPromptValue
                || root.id == R.id.tvAiSentLabel || root.id == R.id.tvAiSentValue
            ) {
                root.setTextColor(ctx.getColor(R.color.text_primary))
            }
            // These keep their own text colors
            else if (root.id in setOf(
                    R.id.btnFavHome, R.id.btnFavWork,
                    R.id.tvMileageDurH, R.id.tvMileageDurM, R.id.tvMileageDurS,
                    R.id.tvMileageStart, R.id.tvMileageEnd, R.id.btnFavCompany)
            ) { /* skip */ }
            else if (root.id in chipTextIds) {
                // Chip views get their own mutated chip background and a state-aware text colour
                // list, so their text can change with view state.
                root.background = ctx.getDrawable(R.drawable.bg_chip)?.mutate()
                val chipColors = ContextCompat.getColorStateList(ctx, R.color.chip_text)
                // If the chip colour list cannot be resolved, a single text_primary colour is used
                // and the state-dependent colours are lost.
                if (chipColors != null) {
                    root.setTextColor(chipColors)
                } else {
                    root.setTextColor(ctx.getColor(R.color.text_primary))
                }
            }
            else if (root.id in tagTextIds) {
                root.background = ctx.getDrawable(R.drawable.bg_tag)?.mutate()
                root.setTextColor(ctx.getColor(R.color.text_primary))
            }
            // Default text: primary for larger, secondary for smaller
            else {
                // Chooses a colour by text size against the value scaleFontSize returns for 13.5.
                // A size equal to that threshold counts as small and gets text_secondary; only
                // sizes strictly above it get text_primary.
                val color = if (root.textSize <= LauncherHelper.scaleFontSize(ctx, 13.5f)) {
                    R.color.text_secondary
                } else {
                    R.color.text_primary
                }
                root.setTextColor(ctx.getColor(color))
            }
        }
        // Children are always visited, including children of views that matched a skip branch.
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) themeTextColors(ctx, root.getChildAt(i))
        }
    }

    // ── ImageView tint sync (themed color recognition) ──

    fun themeImageTints(ctx: Context, root: View) {
        if (root is ImageView) {
            // Keeps its untinted image
            if (root.id == R.id.ivPermNavArrow) {
                // Removing the tint list shows the image's own colours. The later generic remap
                // cannot apply, because it needs an existing tint.
                root.imageTintList = null
            } else if (root.id == R.id.ivCalIcon) {
                // The image is replaced rather than tinted; if loading returns null, the view is
                // left with no image.
                root.setImageDrawable(SettingsDrawables.load(ctx, R.drawable.calendar_gray_2)?.mutate())
            } else {
                val tint = root.imageTintList
            // Only ImageViews that already carry a tint are remapped. Icon buttons are excluded
            // because themeImageButtons later sets their tint explicitly.
            if (tint != null && (root !is ImageButton || !isIconButton(root))) {
                val color = tint.defaultColor
                val lightSet = createNightModeContext(ctx, false)
                val darkSet = createNightModeContext(ctx, true)
                // Works out which theme colour the current tint was set from by comparing it with
                // that colour's light and dark values, then resolves the same resource for ctx.
                // The first match in array order wins. If text_secondary and icon_secondary
                // happened to share a value, text_secondary would be chosen. A tint matching no
                // entry is left unchanged.
                for (id in themeTintColorIds) {
                    if (color == lightSet.getColor(id) || color == darkSet.getColor(id)) {
                        root.imageTintList = ColorStateList.valueOf(ctx.getColor(id))
                        break
                    }
                }
            }
            }
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) themeImageTints(ctx, root.getChildAt(i))
        }
    }

    /**
     * Get a color resolved through the themed context.
     */
    fun getThemedColor(context: Context, colorResId: Int): Int {
        // Each call builds a new configuration context through createThemedContext, which also
        // runs its night-mode sync, before reading the colour.
        return createThemedContext(context).getColor(colorResId)
    }

    /**
     * Create a context with night mode set explicitly.
     */
    fun createNightModeContext(ctx: Context, night: Boolean): Context {
        // The configuration is copied, so the context passed in keeps its own configuration.
        val cfg = android.content.res.Configuration(ctx.resources.configuration)
        // Clears the night bits and sets exactly one night value. For example, uiMode 0x11 (normal
        // type, night no) with night true becomes 0x01 | 0x20 = 0x21; the type bits stay as they
        // were.
        cfg.uiMode = (cfg.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (night) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO)
        // Resources from the returned context resolve night and notnight qualifiers by the flag
        // passed in, not by the system setting.
        val result = ctx.createConfigurationContext(cfg)
        LauncherHelper.initScreenDensity(result)
        return result
    }

    /**
     * Resolve a drawable through the themed context and return a mutated copy.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun getThemedDrawable(context: Context, resId: Int): Drawable {
        val themed = createThemedContext(context)
        // A resource that cannot be loaded makes requireNotNull throw IllegalArgumentException
        // rather than return null. The returned drawable is mutated, so changes to it do not reach
        // other users of that resource.
        return requireNotNull(themed.getDrawable(resId)).mutate()
    }

    // ── Button classification helpers ──

    fun isIconButton(btn: ImageButton): Boolean =
        btn.id == R.id.btnImgLeft || btn.id == R.id.btnImgRight ||
        btn.id == R.id.btnPreview || btn.id == R.id.btnFullscreen ||
        btn.id == R.id.btnPromptCopy || btn.id == R.id.btnPromptClear ||
        btn.id == R.id.btnRecZoomIn || btn.id == R.id.btnRecZoomOut ||
        btn.id == R.id.btnOutput || btn.id == R.id.btnForceQuit ||
        btn.id == R.id.btnPanelHide || btn.id == R.id.btnSettings ||
        btn.id == R.id.btnAceReload || btn.id == R.id.btnPickImgClose ||
        btn.id == R.id.favAddButton || btn.id == R.id.favDeleteButton ||
        btn.id == R.id.favRemoveButton || btn.id == R.id.favNavBackButton ||
        btn.id == R.id.favConvertButton || btn.id == R.id.favDelDirButton ||
        btn.id == R.id.btnMapPin || btn.id == R.id.btnMapAdvanced ||
        btn.id == R.id.btnAiSend || btn.id == R.id.btnMapLayer ||
        btn.id == R.id.btnMapLocate || btn.id == R.id.btnMapRefresh ||
        btn.id == R.id.favFab || btn.id == R.id.heroFabClose ||
        btn.id == R.id.callFabMakeCall || btn.id == R.id.callFabEndCall ||
        btn.id == R.id.callFabMute || btn.id == R.id.callFabSpeaker ||
        btn.id == R.id.callFabKeypad || btn.id == R.id.callFabHold

    // ── Segment slide layout themed backgrounds ──

    @SuppressLint("UseCompatLoadingForDrawables")
    fun themeSegmentLayouts(ctx: Context, root: View) {
        // A SegmentSlideLayout gets a mutated track background and thumb drawable; invalidate asks
        // for a redraw so the new thumb is drawn without waiting for the next layout change.
        if (root is SegmentSlideLayout) {
            root.background = ctx.getDrawable(R.drawable.bg_slote_layout)?.mutate()
            root.thumbDrawable = AppCompatResources.getDrawable(ctx, R.drawable.segment_child_layout_thumb_background)?.mutate()
            root.invalidate()
            // Returning here means views inside a SegmentSlideLayout are never searched, so a
            // segment layout nested within another one is not themed by this pass.
            return
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount)
                themeSegmentLayouts(ctx, root.getChildAt(i))
        }
    }

    /**
     * Create a themed context for panel views: night mode and orientation follow the launcher.
     */
    fun themed(context: Context): Context = createThemedContext(context)

    /** The accent colour of the settings pages in the current theme. */
    fun accentColor(context: Context): Int = getThemedColor(context, R.color.accent)

    /** Themes a view inflated for a hub page or dialog. */
    fun applyTo(context: Context, view: View) = applyPanelTheme(context, view)

    /**
     * JvmStatic lets Java callers call this on the class without going through the object
     * instance.
     */
    @JvmStatic
    fun createThemedContext(context: Context): Context {
        // The sync runs before the night check, so isNightMode sees its result when choosing the
        // uiMode bits below.
        LauncherHelper.syncDesktopNightMode(context)
        val night = LauncherHelper.isNightMode(context)
        val cfg = android.content.res.Configuration(context.resources.configuration)
        cfg.uiMode = (cfg.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (night) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO)
        // Orientation comes from LanguageManager and not the device configuration, so
        // orientation-qualified resources follow what the launcher treats as portrait or
        // landscape.
        cfg.orientation = if (LanguageManager.isPortraitScreen(context)) {
            android.content.res.Configuration.ORIENTATION_PORTRAIT
        } else {
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        }
        // Runs after night mode and orientation are set, so anything applyBaseCfg writes to these
        // same fields would replace them.
        LanguageManager.applyBaseCfg(cfg)
        // A new context is built on every call, so colours always reflect the night and
        // orientation state at the time of the call.
        val result = context.createConfigurationContext(cfg)
        LauncherHelper.initScreenDensity(result)
        return result
    }
}
