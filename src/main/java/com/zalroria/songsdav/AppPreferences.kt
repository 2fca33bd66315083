package com.zalroria.songsdav

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import miveren.hlibs.android.dialog.LanguageSelectorDialog

object AppPreferences {
    /**
     * A context whose resources use the language chosen in LanguageSelectorDialog, or the given
     * context as it is when none was chosen.
     */
    fun localizedContext(context: Context): Context {
        val language = context.getSharedPreferences(LanguageSelectorDialog.PREFERENCES, Context.MODE_PRIVATE)
            .getString(LanguageSelectorDialog.KEY_LANGUAGE, null) ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
