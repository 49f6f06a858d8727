package app.localmusic

import android.icu.text.Transliterator

/** Creates the transliterator used for section letters and search keys; null when it cannot be created. */
object TransliteratorFactory : () -> Transliterator? {
        /**
         * Any failure yields null, and callers then fall back to '#' or skip CJK letters.
         */
        override fun invoke(): Transliterator? = runCatching {
            Transliterator.getInstance("Han-Latin; Latin-ASCII")
        }.getOrNull()
    }
