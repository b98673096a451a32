/*
 * Translates text on the device with ML Kit and reports through done either a translated string or
 * an error message, with the other argument null. Both language tags are first mapped to ML Kit
 * languages. The model is downloaded if needed, then the text is translated, and the translator is
 * closed on every outcome.
 */
package com.taltaro.support

import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

object LocalTranslation {
  fun translate(
    text: String,
    source: String,
    target: String,
    done: (String?, String?) -> Unit,
  ) {
    val sourceLanguage = TranslateLanguage.fromLanguageTag(source)
    val targetLanguage = TranslateLanguage.fromLanguageTag(target)
    // Tags that ML Kit cannot map fail at once, before any model is loaded.
    if (sourceLanguage == null || targetLanguage == null) {
      done(null, "Sprache nicht unterstützt")
      return
    }
    // Equal languages skip the model and hand back the full text unchanged.
    if (sourceLanguage == targetLanguage) {
      done(text, null)
      return
    }
    val options = TranslatorOptions.Builder()
      .setSourceLanguage(sourceLanguage)
      .setTargetLanguage(targetLanguage)
      .build()
    val translator: Translator = Translation.getClient(options)
    translator.downloadModelIfNeeded()
      .addOnSuccessListener {
        // Only the first 4,000 characters are translated; longer text is cut off, not split.
        translator.translate(text.take(4_000))
          .addOnSuccessListener {
            done(it, null)
            translator.close()
          }
          .addOnFailureListener {
            done(null, "Übersetzung nicht verfügbar – Originaltext anzeigen")
            translator.close()
          }
      }
      .addOnFailureListener {
        done(null, "Sprachmodell konnte nicht geladen werden")
        translator.close()
      }
  }

  /**
   * Gives just the language part of the default locale, for example de, as a possible source or
   * target tag.
   */
  fun language(): String = Locale.getDefault().language
}
