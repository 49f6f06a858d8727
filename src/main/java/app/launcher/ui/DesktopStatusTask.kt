/*
 * Runs one of several deferred actions for the hub settings panel, chosen by kind. These cover
 * applying a pending language, opening the home-app chooser, resetting panel flags, showing toasts
 * and offering a settings backup restore. Cases 0 and 1 work as a pair. Case 0 shows the applying
 * hint and posts the panel's broadcastReceiverB. Case 1 consumes the language stored in mode and
 * applies it. Most UI cases return early when the activity UI is inactive.
 */
package app.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import app.boot.ComponentMonitor
import app.boot.DefaultHomeHelper
import app.boot.LanguageManager
import app.settings.SettingsBackupHelper
import com.fenvevia.qiangu.launcher.R

class DesktopStatusTask(
    val kind: Int,
    val owner: HubSettingsPanel,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // A null mode means no language is pending, so nothing is shown or posted.
                val language = owner.mode ?: return
                owner.release2()

                val a = owner.activity
                runCatching {
                    // Failures to show the 2500 ms hint are only logged, so the delayed post below
                    // still runs.
                    ComponentMonitor.showHint(
                        a,
                        LanguageManager.getStringForLanguage(
                            a,
                            language,
                            R.string.language_applying_title,
                            *arrayOfNulls<Any>(0),
                        ),
                        LanguageManager.getStringForLanguage(
                            a,
                            language,
                            R.string.language_applying_message,
                        ),
                        2500L,
                        true,
                    )
                }.onFailure {
                    Log.w("DesktopStatusHint", "showApplyingLanguage failed", it)
                }

                val handler = a.mainHandler
                val r = owner.broadcastReceiverB
                // Removing before posting keeps at most one pending run, due 700 ms after the
                // latest call.
                handler.removeCallbacks(r)
                handler.postDelayed(r, 700L)
            }

            1 -> {
                val language = owner.mode ?: return
                // Cleared before applying, so a repeated run finds null and returns at once.
                owner.mode = null

                ComponentMonitor.hideHint()
                ComponentMonitor.clearHints()

                val appContext = owner.activity.applicationContext
                // Failures are ignored.
                runCatching {
                    // The hint is hidden and cleared before this call, whether or not setting the
                    // language succeeds.
                    LanguageManager.setLanguage(appContext, language)
                }
            }

            2 -> {
                val a = owner.activity
                if (!a.isUiActive()) return

                val now = System.currentTimeMillis()
                // Debounce: a click 500 ms after the last accepted one is dropped. lastClickTime
                // only moves when a click is accepted.
                if (now - owner.lastClickTime < 800L) return
                owner.lastClickTime = now

                DefaultHomeHelper.markUserWanted(a, "open-chooser")
                // Pushes the next check 60 s ahead and clears the prompt flags before launching.
                DefaultHomeHelper.lastCheckTime = SystemClock.elapsedRealtime() + 60000L
                DefaultHomeHelper.promptShown = false
                DefaultHomeHelper.switchWanted = false

                runCatching {
                    val chooser = Intent(Intent.ACTION_MAIN)
                    chooser.addCategory(Intent.CATEGORY_DEFAULT)
                    chooser.addCategory("android.intent.category.HOME_ONLY")
                    chooser.component =
                        ComponentName("android", "com.android.internal.app.ResolverActivity")
                    chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    // The system resolver activity is tried first. If it throws, a plain HOME_ONLY
                    // intent is tried. If that also throws, its exception carries the first one as
                    // suppressed and is rethrown into onFailure.
                    runCatching {
                        a.startActivity(chooser)
                    }.exceptionOrNull()?.let { first ->
                        val homeIntent = Intent(Intent.ACTION_MAIN)
                        homeIntent.addCategory("android.intent.category.HOME_ONLY")
                        homeIntent.addCategory(Intent.CATEGORY_DEFAULT)
                        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        runCatching {
                            a.startActivity(homeIntent)
                        }.exceptionOrNull()?.let { fallback ->
                            fallback.addSuppressed(first)
                            throw fallback
                        }
                    }
                }.onFailure {
                    // On failure, the check time and flags are reset so a later check is not held
                    // off, and an error dialog is shown.
                    DefaultHomeHelper.lastCheckTime = 0L
                    DefaultHomeHelper.promptShown = false
                    DefaultHomeHelper.switchWanted = false
                    MessageDialogs.show(a, 2131821711, 2131821710, false)
                }
            }

            3 -> {
                // Detaches the panel's view by passing null and false.
                owner.attachView(null, false)
            }

            4 -> {
                val a = owner.activity
                if (a.isUiActive()) {
                    ToastHelper.showResource(a, false, R.string.settings_backup_unsupported)
                }
            }

            5 -> {
                owner.bluetoothVisible = false
            }

            6 -> {
                // The pending callback runs only while the panel's dialog is not showing.
                if (!owner.isDialogShowing()) {
                    owner.runPendingCallback()
                }
            }

            7 -> {
                val a = owner.activity
                if (!a.isUiActive()) return

                // Clears the time-change handler before the toast asking for automatic time sync.
                owner.onTimeChanged = null
                ToastHelper.showResource(a, false, R.string.launch_time_sync_auto_required)
            }

            8 -> {
                // The cast throws if adbSetupProvider returns anything other than a
                // DesktopAppearanceController.
                val controller = owner.adbSetupProvider() as DesktopAppearanceController
                controller.dirty = false
            }

            9 -> {
                owner.cancelled = false
            }

            10 -> {
                val dialog = owner
                if (!dialog.activity.isUiActive()) return
                if (!dialog.isDialogShowing()) return
                // refreshPending2 marks a backup offer already on screen, so a second run cannot
                // stack another prompt.
                if (dialog.refreshPending2) return
                if (dialog.checking) return
                if (!dialog.isDialogShowing()) return
                if (dialog.basicHubActive || dialog.basicHubReady) return
                if (
                    PromptDialogUtil.shownDialog?.isVisible() == true ||
                    PromptDialogUtil.pendingDialog?.isVisible() == true
                ) {
                    return
                }
                // An offer already completed, as recorded in prefs, is never repeated.
                if (LanguageManager.defaultInstance.getPrefs(dialog.activity)
                        .getBoolean("settings_backup_offer_done", false)
                ) {
                    return
                }
                if (!SettingsBackupHelper.isBackupOfferDue(dialog.activity)) return

                // Set before showing. It is cleared again only when showPrompt returns null,
                // meaning no prompt appeared. Otherwise the dismiss listener is attached with this
                // panel.
                dialog.refreshPending2 = true
                val visible = DialogHelper.showPrompt(
                    dialog.activity,
                    dialog.activity.getString(R.string.settings_backup_offer_title),
                    dialog.activity.getString(R.string.settings_backup_offer_message),
                    null,
                    AlertLevel.INFO,
                    dialog.activity.getString(R.string.settings_backup_offer_restore),
                    DialogClickHandler(5, dialog),
                    dialog.activity.getString(R.string.update_later),
                    DialogClickHandler(6, dialog),
                )
                if (visible == null) {
                    dialog.refreshPending2 = false
                } else {
                    visible.onDismiss = DialogDismissListener4(1, dialog)
                }
            }

            else -> {
                // Any kind above 10 lands here.
                owner.requestBackgroundLocation(false)
            }
        }
    }
}
