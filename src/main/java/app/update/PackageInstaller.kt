package app.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/** Hands a downloaded update apk to the system installer. */
object PackageInstaller {
    fun install(context: Context, apkFile: File, info: UpdateInfo?) {
        val app = context.applicationContext
        if (!apkFile.isFile) {
            Log.w("AppUpdateInstaller", "apk missing: ${apkFile.absolutePath}")
            return
        }
        Log.i("AppUpdateInstaller", "install ${info?.versionName ?: ""} ${apkFile.name}")
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { app.startActivity(intent) }
            .onFailure { Log.w("AppUpdateInstaller", "installer not started", it) }
    }
}
