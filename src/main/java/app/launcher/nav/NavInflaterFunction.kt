/*
 * A two-argument callback that builds the content view for the nav-list overlay, with behaviour
 * chosen by mode. Modes 0 and 1 inflate dialog_nav_list from an application context resolved from
 * the constructor's context, and mode 1 also applies DialogHelper's theme. Any other mode inflates
 * through DialogHelper with the AppListOverlay context and binds NavBarActionLambda.ACTION_1 to
 * the view.
 */
package app.launcher.nav

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.boot.AppContextHolder
import app.boot.AppListOverlay
import app.boot.NavBarActionLambda
import app.callback.AcAction
import app.launcher.ServiceController
import app.launcher.ui.DialogHelper
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Lambda

class NavInflaterFunction(
    private val context: Context,
    private val mode: Int
) : Lambda<Any?>(2), AcAction {

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (mode) {
            0 -> {
                // p1 must be a Context and p2 a LayoutInflater in every mode, or these casts throw
                // ClassCastException.
                val ctx = p1 as Context
                val inflater = p2 as LayoutInflater
                val safeCtx = AppContextHolder.ContextUtils.appContext(context)
                // The layout is inflated with no parent, so the root view's XML layout params are
                // not applied at this point.
                return LayoutInflater.from(safeCtx)
                    .inflate(R.layout.dialog_nav_list, null as ViewGroup?)
            }
            1 -> {
                val ctx = p1 as Context
                val inflater = p2 as LayoutInflater
                val safeCtx = AppContextHolder.ContextUtils.appContext(context)
                val view = LayoutInflater.from(safeCtx)
                    .inflate(R.layout.dialog_nav_list, null as ViewGroup?)
                DialogHelper.applyTheme(safeCtx, view)
                val controller = ServiceController.instance
                val recyclerView = view.findViewById<RecyclerView>(R.id.nav_recycler_view)
                return view
            }
            else -> {
                val ctx = p1 as Context
                val inflater = p2 as LayoutInflater
                val holder = AppListOverlay.instance
                val safeCtx = AppListOverlay.getOverlayContext(context)
                // The view is inflated without a parent and not attached, leaving attachment to
                // the caller.
                val view = DialogHelper.inflateLayout(safeCtx, null as ViewGroup?, false)
                DialogHelper.bindAction(view, safeCtx, NavBarActionLambda.ACTION_1)
                val recyclerView = view.findViewById<RecyclerView>(R.id.nav_recycler_view)
                return view
            }
        }
    }
}
