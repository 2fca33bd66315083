// Stand-in for the language selector of the miveren hlibs library, which no registry serves:
// written from SongsDAV's call and the library's R.java, with its resources at those ids.
package miveren.hlibs.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import miveren.hlibs.R

/**
 * Offers English, Vietnamese or the system's language; the choice is stored under
 * KEY_LANGUAGE in the PREFERENCES file (removed for the system's language) and the open
 * screen is recreated with it.
 */
class LanguageSelectorDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_language_selector, null)
        mapOf(R.id.button_set_en to "en", R.id.button_set_vi to "vi", R.id.button_system_lang_set to null)
            .forEach { (id, language) -> view.findViewById<Button>(id).setOnClickListener { choose(language) } }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_app_language)
            .setView(view)
            .create()
    }

    private fun choose(language: String?) {
        val activity = requireActivity()
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().apply {
            if (language == null) remove(KEY_LANGUAGE) else putString(KEY_LANGUAGE, language)
        }.apply()
        dismiss()
        activity.recreate()
    }

    companion object {
        const val PREFERENCES = "hlibs_language"
        const val KEY_LANGUAGE = "language"

        fun show(manager: FragmentManager) {
            LanguageSelectorDialog().show(manager, "language_selector")
        }
    }
}
