package com.zalroria.songsdav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DavServer
import stubs.OAuthServer

/**
 * The app's start on its host: Robolectric launches MainActivity by the manifest's launcher
 * intent, with the stand-ins of stubs/ started and the app's addresses pointed at them, then the
 * texts of the screen are printed and its picture is saved as target/start.png. The Playlists
 * folder and the Music library are target/start/Playlists and target/start/Music.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        DavServer("me@example.com", "secret").use { dav ->
            OAuthServer().use { oauth ->
                val folders = listOf("Playlists", "Music").map { File("target/start", it).apply { mkdirs() }.absoluteFile }
                app.getSharedPreferences("songsdav_preferences", Context.MODE_PRIVATE).edit()
                    .putString("dav_url", dav.url)
                    .putString("oauth_endpoint", oauth.url)
                    .putString("update_url", "http://127.0.0.1:9/com.zalroria.songsdav.json")
                    .putString("playlists_tree_uri", Uri.fromFile(folders[0]).toString())
                    .putString("library_tree_uri", Uri.fromFile(folders[1]).toString())
                    .apply()
                val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
                val loading = activity.findViewById<View>(R.id.loading)
                while (loading.visibility == View.VISIBLE) {
                    Thread.sleep(20)
                    shadowOf(Looper.getMainLooper()).idle()
                }
                val root = activity.window.decorView
                val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
                println("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.joinToString { it.title.toString() })
                texts(root).forEach { println(it) }
                val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(picture))
                File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved target/start.png")
            }
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
