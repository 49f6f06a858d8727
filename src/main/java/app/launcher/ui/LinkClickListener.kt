package app.launcher.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import app.settings.PermissionUtils

internal class LinkClickListener(
    private val owner: DeskPanelController,
    private val target: String,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (kind == 0) {
            val ctx = owner.activity
            // Without an activity that handles the VIEW intent, startActivity throws and a short
            // toast is shown instead.
            try {
                ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse(target)))
            } catch (e: Exception) {
                ToastHelper.showResourceShort(ctx, false, 2131821424)
            }
        } else {
            // Other kinds show the blocked message for target, and v must not be null here.
            val ctx = owner.activity
            val label = ctx.getString(2131821850)
            PermissionUtils.showBlockedMessage(ctx, v!!, label, target)
        }
    }
}
