/*
 * Lets the user walk the file system one directory at a time and returns the chosen directory as a
 * file Uri in the result Intent's data. Each tap on a listed name, or on the up button, calls
 * show. Show makes that folder the current one and rebuilds the path text, the list of subfolder
 * names and the empty message. The select button returns whatever current holds at that moment.
 * Browsing starts at the start_path extra, or at external storage when the extra is absent.
 */
package com.zalroria.songsdav

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.songsdav.databinding.ActivityFolderPickerBinding
import java.io.File

/**
 * Browses real folders from the extra start_path and returns Uri.fromFile of the chosen one,
 * for devices without the system tree picker.
 */
class FolderPickerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFolderPickerBinding
    /**
     * Set by show before any listener can fire, because onCreate ends with the first show call.
     * The up, list and select listeners all read it.
     */
    private lateinit var current: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFolderPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.folderPickerToolbar.apply {
            title = getString(R.string.choose_folder)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener { finish() }
        }
        // At the file system root parentFile is null, so the tap does nothing; show also disables
        // the button in that case.
        binding.folderPickerUp.setOnClickListener { current.parentFile?.let(::show) }
        // The adapter holds plain names, so the tapped name is joined back onto current to form
        // the child folder.
        binding.folderPickerList.setOnItemClickListener { parent, _, position, _ ->
            show(File(current, parent.getItemAtPosition(position) as String))
        }
        binding.folderPickerSelect.setOnClickListener {
            // The data is a file: Uri of the current folder's path, not a document-tree Uri.
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(current)))
            finish()
        }
        show(File(intent.getStringExtra("start_path") ?: Environment.getExternalStorageDirectory().absolutePath))
    }

    private fun show(folder: File) {
        current = folder
        binding.folderPickerPath.text = folder.absolutePath
        binding.folderPickerUp.isEnabled = folder.parentFile != null
        val children = folder.listFiles()
        // Only directories are offered, sorted in String's natural order, so uppercase names come
        // before lowercase ones.
        val names = children.orEmpty().filter { it.isDirectory }.map { it.name }.sorted()
        binding.folderPickerList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        binding.folderPickerEmpty.setText(if (children == null) R.string.folder_unavailable else R.string.no_subfolders)
        binding.folderPickerEmpty.visibility = if (names.isEmpty()) View.VISIBLE else View.GONE
    }
}
