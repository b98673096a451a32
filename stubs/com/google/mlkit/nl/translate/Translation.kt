// Stand-in for ML Kit's on-device translation (a plain stand-in, see README.md): ML Kit downloads
// its language models from Google at run time, which can't happen here. It knows the two-letter
// ISO 639-1 codes and gives the text back unchanged.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import java.util.Locale

object TranslateLanguage {
    private val codes = Locale.getISOLanguages().toSet()

    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in codes }
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator : AutoCloseable {
    fun downloadModelIfNeeded(): Task<Void?>
    fun translate(text: String): Task<String>
    override fun close()
}

object Translation {
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun downloadModelIfNeeded() = Task<Void?>(null)
        override fun translate(text: String) = Task(text)
        override fun close() = Unit
    }
}
