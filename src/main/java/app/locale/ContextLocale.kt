package app.locale

import android.content.Context
import app.boot.LanguageManager

/** This context in the app's chosen language (see [LanguageManager.wrapContext]). */
fun Context.resolve(): Context = LanguageManager.wrapContext(this)
