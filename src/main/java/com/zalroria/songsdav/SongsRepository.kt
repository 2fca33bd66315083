/*
 * Keeps playlists in step across three stores: a private SQLite cache, playlist files in a
 * user-chosen folder (plain file: paths or document-tree URIs), and a remote DAV collection
 * holding one iCalendar resource per song. load and get read folder files in the chosen format and
 * union them with cached copies. save writes the cache first and then, except for virtual or
 * Collected playlists, a file listing only tracks that resolve inside the music library. Removals
 * made locally leave tombstone rows that sync applies after merging remote data and clears only at
 * its end. sync needs a library folder and stored credentials, and runs PROPFIND, REPORT/GET,
 * merge, local rewrites, DELETE, batch POST and PUT in that order.
 */
package com.zalroria.songsdav

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import androidx.core.net.toUri
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.TreeSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Singleton whose only retained state is the cached open helper and the lazily built HTTP client;
 * every public call takes a Context and re-reads preferences, so settings changes apply on the
 * next call.
 */
object SongsRepository {

    /**
     * SQLite store at version 1: Playlists keeps each playlist's tracks as one JSON array string,
     * while DeletedPlaylists and TrackRemovals are tombstone tables that sync reads and then
     * empties. NOCASE collation on every key makes 'Favorites' and 'favorites' the same row in all
     * three tables.
     */
    private class SongDb(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {

            // The NOCASE primary key lets INSERT OR REPLACE in writePlaylist overwrite a row whose
            // name differs only in letter case, and lets the plain name=? delete match regardless
            // of case.
            db.execSQL(
                "CREATE TABLE Playlists(" +
                        "name TEXT PRIMARY KEY COLLATE NOCASE, " +
                        "content TEXT NOT NULL)"
            )

            db.execSQL(
                "CREATE TABLE DeletedPlaylists(" +
                        "name TEXT PRIMARY KEY COLLATE NOCASE)"
            )

            // The composite key on bare filename and category keeps repeated removals of the same
            // pair as one row; the category value '*' is read by sync as every category of that
            // file.
            db.execSQL(
                "CREATE TABLE TrackRemovals(" +
                        "filename TEXT NOT NULL COLLATE NOCASE, " +
                        "category TEXT NOT NULL COLLATE NOCASE, " +
                        "PRIMARY KEY(filename,category))"
            )
        }

        /**
         * Not reached while the version passed to the helper stays 1; onCreate runs only on a
         * fresh database, so a schema change needs a higher version and real steps here.
         */
        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) = Unit

        /**
         * Stores all five track fields as strings in one JSON array, so blank values round-trip as
         * empty strings. The row is replaced whole, so callers must pass the complete track list
         * rather than only the changed tracks.
         */
        fun writePlaylist(p: SongPlaylist) {

            val arr = JSONArray()

            p.tracks.forEach { t ->

                arr.put(
                    JSONObject()
                        .put("path", t.path)
                        .put("title", t.title)
                        .put("artist", t.artist)
                        .put("album", t.album)
                        .put("duration", t.duration)
                )
            }

            writableDatabase.execSQL(
                "INSERT OR REPLACE INTO Playlists(name,content) VALUES(?,?)",
                arrayOf(p.name, arr.toString())
            )
        }

        /**
         * Looks the row up case-insensitively, but the returned playlist carries the caller's
         * spelling of name, not the stored one. optString yields empty strings for missing keys,
         * so rows written with fewer fields still load.
         */
        fun readPlaylist(name: String): SongPlaylist? {

            readableDatabase.rawQuery(
                "SELECT content FROM Playlists " +
                        "WHERE name=? COLLATE NOCASE",
                arrayOf(name)
            ).use { c ->

                if (!c.moveToFirst()) return null

                val p = SongPlaylist(name)
                // A malformed JSON string makes the JSONArray constructor throw JSONException,
                // which nothing in this class catches.
                val arr = JSONArray(c.getString(0))

                for (i in 0 until arr.length()) {

                    val o = arr.getJSONObject(i)

                    p.tracks.add(
                        SongTrack(
                            o.optString("path"),
                            o.optString("title"),
                            o.optString("artist"),
                            o.optString("album"),
                            o.optString("duration")
                        )
                    )
                }

                return p
            }
        }

        /**
         * Reads all names first, then reloads each row through readPlaylist, one extra query per
         * playlist; a row that vanished between the two queries is skipped by the null check.
         */
        fun allPlaylists() =
            mutableListOf<SongPlaylist>().also { list ->

                readableDatabase.rawQuery(
                    "SELECT name FROM Playlists",
                    null
                ).use { c ->

                    while (c.moveToNext()) {

                        readPlaylist(c.getString(0))?.let {
                            list.add(it)
                        }
                    }
                }
            }

        /**
         * Runs the delete and the tombstone insert in one transaction so the cache cannot lose a
         * playlist without sync learning of it, or the reverse.
         */
        fun deletePlaylist(name: String) {

            writableDatabase.beginTransaction()

            try {

                writableDatabase.delete(
                    "Playlists",
                    "name=?",
                    arrayOf(name)
                )

/*
Record the deletion for the next sync.
*/
                writableDatabase.insertWithOnConflict(
                    "DeletedPlaylists",
                    null,
                    ContentValues().apply {
                        put("name", name)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                // Without this mark, endTransaction in the finally block rolls back both
                // statements, which is also what happens when either one throws.
                writableDatabase.setTransactionSuccessful()

            } finally {
                writableDatabase.endTransaction()
            }
        }

        fun deletedPlaylists() =
            mutableListOf<String>().also { out ->

                readableDatabase.rawQuery(
                    "SELECT name FROM DeletedPlaylists",
                    null
                ).use { c ->

                    while (c.moveToNext()) {
                        out += c.getString(0)
                    }
                }
            }

        /**
         * Stores only the last path segment after splitting on both slash kinds, so
         * 'Music/Rock/Song.mp3' and 'C:\x\Song.mp3' both record 'Song.mp3'. sync matches
         * tombstones against filenames reduced the same way, so same-named files in different
         * folders share one tombstone.
         */
        fun addCategoryRemoval(
            path: String,
            category: String
        ) {

            writableDatabase.insertWithOnConflict(
                "TrackRemovals",
                null,
                ContentValues().apply {
                    put(
                        "filename",
                        path.substringAfterLast('/')
                            .substringAfterLast('\\')
                    )

                    put("category", category)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }

        /**
         * Reverses addCategoryRemoval with the same filename reduction; a '*' row is removed only
         * when this is called with '*' as the category.
         */
        fun removeCategoryRemoval(
            path: String,
            category: String
        ) {

            writableDatabase.delete(
                "TrackRemovals",
                "filename=? AND category=?",
                arrayOf(
                    path.substringAfterLast('/')
                        .substringAfterLast('\\'),
                    category
                )
            )
        }

        /**
         * Returns (filename, category) pairs exactly as stored, which sync compares
         * case-insensitively against its merged songs.
         */
        fun categoryRemovals() =
            mutableListOf<Pair<String, String>>().also { out ->

                readableDatabase.rawQuery(
                    "SELECT filename,category FROM TrackRemovals",
                    null
                ).use { c ->

                    while (c.moveToNext()) {

                        out += c.getString(0) to
                                c.getString(1)
                    }
                }
            }

        /**
         * sync calls this only after every remote write has returned; if sync throws earlier, the
         * tombstones stay and are applied again on the next run.
         */
        fun clearSyncRemovals() {

            writableDatabase.delete(
                "TrackRemovals",
                null,
                null
            )

            writableDatabase.delete(
                "DeletedPlaylists",
                null,
                null
            )
        }
    }

    /**
     * Keys inside the private 'songsdav_preferences' file; prefKeyPlaylists, prefKeyLibrary and
     * prefKeyFormat return the first three so callers can store values through saveTree.
     */
    private const val PLAYLISTS_URI =
        "playlists_tree_uri"

    private const val LIBRARY_URI =
        "library_tree_uri"

    private const val FORMAT =
        "playlist_format"

    /**
     * Read only by sync; the email is trimmed and checked for '@', while the password is used
     * exactly as stored.
     */
    private const val DAV_EMAIL =
        "dav_email"

    private const val DAV_PASSWORD =
        "dav_password"

    /**
     * Used when no DAV_URL value is stored; putRemote and the batch URL append text straight onto
     * the endpoint, so the value ends with '/'.
     */
    private const val DEFAULT_URL =
        "https://api.songs.example/dav/songs/"

    private const val DAV_URL =
        "dav_url"

    /**
     * Log tag shared by every sync, HTTP and playlist-write message in this object.
     */
    private const val SYNC_LOG =
        "SongsDAV.Sync"

    /**
     * File name of the SQLite database opened by SongDb.
     */
    private const val DB_NAME =
        "songsdav.db"

    /**
     * Returns null until a folder is stored under PLAYLISTS_URI; the stored string may be a file:
     * URI or a document-tree URI, and every folder helper below branches on the scheme.
     */
    fun playlistUri(
        context: Context
    ): Uri? =

        context.getSharedPreferences(
            "songsdav_preferences",
            Context.MODE_PRIVATE
        ).getString(PLAYLISTS_URI, null)
            ?.toUri()

    fun libraryUri(
        context: Context
    ): Uri? =

        context.getSharedPreferences(
            "songsdav_preferences",
            Context.MODE_PRIVATE
        ).getString(LIBRARY_URI, null)
            ?.toUri()

    /**
     * Empty when unset; isPlaylistExtension and writePlaylistFile treat any value other than zpl
     * or m3u8, empty included, as m3u.
     */
    fun format(context: Context): String =

        context.getSharedPreferences(
            "songsdav_preferences",
            Context.MODE_PRIVATE
        ).getString(FORMAT, "") ?: ""

    /**
     * Stores any URI string under any key; no persistable URI permission is requested here.
     */
    fun saveTree(
        context: Context,
        key: String,
        uri: Uri
    ) {

        context.getSharedPreferences(
            "songsdav_preferences",
            Context.MODE_PRIVATE
        ).edit {
            putString(key, uri.toString())
        }
    }

    /**
     * Return the private key names so callers can pass them to saveTree without hard-coding them.
     */
    fun prefKeyPlaylists() = PLAYLISTS_URI

    fun prefKeyLibrary() = LIBRARY_URI

    fun prefKeyFormat() = FORMAT

    /**
     * Builds the playlist list for display and refreshes the cache as a side effect: each folder
     * file in the current format is parsed, unioned with its cached copy and written back, so
     * tracks that exist only in the cache survive a file that lacks them. Cache-only playlists
     * follow, then Collected.
     */
    fun load(
        context: Context
    ): List<SongPlaylist> {

        val root = playlistUri(context)

        val out = mutableListOf<SongPlaylist>()

/*
Folder-owned playlists first.
*/
        if (root != null) {

            children(
                context.contentResolver,
                root
            ).forEach { file ->

                val name =
                    displayName(
                        context.contentResolver,
                        file
                    ) ?: return@forEach

                // Only files with the current format's extension count, so after switching format
                // the files of other formats no longer appear.
                if (!isPlaylistExtension(
                        name,
                        format(context)
                    )
                ) {
                    return@forEach
                }

                // parse names the playlist from the file's title element or its filename without
                // extension, so the cache key can differ from the filename.
                val parsed =
                    parse(
                        read(
                            context.contentResolver,
                            file
                        ),
                        name
                    )

                // A folder file parsed as Collected is ignored; that entry comes only from the
                // cache below.
                if (parsed.name
                        .equals(
                            "Collected",
                            true
                        )
                ) {
                    return@forEach
                }

                val cached =
                    db(context)
                        .readPlaylist(
                            parsed.name
                        )

                if (cached != null) {

                    // merge keeps file tracks first and then cached tracks not matching any of
                    // them by sameTrack; for example, file [A, B] with cache [B, C] gives [A, B,
                    // C].
                    parsed.tracks =
                        merge(
                            parsed.tracks,
                            cached.tracks
                        )
                }

/*
Opening/reconciling a library playlist saves
a readable cache copy internally.
*/
                db(context)
                    .writePlaylist(parsed)

                out += parsed
            }
        }

/*
Internal-only cached playlists.
*/
        db(context)
            .allPlaylists()
            .forEach { cached ->

                if (out.any {
                        // Skips a cached playlist already supplied by a folder file, comparing
                        // names case-insensitively, so each name appears once.
                        it.name
                            .equals(
                                cached.name,
                                true
                            )
                    }
                ) {
                    return@forEach
                }

                if (cached.name
                        .equals(
                            "Collected",
                            true
                        )
                ) {
                    return@forEach
                }

                out += cached
            }

/*
Collected is always listed, as a virtual playlist.
*/
        val collected =
            db(context)
                .readPlaylist("Collected")
                ?: SongPlaylist("Collected")

        // virtual keeps Collected from being written to a file by saveInternal and from being sent
        // by sync, which filters virtual playlists out of load.
        collected.virtual = true

        out += collected

        // Sorting by lowercase name places Collected alphabetically among the others rather than
        // at the end.
        return out.sortedBy {
            it.name.lowercase()
        }
    }

    /**
     * Returns Collected only from the cache, or null if it was never saved. Other names come from
     * the first folder file whose parsed name matches, unioned with the cached copy, else from the
     * cached copy alone. Unlike load, get writes nothing back to the cache.
     */
    fun get(
        context: Context,
        name: String
    ): SongPlaylist? {

        if (
            name.equals(
                "Collected",
                true
            )
        ) {

            return db(context)
                .readPlaylist(name)
                ?.apply {
                    virtual = true
                }
        }

        val internal =
            db(context)
                .readPlaylist(name)

        val root = playlistUri(context)

        if (root != null) {

            // The search stops at the first match, but every file before it is read and parsed in
            // full, so cost grows with the size of the folder.
            children(
                context.contentResolver,
                root
            ).firstNotNullOfOrNull {

                val fileName =
                    displayName(
                        context.contentResolver,
                        it
                    ) ?: return@firstNotNullOfOrNull null

                if (!isPlaylistExtension(
                        fileName,
                        format(context)
                    )
                ) {
                    return@firstNotNullOfOrNull null
                }

                parse(
                    read(
                        context.contentResolver,
                        it
                    ),
                    fileName
                ).takeIf {
                    parsed ->

                    parsed.name
                        .equals(
                            name,
                            true
                        )
                }
                    ?.also { parsed ->

                        if (internal != null) {

                            parsed.tracks =
                                merge(
                                    parsed.tracks,
                                    internal.tracks
                                )
                        }
                    }

            }?.let {
                // Returning from get here makes a folder match take precedence over the cached
                // copy returned below.
                return it
            }
        }

        return internal
    }

    /**
     * Returns the URI of the folder file whose parsed name equals name, using the same matching as
     * get and writePlaylistFile, or null when no folder is set or nothing matches.
     */
    fun playlistFile(
        context: Context,
        name: String
    ): Uri? {

        val root =
            playlistUri(context)

        val format =
            format(context)

        return root?.let { folder ->

            children(
                context.contentResolver,
                folder
            ).firstNotNullOfOrNull { file ->

                val fileName =
                    displayName(
                        context.contentResolver,
                        file
                    ) ?: return@firstNotNullOfOrNull null

                if (!isPlaylistExtension(
                        fileName,
                        format
                    )
                ) {
                    return@firstNotNullOfOrNull null
                }

                // Parses the whole file to compare its playlist name, because the filename alone
                // need not equal the title stored inside it.
                file.takeIf {
                    parse(
                        read(
                            context.contentResolver,
                            it
                        ),
                        fileName
                    ).name.equals(
                        name,
                        true
                    )
                }
            }
        }
    }

    /**
     * Public save path; passing no index makes writePlaylistFile build one by walking the whole
     * library.
     */
    fun save(
        context: Context,
        playlist: SongPlaylist
    ) {

        saveInternal(context,playlist, null)
    }

    /**
     * Replaces playlist.tracks with a deduplicated list, so the caller's object is changed. sync
     * passes one shared index so the library is walked once per sync rather than once per
     * category.
     */
    private fun saveInternal(context: Context, playlist: SongPlaylist, libraryIndex: LibraryIndex?) {

        playlist.tracks =
            dedupe(
                playlist.tracks
            ).toMutableList()

        // The cache is written before the file, so a failing file write (IOException or
        // SecurityException) still leaves the cache updated.
        db(context) .writePlaylist(playlist)

/*
Virtual playlists and Collected do not get a file.
*/
        if (
            playlist.virtual ||
            playlist.name.equals(
                "Collected",
                true
            )
        ) {
            return
        }

        writePlaylistFile(context, playlist, libraryIndex)
    }

    /**
     * Toggles track in Favorites and returns true when it was added. Removing adds a Favorites
     * tombstone so sync drops the category remotely; adding clears both the Favorites and '*'
     * tombstones so an earlier pending removal does not strip it again.
     */
    fun favorite(context: Context, track: SongTrack): Boolean {

        val favorites = db(context).readPlaylist("Favorites") ?: SongPlaylist("Favorites")

        val wasFavorite = favorites.tracks.any { it.sameTrack(track) }
        // Removes every entry matching by sameTrack, not just the first, so duplicates by filename
        // or by title and artist all go.
        favorites.tracks.removeAll { it.sameTrack(track) }

        if (!wasFavorite) {

            favorites.tracks.add(track.copy())
            db(context).removeCategoryRemoval(track.path,"Favorites")
            db(context).removeCategoryRemoval(track.path,"*")

        }else{
            db(context).addCategoryRemoval(track.path, "Favorites")
        }

        // Favorites is saved like any other playlist, so it also gets a file in the playlists
        // folder.
        save(context,favorites)

        return !wasFavorite
    }

    /**
     * Adds track to Archived once and takes it out of source; a Collected source is ignored.
     * Archived and '*' tombstones for the track are cleared so sync keeps the category. When
     * source is Archived itself the method stops after saving, leaving the track there.
     */
    fun archive(context: Context, source: String, track: SongTrack) {

        if (source.equals("Collected", true)) {
            return
        }

        val archive = db(context).readPlaylist("Archived") ?: SongPlaylist("Archived")

        if (!archive.tracks.any { it.sameTrack(track) }) {
            archive.tracks.add(track.copy())
        }

        db(context).removeCategoryRemoval(track.path,"Archived")
        db(context).removeCategoryRemoval(track.path,"*")

        save(context, archive)

        if (source.equals("Archived", true)) {
            return
        }

        // When source names no known playlist, the track stays archived and only the removal from
        // source is skipped.
        val sourcePlaylist =
            get(context, source)
                ?: return

        sourcePlaylist.tracks.removeAll { it.sameTrack(track) }
        // The tombstone lets sync remove the source category even when the remote copy still lists
        // it.
        db(context).addCategoryRemoval(track.path, source)

        save(context, sourcePlaylist)
    }

    /**
     * Removes track from each cached playlist that contains it and saves those playlists; only
     * playlists present in the cache are examined. The '*' tombstone then makes sync empty the
     * song's categories, which queues a remote DELETE when the song exists on the server.
     */
    fun deleteCollectedTrack(
        context: Context,
        track: SongTrack
    ) {

        db(context)
            .allPlaylists()
            .forEach { playlist ->

                if (
                    playlist.tracks.removeAll {
                        it.sameTrack(track)
                    }
                ) {

                    save(
                        context,
                        playlist
                    )
                }
            }

/*
Remove from Favorites, Archived, and all categories during sync.
*/
        db(context).addCategoryRemoval(track.path,"*")
    }

    /**
     * Refuses the three protected names before changing anything, then deletes every folder file
     * of the current format whose parsed name matches, and finally removes the cached row and
     * records a tombstone for sync.
     */
    fun deletePlaylist(context: Context, name: String) {

        if (
            name.equals("Archived", true) || name.equals("Favorites", true) || name.equals("Collected", true)) {
            throw IllegalArgumentException("This playlist is protected.")
        }

        playlistUri(context)?.let { root ->

            children(context.contentResolver, root).forEach { file ->

                val fileName = displayName(context.contentResolver, file) ?: return@forEach

                if (!isPlaylistExtension(fileName, format(context))) {
                    return@forEach
                }

                if (parse(read(context.contentResolver, file), fileName).name.equals(name, true)) {

                    // file: URIs are removed through java.io.File; document URIs go through
                    // DocumentsContract.deleteDocument with the tree-scoped URI built by children.
                    if (file.scheme == "file") {

                        file.path?.let {
                            File(it).delete()
                        }

                    } else DocumentsContract.deleteDocument(context.contentResolver, file)
                }
            }
        }

/*
Remove the cached copy and record the deletion
for the next sync.
*/
        db(context)
            .deletePlaylist(name)
    }

    /**
     * Rebuilds playlist against the music library and returns how many entries were kept. Each
     * entry is matched first by its library-relative path, then by a filename that occurs exactly
     * once in the library; unmatched or ambiguous entries are dropped. Blank tags are filled from
     * the file, and the result is saved.
     */
    fun fix(context: Context, playlist: SongPlaylist): Int {

        val library = libraryUri(context) ?: throw IllegalStateException("Choose the music library in Settings first.")

        // libraryFiles walks the whole tree once; the filename fallback below queries a display
        // name for each library file per unmatched entry.
        val files = libraryFiles(context.contentResolver, library)
        val archived = db(context).readPlaylist("Archived")?.tracks ?: emptyList()
        // Keys are lowercase title+artist with whitespace collapsed; for example title 'Song  A'
        // and artist 'Band' give 'song aband'.
        val archivedKeys = archived.map(::titleArtist).toSet()
        // repaired collects title/artist keys already kept and seenPaths collects trackKey values
        // already kept, so later duplicates of either kind are dropped.
        val repaired = linkedSetOf<String>()
        val seenPaths =
            linkedSetOf<String>()

        val out = playlist.tracks.mapNotNull { source ->

            val relative =
                normalizeRelativePath(source.path, library)

            val filename = relative.substringAfterLast('/').substringAfterLast('\\')

            // The direct match compares library-relative paths case-insensitively, so
            // 'Rock/Song.mp3' matches 'rock/song.MP3'.
            val direct =
                files.firstOrNull {
                    relativePath(library, it)
                        ?.equals(relative, true) == true
                }

            // singleOrNull rejects a filename found in two folders, so an ambiguous name drops the
            // entry rather than picking one.
            val resolved =
                direct ?: files.filter {
                        displayName(
                            context.contentResolver,
                            it
                        )?.equals(
                            filename,
                            true
                        ) == true
                    }
                    .singleOrNull()

            if (resolved == null) {
                return@mapNotNull null
            }

            // metadata replaces path with the bare display name, which is why the library-relative
            // path is reapplied when the track is kept.
            val track = metadata(context, resolved, source)
            // An untitled file has no title/artist key: only its path tells it apart.
            val metadataKey = titleArtist(track).takeIf { track.title.isNotBlank() }

/*
A normal playlist cannot add music whose
normalized title/artist is archived.
*/
            if (
                !playlist.name
                    .equals(
                        "Archived",
                        true
                    ) &&
                metadataKey in archivedKeys
            ) {
                return@mapNotNull null
            }

            // Falls back to the bare filename when relativePath cannot derive a path for the
            // matched file.
            val relativePath =
                relativePath(
                    library,
                    resolved
                ) ?: filename

/*
Never insert the same filesystem item or the
same title/artist twice.
*/
            val path =
                trackKey(relativePath)

            // trackKey keeps the last two segments in lowercase, for example 'A/Rock/Song.mp3'
            // becomes 'rock/song.mp3', so one file reached by two entries is kept once.
            if (!seenPaths.add(path)) {
                return@mapNotNull null
            }

            // Untitled tracks skip the title/artist check; titled tracks are kept only for the
            // first entry with their key.
            if (metadataKey == null || repaired.add(metadataKey)) {

                track.copy(
                    path = relativePath
                )

            }else null
        }

        playlist.tracks = out.toMutableList()

        save(context, playlist)

        // The count is of entries kept by this pass, taken from the list handed to save.
        return out.size
    }

    // Synchronizes playlists with the remote VSONGS store: reads local playlists, fetches remote data, merges them while respecting local deletions, rewrites local playlists, then deletes, batch-posts and puts remote entries. Each step is logged with its timing.
    @Throws(UnsupportedEncodingException::class)
    fun sync(context: Context): String {
        val totalStart = SystemClock.elapsedRealtime()
        syncLog("Sync started")

        // Fails before any network work when no library folder is set, since rebuilding playlists
        // later needs the library index.
        val library =
            libraryUri(context)
                ?: throw IllegalStateException(
                    "Choose the music library in Settings first."
                )

        val prefs =
            context.getSharedPreferences(
                "songsdav_preferences",
                Context.MODE_PRIVATE
            )

        val email =
            prefs.getString(DAV_EMAIL, "")
                .orEmpty()
                .trim()

        val password =
            prefs.getString(DAV_PASSWORD, "")
                .orEmpty()

        // Both checks run before any request, so a missing password never reaches the server.
        if (!email.contains('@') || password.isEmpty()) {
            throw IllegalArgumentException(
                "Sign in and create or set a password in your profile before syncing VSONGS."
            )
        }
        // Basic credentials join the URL-encoded email, a colon and the raw password, then Base64
        // without line breaks; for example 'a+b@x' is encoded as 'a%2Bb%40x' before Base64.
        val auth = "Basic " +
                Base64.encodeToString(
                    "${URLEncoder.encode(email, "UTF-8")}:$password"
                        .toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )

        // A stored DAV_URL replaces the default entirely; later code appends 'batch' and encoded
        // uids directly to it.
        val davUrl =
            prefs.getString(DAV_URL, null) ?: DEFAULT_URL

        val davPath =
            davUrl.toUri().path.orEmpty()

        syncLog(
            "Credentials ready; endpoint=${davPath}; library=${library.authority ?: library.scheme}"
        )

        val loadStart = SystemClock.elapsedRealtime()

        // load also refreshes the cache from folder files; Collected and any other virtual
        // playlist are left out of sync.
        val localPlaylists =
            load(context)
                .filter { !it.virtual }

        val localTracks =
            localPlaylists.sumOf { it.tracks.size }

        syncLog(
            "Local playlists loaded count=${localPlaylists.size}, tracks=$localTracks${elapsed(loadStart)}"
        )

        // Keyed by lowercase filename, so one song in several playlists becomes one entry carrying
        // several categories.
        val local =
            mutableMapOf<String, RemoteSong>()

        localPlaylists.forEach { playlist ->

            playlist.tracks.forEach { track ->

                val filename =
                    track.path
                        .substringAfterLast('/')
                        .substringAfterLast('\\')

                if (filename.isBlank()) {
                    return@forEach
                }

                val key =
                    filename.lowercase()

                val song =
                    local.getOrPut(key) {
                        RemoteSong(
                            filename = filename
                        )
                    }

                // A later playlist overwrites metadata for the same filename, while categories
                // accumulates every playlist name. A blank title falls back to the filename
                // without extension, for example 'Song.mp3' gives 'Song'.
                song.title =
                    track.title.ifBlank {
                        filename.substringBeforeLast('.')
                    }

                song.artist =
                    track.artist.ifBlank {
                        "Unknown Artist"
                    }

                song.album =
                    track.album

                song.duration =
                    track.duration

                // localPath keeps the full path from the last playlist seen and is reused when
                // category playlists are rebuilt.
                song.localPath =
                    track.path

                song.categories +=
                    playlist.name
            }
        }

        syncLog(
            "Local songs merged unique=${local.size}"
        )

        val remoteFetchStart = SystemClock.elapsedRealtime()

        // PROPFIND yields absolute URLs of every .ics resource in the collection; a failing status
        // aborts sync here.
        val remoteUris =
            propfind(
                davUrl,
                auth
            )

        syncLog(
            "PROPFIND returned ${remoteUris.size} resources in ${elapsed(remoteFetchStart)}"
        )

        val fetchStart = SystemClock.elapsedRealtime()

        val remote =
            fetchRemote(
                davUrl,
                auth,
                remoteUris
            )

        syncLog(
            "Remote resources parsed=${remote.size}${elapsed(fetchStart)}"
        )

        // Tombstones are read now but cleared only after every remote write, so a sync that throws
        // replays them next time.
        val pendingDeletedPlaylists =
            db(context).deletedPlaylists()

        val pendingCategoryRemovals =
            db(context).categoryRemovals()

        syncLog("Pending local removals playlists=${pendingDeletedPlaylists.size}, track/category=${pendingCategoryRemovals.size}")

        // Each remote song joins a local entry with the same filename, else one with the same
        // title/artist key, else a new entry. Remote uid and uri always replace the local values,
        // and exists marks the entry as stored on the server.
        remote.forEach { r ->

            val key =
                r.filename.lowercase()

            // The title/artist fallback scans every local entry; for example remote 'x.flac'
            // titled 'Song' by 'Band' joins local 'Song.mp3' carrying the same tags.
            val existing =
                local[key]
                    ?: local.values.firstOrNull {
                        titleArtist(
                            it.title,
                            it.artist
                        ) ==
                        titleArtist(
                            r.title,
                            r.artist
                        )
                    }
                    ?: RemoteSong(r.filename)

            existing.uid =
                r.uid

            existing.uri =
                r.uri

            existing.exists =
                true

            // Local metadata takes precedence; remote values only fill fields that are blank
            // locally.
            if (
                existing.title.isBlank()
            ) {
                existing.title =
                    r.title
            }

            if (
                existing.artist.isBlank()
            ) {
                existing.artist =
                    r.artist
            }

            if (
                existing.album.isBlank()
            ) {
                existing.album =
                    r.album
            }

            if (
                existing.duration.isBlank()
            ) {
                existing.duration =
                    r.duration
            }

            // Categories are unioned into the case-insensitive TreeSet, so categories known only
            // remotely come back into local playlists.
            existing.categories +=
                r.categories

            // For an entry matched by filename this rewrites the same key; a title/artist match is
            // stored again under its own filename, and a new entry is added under the remote
            // filename.
            local[existing.filename.lowercase()] =
                existing
        }

/*
Apply local playlist-folder tombstones after
merging with remote data. This makes local
folder deletion authoritative even when the
sync file still contained the playlist.
*/
        pendingDeletedPlaylists
            .forEach { deleted ->
                local.values.forEach { song ->
                    song.categories.removeAll { category ->
                        category.equals(deleted, true)
                    }
                }
            }

/*
Remove pending category tombstones before
building local playlist files.
*/
        pendingCategoryRemovals
            .forEach { removal ->
                local.values
                    .filter {
                        // Matches by bare filename, the same reduction used when the tombstone was
                        // stored.
                        it.filename
                            .equals(
                                removal.first,
                                true
                            )
                    }
                    .forEach { song ->
                        if (removal.second == "*") {
                            // '*' empties every category, which turns a song that exists remotely
                            // into a DELETE below.
                            song.categories.clear()
                        } else {
                            song.categories.removeAll { category ->
                                category.equals(removal.second, true)
                            }
                        }
                    }
            }

        // Every surviving category becomes one local playlist; a category left with no songs drops
        // out of this set, so its playlist is neither rewritten nor emptied.
        val allCategories =
            local.values
                .flatMap {
                    it.categories
                }
                .toSet()

        syncLog("Merge complete songs=${local.size}, categories=${allCategories.size}, multiCategory=${local.values.count { it.categories.size > 1 }}")

        val libraryIndexTiming = SystemClock.elapsedRealtime()

        // Walking the library is skipped when no playlist will be written.
        val libraryIndex =
            if (allCategories.isEmpty()) {
                null
            } else {
                buildLibraryIndex(
                    context.contentResolver,
                    library
                )
            }

        syncLog("Music library index files=${libraryIndex?.files?.size ?: 0}${elapsed(libraryIndexTiming)}")

        // Each category playlist is rebuilt from scratch and saved, replacing both the cached
        // tracks and the file contents.
        allCategories.forEach { category ->

            val playlist =
                SongPlaylist(category)

            local.values
                .filter {
                    category in
                            it.categories
                }
                .forEach {
                    playlist.tracks.add(
                        SongTrack(
                            path =
                                it.localPath.ifBlank {
                                    // Songs known only remotely have no localPath, so the bare
                                    // filename is stored and resolved against the library index
                                    // when the file is written.
                                    it.filename
                                },
                            title =
                                it.title,
                            artist =
                                it.artist,
                            album =
                                it.album,
                            duration =
                                it.duration
                        )
                    )
                }
            // A category named Collected is cached but gets no file; the shared index spares a
            // library walk per category.
            saveInternal(context, playlist, libraryIndex)
        }

        syncLog("SQLite and local playlists saved in ${elapsed(libraryIndexTiming)}")

        // Only songs stored remotely are deleted when they end with no category; local-only songs
        // without categories simply drop out.
        val deletes =
            local.values.filter {
                it.categories.isEmpty() &&
                        it.exists
            }

        syncLog("Remote deletes queued=${deletes.size}")

        // Deletes run eight at a time, each block finishing before the next starts; request treats
        // a DELETE answered with 404 as success.
        deletes.chunked(8).forEachIndexed { index, songs ->
            syncLog("DELETE block=${index + 1} count=${songs.size}")

            forEachConcurrent(
                songs
            ) { song ->
                deleteRemote(
                    davUrl,
                    auth,
                    song.uri
                )
            }
        }

        // Songs with exactly one category go to the batch endpoint grouped by that category, and
        // songs with several go through PUT, so each song that has categories is written by
        // exactly one of the two paths.
        val singleCategory =
            local.values.filter {
            it.categories.size == 1
        }

        val batches =
            singleCategory.groupBy {
            it.categories.first()
        }

        syncLog("Batch POST start groups=${batches.size}, songs=${singleCategory.size}")

        // Each category is sent in POSTs of at most 500 songs, one request after another.
        batches.forEach { (category, songs) ->

            songs.chunked(500).forEachIndexed { batchIndex, batch ->
                syncLog("Batch POST category='$category' block=${batchIndex + 1} songs=${batch.size}")
                postBatch(
                    "${davUrl}batch",
                    auth,
                    category,
                    batch
                )
            }
        }

        val multi =
            local.values.filter {
                it.categories.size > 1
            }

        syncLog("Multi-category PUT start count=${multi.size}")

        // Multi-category songs are PUT eight at a time with the same block-by-block waiting as the
        // deletes.
        multi.chunked(8).forEachIndexed { index, songs ->
            syncLog("Multi-category PUT block=${index + 1} count=${songs.size}")

            forEachConcurrent(
                songs
            ) { song ->
                putRemote(
                    davUrl,
                    auth,
                    song
                )
            }
        }
        db(context).clearSyncRemovals()
        syncLog("Sync complete elapsed=${elapsed(totalStart)}")
        // The count is of categories left after tombstones, which equals the number of playlists
        // rewritten.
        return "Sync complete. ${allCategories.size} playlists processed."
    }

    private fun elapsed(startedAt: Long): Long =
        SystemClock.elapsedRealtime() - startedAt

    /**
     * Prefixes the uptime in milliseconds directly to the message with no separator, so elapsed
     * times between log lines can be read off.
     */
    internal fun syncLog(message: String) {
        Log.d(
            SYNC_LOG,
            "${SystemClock.elapsedRealtime()}$message"
        )
    }

    private fun <T> forEachConcurrent(
        items: List<T>,
        action: (T) -> Unit
    ) {

        mapConcurrent(
            items
        ) { item ->

            action(item)
        }
    }

    /**
     * Runs action on a new pool with one task per item and returns results in input order. Futures
     * are awaited in order, so the first failing item by position decides the exception: runtime
     * exceptions and errors are rethrown as they are, checked ones wrapped. shutdownNow in finally
     * interrupts tasks still running after a failure.
     */
    private fun <T, R> mapConcurrent(
        items: List<T>,
        action: (T) -> R
    ): List<R> {

        if (items.isEmpty()) {
            return emptyList()
        }

        // The pool holds min(items, 8) threads; callers chunk to eight, so each item normally gets
        // its own thread.
        val executor =
            Executors.newFixedThreadPool(
                items.size.coerceAtMost(8)
            )

        return try {

            val futures =
                items.map { item ->

                    executor.submit<R> {
                        action(item)
                    }
                }

            futures.map { future ->

                try {

                    future.get()

                } catch (exception: InterruptedException) {

                    // Restores the interrupt flag before converting the interruption into an
                    // unchecked exception.
                    Thread.currentThread().interrupt()

                    throw IllegalStateException(
                        "Sync request block was interrupted.",
                        exception
                    )

                } catch (exception: ExecutionException) {

                    val cause = exception.cause ?: exception

                    if (cause is RuntimeException) {
                        throw cause
                    }

                    if (cause is Error) {
                        throw cause
                    }

                    throw IllegalStateException(
                        "A request in the sync block failed.",
                        cause
                    )
                }
            }

        } finally {

            executor.shutdownNow()
        }
    }

    // Fetches the given remote resources with REPORT in blocks of 100 and falls back to GET requests for items the REPORT did not return. The parsed remote songs are returned for merging with local data.
    private fun fetchRemote(endpoint: String, auth: String, uris: List<String>): List<RemoteSong> {

        val result =
            mutableListOf<RemoteSong>()

        // Blocks of up to 100 hrefs per REPORT; for example 250 resources give blocks of 100, 100
        // and 50.
        val reportBlocks =
            uris.chunked(100)

        syncLog("Remote fetch started resources=${uris.size} reportBlocks=${reportBlocks.size}")

        reportBlocks.forEachIndexed { blockIndex, block ->
            val blockStart = SystemClock.elapsedRealtime()

            syncLog("REPORT block=${blockIndex + 1}/${reportBlocks.size} requested=${block.size}")

            // CalDAV calendar-multiget body asking for the etag and calendar data of each href;
            // only the path part of each URI is sent.
            val xml =
                "<?xml version=\"1.0\"?>" +
                        "<c:calendar-multiget " +
                        "xmlns:d=\"DAV:\" " +
                        "xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
                        "<d:prop>" +
                        "<d:getetag/>" +
                        "<c:calendar-data/>" +
                        "</d:prop>" +
                        block.joinToString("") { uri ->
                            "<d:href>${uri.toUri().path.orEmpty()}</d:href>"
                        } +
                        "</c:calendar-multiget>"

            // allowFailure keeps a failing REPORT from aborting sync, so the whole block falls
            // back to GETs below.
            val (httpStatus, response) =
                request(
                    endpoint,
                    auth,
                    "REPORT",
                    xml,
                    mapOf(
                        "Depth" to "1",
                        "Content-Type" to
                                "application/xml"
                    ),
                    allowFailure =
                        true
                )

            val fetched =
                mutableSetOf<String>()

            if (httpStatus in 200..299) {

                try {

                    // Namespace-aware parsing lets elements be looked up by local name under any
                    // namespace prefix the server uses.
                    val doc =
                        DocumentBuilderFactory
                            .newInstance()
                            .apply {
                                isNamespaceAware =
                                    true
                                // Reject DOCTYPE declarations where the parser supports it.
                                runCatching {
                                    setFeature(
                                        "http://apache.org/xml/features/disallow-doctype-decl",
                                        true
                                    )
                                }
                            }
                            .newDocumentBuilder()
                            .parse(
                                response
                                    .byteInputStream(
                                        Charsets.UTF_8
                                    )
                            )

                    val responses =
                        doc.getElementsByTagNameNS(
                            "*",
                            "response"
                        )

                    for (index in 0 until responses.length) {

                        val element =
                            responses.item(index) as? Element
                                ?: continue

                        // Responses missing href or calendar-data are skipped, never enter
                        // fetched, and so are retried by GET.
                        val href =
                            element
                                .getElementsByTagNameNS(
                                    "*",
                                    "href"
                                )
                                .item(0)
                                ?.textContent
                                ?: continue

                        val ics =
                            element
                                .getElementsByTagNameNS(
                                    "*",
                                    "calendar-data"
                                )
                                .item(0)
                                ?.textContent
                                ?: continue

                        // parseIcs builds a uri from the uid; here it is replaced with the
                        // server's href grafted onto the endpoint's scheme and host.
                        parseIcs(
                            ics,
                            endpoint
                        )?.also { song ->

                            val songUri =
                                endpoint.toUri()
                                    .buildUpon()
                                    .encodedPath(href)
                                    .build()
                                    .toString()

                            song.uri =
                                songUri

                            result += song
                            // This URI is built the same way as the PROPFIND ones, which lets the
                            // filter below recognise the resource as already fetched.
                            fetched += songUri
                        }
                    }

                } catch (exception: Exception) {

                    // A parse failure keeps the songs parsed so far and sends the rest of the
                    // block to GET.
                    Log.e(
                        SYNC_LOG,
                        "REPORT response parsing failed for block ${blockIndex + 1}",
                        exception
                    )
                }
            }

            val fallback =
                block.filter {
                    it !in fetched
                }

            if (httpStatus !in 200..299 || fallback.isNotEmpty()) {
                syncLog("REPORT block=${blockIndex + 1} parsed=${fetched.size}, GET fallback=${fallback.size}, status=$httpStatus")
            }

            // GETs run eight at a time; a failing status or an unparsable body yields null and is
            // dropped, so that song counts as absent remotely.
            fallback
                .chunked(8)
                .forEachIndexed { batchIndex, urls ->
                    syncLog("GET fallback block=${batchIndex + 1} count=${urls.size}")

                    result +=
                        mapConcurrent(
                            urls
                        ) { url ->

                            val (status, body) =
                                request(
                                    url,
                                    auth,
                                    "GET",
                                    null,
                                    allowFailure =
                                        true
                                )

                            if (status in 200..299) {
                                parseIcs(
                                    body,
                                    endpoint
                                )?.also {
                                    it.uri = url
                                }
                            } else {
                                null
                            }
                        }
                            .filterNotNull()
                }

            syncLog("Remote fetch block=${blockIndex + 1} finished resources=${block.size} elapsed=${elapsed(blockStart)}")
        }

        // Keeps the first song per uid, so a resource returned by both REPORT and GET appears
        // once.
        return result.distinctBy {
            it.uid
        }
    }

    /**
     * Lists the collection with Depth 1 and returns absolute URLs of every href ending in .ics; a
     * non-2xx status throws and ends the sync.
     */
    private fun propfind(endpoint: String, auth: String): List<String> {

        val (status, body) =
            request(
                endpoint,
                auth,
                "PROPFIND",
                "<?xml version=\"1.0\"?>" +
                        "<d:propfind xmlns:d=\"DAV:\">" +
                        "<d:prop>" +
                        "<d:getetag/>" +
                        "</d:prop>" +
                        "</d:propfind>",
                mapOf(
                    "Depth" to "1",
                    "Content-Type" to
                            "application/xml"
                )
            )

        if (status !in 200..299) {

            throw IllegalArgumentException(
                "VSONGS PROPFIND HTTP $status: $body"
            )
        }

        val document =
            DocumentBuilderFactory
                .newInstance()
                .apply {
                    isNamespaceAware =
                        true
                    // Reject DOCTYPE declarations where the parser supports it.
                    runCatching {
                        setFeature(
                            "http://apache.org/xml/features/disallow-doctype-decl",
                            true
                        )
                    }
                }
                .newDocumentBuilder()
                .parse(
                    body
                        .byteInputStream(
                            Charsets.UTF_8
                        )
                )

        val hrefs =
            document
                .getElementsByTagNameNS(
                    "*",
                    "href"
                )

        // The .ics filter drops the collection's own href; each remaining path is grafted onto the
        // endpoint's scheme and host.
        val allHrefs = (0 until hrefs.length).mapNotNull { index ->
                hrefs.item(index).textContent
            }.filter { href ->
                href.endsWith(
                    ".ics",
                    true
                )
            }
            .map { href ->
                endpoint.toUri()
                    .buildUpon()
                    .encodedPath(href)
                    .build()
                    .toString()
            }

        syncLog("PROPFIND XML hrefs=${hrefs.length}, ICS resources=${allHrefs.size}")
        return allHrefs
    }

    /**
     * Working record for one song during sync. uid defaults to filename, exists becomes true only
     * for songs seen remotely, and the default categories set is a case-insensitive TreeSet, so
     * 'Rock' and 'rock' count once.
     */
    data class RemoteSong(
        val filename: String,
        var title: String = "",
        var artist: String = "",
        var album: String = "",
        var duration: String = "",
        var uid: String =
            filename,
        var uri: String = "",
        var localPath: String = "",
        var exists: Boolean = false,
        val categories: MutableSet<String> = TreeSet(String.CASE_INSENSITIVE_ORDER)
    )

    /**
     * Reads unfolded iCalendar lines and keeps UID, CATEGORIES and the Base64 X-VSONGS-METADATA
     * JSON. Returns null when uid or metadata is missing, or when the JSON cannot be decoded or
     * lacks filename, title or artist. Parameters after ';' in a property name are ignored and
     * names are compared in upper case.
     */
    internal fun parseIcs(text: String, endpoint: String): RemoteSong? {

        var uid = ""
        var metadata: String? = null

        val categories =
            linkedSetOf<String>()

        /**
         * Unfolding removes a line break followed by one space, joining continuation lines before
         * the text is split into lines.
         */
        text
            .replace("\r\n ", "")
            .replace("\n ", "")
            .lines()
            .forEach { line ->

                val separator =
                    line.indexOf(':')

                // Lines with no colon, or a colon at the very start, carry no property name and
                // are skipped.
                if (separator <= 0) {
                    return@forEach
                }

                val name =
                    line.substring(0, separator)
                        .substringBefore(';')
                        .uppercase()

                // Only the first colon separates name from value, so colons inside values are
                // kept.
                val value = line.substring(separator + 1)

                // CATEGORIES splits on commas not preceded by a backslash, so 'Rock,Pop\,Jazz'
                // yields 'Rock' and 'Pop,Jazz'; repeated CATEGORIES lines add to the same set.
                when (name) {

                    "X-VSONGS-METADATA" ->
                        metadata = value

                    "UID" ->
                        uid = value.icsUnescape()

                    "CATEGORIES" ->
                        value.split(Regex("(?<!\\\\),"))
                            .map {
                                it.icsUnescape()
                            }
                            .filter {
                                it.isNotBlank()
                            }
                            .forEach {
                                categories += it
                            }
                }
            }

        /**
         * A resource without UID or metadata is skipped, so fetchRemote neither counts it nor
         * retries it by GET.
         */
        if (uid.isBlank() || metadata.isNullOrBlank())
            return null

        return try {

            // Decodes with the URL-safe alphabet and no padding, matching putRemote's encoder;
            // getString throws on missing required keys and the catch turns that into null.
            val o =
                JSONObject(
                    String(
                        Base64.decode(
                            metadata!!,
                            Base64.NO_WRAP or
                                    Base64.URL_SAFE or
                                    Base64.NO_PADDING
                        ),
                        Charsets.UTF_8
                    )
                )

            // uri here is the endpoint with the uid appended as a path segment; fetchRemote
            // overwrites it with the real href or GET URL.
            RemoteSong(
                filename = o.getString("filename"),
                title = o.getString("title"),
                artist = o.getString("artist"),
                album = o.optString("album"),
                duration = o.optString("duration"),
                uid = uid,
                uri = endpoint.toUri()
                    .buildUpon()
                    .appendPath(uid)
                    .build()
                    .toString(),
                categories = categories.toMutableSet()
            )

        } catch (_: Exception) {
            null
        }
    }

    /**
     * Posts one JSON body holding a songs array to the batch URL. Duplicate filenames are sent
     * once, blank titles and artists get the same fallbacks as sync, and a reported saved count
     * different from the number sent throws; a response without saved is accepted.
     */
    private fun postBatch(
        url: String,
        auth: String,
        category: String,
        songs: List<RemoteSong>
    ) {

        val payload =
            JSONArray()

        // distinctBy keeps the first song per lowercase filename, so the saved check compares
        // against the deduplicated count.
        songs.distinctBy {
                it.filename
                    .lowercase()
            }
            .forEach { song ->

                payload.put(
                    JSONObject()
                        .put(
                            "title",
                            song.title.ifBlank {
                                song.filename
                                    .substringBeforeLast('.')
                            }
                        )
                        .put(
                            "artist",
                            song.artist.ifBlank {
                                "Unknown Artist"
                            }
                        )
                        .put(
                            "filename",
                            song.filename
                                .substringAfterLast('/')
                                .substringAfterLast('\\')
                        )
                        .put(
                            "category",
                            category
                        )
                )
            }

        val (status, body) =
            request(
                url,
                auth,
                "POST",
                JSONObject()
                    .put(
                        "songs",
                        payload
                    )
                    .toString(),
                mapOf(
                    "Content-Type" to
                            "application/json"
                )
            )

        if (status !in 200..299) {

            throw IllegalArgumentException(
                "VSONGS batch HTTP $status: $body"
            )
        }

        // -1 stands for a response that reports no count, which skips the check below.
        val saved =
            JSONObject(body)
                .optInt(
                    "saved",
                    -1
                )

        if (
            saved != -1 &&
            saved != payload.length()
        ) {

            throw IllegalArgumentException(
                "VSONGS batch saved $saved/${payload.length()} songs."
            )
        }
    }

    /**
     * Writes one song as a VCALENDAR holding a VTODO, with escaped categories joined by commas and
     * the metadata as URL-safe, unpadded Base64 JSON that parseIcs decodes.
     */
    internal fun putRemote(endpoint: String, auth: String, song: RemoteSong) {

        // Songs not yet on the server get endpoint + URL-encoded uid + '.ics'; for example uid 'My
        // Song.mp3' gives 'My+Song.mp3.ics'.
        val itemUrl =
            if (song.uri.isNotBlank()) song.uri else endpoint + URLEncoder.encode(song.uid, "UTF-8") + ".ics"

        val metadata =
            JSONObject()
                .put(
                    "title",
                    song.title
                )
                .put(
                    "artist",
                    song.artist
                )
                .put(
                    "filename",
                    song.filename
                )

        // album and duration are omitted when blank; parseIcs reads them with optString, so they
        // come back as empty strings.
        if (song.album.isNotBlank()) {

            metadata.put(
                "album",
                song.album
            )
        }

        if (song.duration.isNotBlank()) {

            metadata.put(
                "duration",
                song.duration
            )
        }

        val encodedMetadata =
            Base64.encodeToString(
                metadata
                    .toString()
                    .toByteArray(
                        Charsets.UTF_8
                    ),
                Base64.NO_WRAP or
                        Base64.URL_SAFE or
                        Base64.NO_PADDING
            )

        val categories =
            song.categories.joinToString(",") {
                    icsEscape(it)
                }

        // Lines end with CRLF and are not folded, so the metadata stays on one line however long
        // it is.
        val ics =
            "BEGIN:VCALENDAR\r\n" +
                    "VERSION:2.0\r\n" +
                    "PRODID:-//ExampleVendor//VSONGS//EN\r\n" +
                    "BEGIN:VTODO\r\n" +
                    "UID:${icsEscape(song.uid)}\r\n" +
                    "CATEGORIES:$categories" +
                    "\r\nX-VSONGS-METADATA:" +
                    encodedMetadata +
                    "\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"

        val (status, body) =
            request(
                itemUrl,
                auth,
                "PUT",
                ics,
                mapOf(
                    "Content-Type" to
                            "text/calendar"
                )
            )

        if (status !in 200..299) {

            throw IllegalArgumentException(
                "VSONGS PUT $itemUrl HTTP $status: $body"
            )
        }
    }

    /**
     * Throws on a failing status, except 404, which request treats as already deleted.
     */
    internal fun deleteRemote(endpoint: String, auth: String, uri: String) {

        request(
            uri.ifBlank {
                endpoint
            },
            auth,
            "DELETE",
            null
        )
    }

    /**
     * Single HTTP helper for every DAV call: sets Authorization and the caller's headers, sends
     * the body as UTF-8 and returns status and body text. A non-2xx status throws unless
     * allowFailure is set, except DELETE answered with 404; any exception is logged and rethrown.
     */
    internal fun request(
        url: String,
        auth: String,
        method: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
        allowFailure: Boolean = false
    ): Pair<Int, String> {

        val started = SystemClock.elapsedRealtime()
        val davPath = url.toUri().path.orEmpty()
        val requestBytes = body?.toByteArray(Charsets.UTF_8)?.size ?: 0

        syncLog("HTTP $method start $davPath bodyBytes=$requestBytes")

        // Content-Type is applied as the body's media type rather than as a header, which is why
        // the loop below skips it.
        val mediaType =
            headers.entries.firstOrNull {
                    it.key.equals(
                        "Content-Type",
                        true
                    )
                }
                ?.value
                ?.toMediaTypeOrNull()

        val requestBody =
            body?.toRequestBody(
                mediaType
            )

        val request =
            Request.Builder()
                .url(url)
                .header(
                    "Authorization",
                    auth
                )

        headers.forEach { (key, value) ->

            if (!key.equals(
                    "Content-Type",
                    true
                )
            ) {

                request.header(
                    key,
                    value
                )
            }
        }

        // A null body is passed for GET and DELETE; every POST, PUT, REPORT and PROPFIND caller
        // here supplies one.
        request.method(
            method,
            requestBody
        )

        try {
            http.newCall(request.build()).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                val status = response.code
                val elapsedMs = elapsed(started)
                val deleteMissing = method == "DELETE" && status == 404

                if (status !in 200..299 && !deleteMissing) {
                    // The log gets at most 1800 characters flattened onto one line, while the
                    // thrown message carries the full body.
                    val responsePreview =
                        responseBody
                            .take(1800)
                            .replace('\n', ' ')

                    Log.e(
                        SYNC_LOG,
                        "HTTP $method ${davPath} failed status=$status ${response.message} elapsed=${elapsedMs}ms body=$responsePreview"
                    )

                    if (!allowFailure) {

                        throw IllegalStateException(
                            "VSONGS $method $url returned HTTP $status ${response.message}: $responseBody"
                        )
                    }
                } else {

                    syncLog("HTTP $method ${davPath} status=$status elapsed=${elapsedMs}ms responseBytes=${responseBody.toByteArray(Charsets.UTF_8).size}")
                }

                return status to responseBody
            }

        } catch (exception: Exception) {
            Log.e(
                SYNC_LOG,
                "HTTP $method ${davPath} threw after ${elapsed(started)}",
                exception
            )
            throw exception
        }
    }

    /**
     * Turns playlist text into a SongPlaylist named after the file without extension. Text
     * beginning with #EXTM3U, or a .m3u/.m3u8 filename, is read as M3U; anything else is tried as
     * SMIL-style XML, where a non-blank title renames the playlist and each media element gives a
     * track. XML errors are swallowed, keeping whatever was read before them.
     */
    private fun parse(text: String, filename: String): SongPlaylist {

        val fallbackName =
            filename.substringBeforeLast('.')

        if (
            !text.trimStart().startsWith("#EXTM3U", ignoreCase = true) && !filename.endsWith(".m3u8", true) &&
            !filename.endsWith(".m3u",true)) {

            val playlist =
                SongPlaylist(fallbackName)

            try {

                val root =
                    DocumentBuilderFactory
                        .newInstance()
                        .apply {
                            isNamespaceAware =
                                true
                            // Reject DOCTYPE declarations where the parser supports it.
                            runCatching {
                                setFeature(
                                    "http://apache.org/xml/features/disallow-doctype-decl",
                                    true
                                )
                            }
                        }
                        .newDocumentBuilder()
                        .parse(
                            text.byteInputStream()
                        )

                root
                    .getElementsByTagName("title")
                    .takeIf { it.length > 0 }
                    ?.item(0)
                    ?.textContent
                    ?.takeIf { it.isNotBlank() }
                    ?.also {
                        playlist.name = it
                    }

                root
                    .getElementsByTagName("media")
                    .let { nodes ->
                        for (i in 0 until nodes.length) {
                            // Attribute names mirror those buildZpl writes, so a zpl file
                            // round-trips its title, artist, album and duration.
                            val item = nodes.item(i) as Element
                            playlist.tracks.add(SongTrack(item.getAttribute("src"),item.getAttribute("trackTitle"),item.getAttribute("trackArtist"),item.getAttribute("albumTitle"),item.getAttribute("duration")))
                        }
                    }

            } catch (_: Exception) {
            }

            return playlist
        }

        val playlist = SongPlaylist(fallbackName)

        var title = ""
        var artist = ""
        var duration = ""

        // An #EXTINF line sets title, artist and duration for the next non-comment line, and they
        // reset after it, so a path without a preceding #EXTINF gets blank tags.
        text.lineSequence().forEach { raw ->

            val line = raw.trim()

            if (
                line.startsWith("#EXTINF:", true)
            ) {

                // Text after the first comma is the display name, split at the first ' - ' when it
                // is not at the start; for example '#EXTINF:215,Band - Song' gives artist 'Band',
                // title 'Song' and duration '215000'.
                title =
                    line.substringAfter(',', "")

                artist =
                    if (
                        title.indexOf(" - ") > 0
                    ) {
                        title.substringBefore(" - ")
                    } else {
                        ""
                    }

                if (
                    title.indexOf(" - ") > 0
                ) {
                    title =
                        title.substringAfter(
                            " - "
                        )
                }

                // Seconds become milliseconds as a string; a value that is not an integer leaves
                // the duration blank.
                duration =
                    (
                            line.substringAfter(':')
                                .substringBefore(',')
                                .toIntOrNull()
                                ?.times(1000L)
                                ?.toString()
                                ?: ""
                            )

                return@forEach
            }

            // Any other non-empty line not starting with '#' is a path kept as written after
            // trimming.
            if (
                line.isNotEmpty() &&
                !line.startsWith('#')
            ) {

                playlist.tracks.add(
                    SongTrack(
                        path = line,
                        title = title,
                        artist = artist,
                        duration = duration
                    )
                )

                title = ""
                artist = ""
                duration = ""
            }
        }

        return playlist
    }

    /**
     * Finds or creates the folder file for playlist and overwrites it with only the tracks that
     * resolve in the library. An existing file is found by parsed name among files with the
     * current extension; otherwise a sanitized name is created. Throws IOException when no folder
     * is set, creation fails or the write fails, and SecurityException for a file: folder on API
     * 23 to 28 without write permission.
     */
    private fun writePlaylistFile(context: Context, playlist: SongPlaylist, libraryIndex: LibraryIndex?) {

        val writeStart = SystemClock.elapsedRealtime()

        val root =
            playlistUri(context)
                ?: throw IOException(
                    "Choose a Playlists folder in Settings before saving playlists."
                )

        val resolver =
            context.contentResolver

        val fileAccess =
            root.scheme == "file"

        val writePermission =
            Manifest.permission.WRITE_EXTERNAL_STORAGE

        // API 23 to 28 is the range where writing a plain file path needs the runtime
        // WRITE_EXTERNAL_STORAGE grant checked here.
        val legacyStorage =
            Build.VERSION.SDK_INT in Build.VERSION_CODES.M .. Build.VERSION_CODES.P

        if (fileAccess && legacyStorage && context.checkSelfPermission(writePermission) != PackageManager.PERMISSION_GRANTED) {
            Log.e(SYNC_LOG, "Playlist write blocked: WRITE_EXTERNAL_STORAGE denied for root=$root")

            throw SecurityException(
                "WRITE_EXTERNAL_STORAGE permission is required to write to the selected Playlists folder."
            )
        }

/*
Use the exact chosen format.
*/
        val format =
            format(context)
                .lowercase()

        // Any format value other than zpl or m3u8, empty included, writes .m3u.
        val extension =
            when {
                format == "zpl" -> "zpl"
                format == "m3u8" -> "m3u8"
                else -> "m3u"
            }

        var target: Uri? = null

        // Matches by parsed name, so a file whose title or base name equals the playlist name is
        // reused even when its filename differs.
        for (file in children(resolver, root)) {

            val name =
                displayName(resolver, file)
                    ?: continue

            if (
                !name.endsWith(
                    ".$extension",
                    true
                )
            ) {
                continue
            }

            if (parse(read(resolver, file), name).name.equals(playlist.name, true)) {

                target = file
                break
            }
        }

        if (target == null) {

            if (root.scheme == "file") {

                val path = root.path.orEmpty()
                // Reserved characters become '_', so 'Rock/Pop?' is written as 'Rock_Pop_.m3u'.
                val safeName =
                    playlist.name
                        .replace(
                            Regex("[\\\\/:*?\"<>|]"),
                            "_"
                        ) +
                        ".$extension"

                // folder is the canonical root, reached as the parent of a placeholder child; any
                // name whose canonical path does not start with that root plus a separator is
                // refused.
                val folder =
                    File(
                        path,
                        "_"
                    ).parentFile?.canonicalFile

                val file =
                    File(
                        path,
                        safeName
                    )

                if (
                    folder == null ||
                    !file.canonicalPath.startsWith(
                        folder.path.trimEnd(File.separatorChar) + File.separator
                    )
                ) {
                    throw IOException(
                        "Playlist name '${playlist.name}' does not resolve inside the selected Playlists folder."
                    )
                }

                target =
                    file.toUri()

            } else {

                // The new document is created under the tree's root document, the id taken from
                // the tree segment of the stored URI.
                val parent =
                    treeDocument(root)
                        ?.let {
                            treeDocUri(
                                root,
                                it.treeId
                            )
                        }
                        ?: throw IOException(
                            "Could not resolve the selected Playlists folder: $root"
                        )

                syncLog("Create local playlist file name='${playlist.name}.$extension' parent=$parent")

                // MIME type follows the extension chosen above, so the provider sees the same
                // format the name carries.
                val mime =
                    when (extension) {
                        "zpl" -> "application/xml"
                        "m3u8" -> "application/vnd.apple.mpegurl"
                        else -> "audio/x-mpegurl"
                    }

                // createDocument returning null, when the provider does not create the file,
                // becomes an IOException.
                target =
                    DocumentsContract.createDocument(
                        resolver,
                        parent,
                        mime,
                        playlist.name
                            .replace(
                                Regex("[\\\\/:*?\"<>|]"),
                                "_"
                            ) +
                                ".$extension"
                    ) ?: throw IOException(
                        "The selected Playlists folder did not create ${playlist.name}.$extension."
                    )
            }
        }

/*
Only write entries that can be resolved from the
selected library.
*/
        val library =
            libraryUri(context)

        // The index is built here only when sync did not pass one; with no library set, all tracks
        // are passed on and resolvePath keeps only absolute paths.
        val index =
            when {
                library == null -> null
                libraryIndex == null -> buildLibraryIndex(resolver,library)
                else -> libraryIndex
            }

        // Tracks not found in the library are left out of the file but stay in the cache, which
        // saveInternal wrote before this call.
        val tracks = if (library != null && index != null) {
                playlist.tracks.filter {
                    resolveLibraryFile(library,it.path, index) != null
                }
            } else playlist.tracks

        val text = if (extension == "zpl") {
                buildZpl(playlist.name, tracks, library, index)
            } else {
                buildM3u(playlist.name, tracks, library, index)
            }

        // canWritePath only feeds the log line below and does not gate the write.
        val canWritePath =
            if (target.scheme == "file") {

                val path = target.path

                val parent =
                    path?.let {
                        File(it).parentFile
                    }

                parent?.canWrite() == true

            }else{

                true
            }

        val targetShortName =
            displayName(
                resolver,
                target
            )

        syncLog("Write playlist '${playlist.name}' format=$extension total=${playlist.tracks.size} onLibrary=${tracks.size} root=$root target=$targetShortName uri=$target canWritePath=$canWritePath")

        try {
            if (target.scheme == "file") {

                File(
                    target.path
                        ?: throw IOException(
                            "Resolved file URI has no path: $target"
                        )
                ).writeText(
                    text,
                    Charsets.UTF_8
                )

            } else {

                // Mode 'wt' truncates the document before writing, so a shorter playlist leaves no
                // trailing lines from the old one.
                resolver
                    .openOutputStream(
                        target,
                        "wt"
                    )
                    ?.writer(
                        Charsets.UTF_8
                    )
                    ?.buffered()
                    ?.use {
                        it.write(text)
                    }
                    ?: throw IOException(
                        "ContentResolver returned no output stream for $target"
                    )
            }

        } catch (exception: Exception) {

            // Logs the permission state as true or false on API 23 to 28 and as 'not-required'
            // elsewhere, then rethrows as IOException with the cause attached.
            val permissionResult =
                if (
                    Build.VERSION.SDK_INT in
                    Build.VERSION_CODES.M ..
                    Build.VERSION_CODES.P
                ) {

                    context.checkSelfPermission(
                        Manifest.permission
                            .WRITE_EXTERNAL_STORAGE
                    ) ==
                            PackageManager
                                .PERMISSION_GRANTED

                } else {

                    "not-required"
                }

            Log.e(SYNC_LOG, "Playlist write failed name='${playlist.name}' root=$root target=$target sdk=${Build.VERSION.SDK_INT} legacyWritePermission=$permissionResult", exception)

            throw IOException(
                "Could not write playlist '${playlist.name}'. Check storage permission and the selected folder.",
                exception
            )
        }

        syncLog("Playlist file '${playlist.name}' write finished elapsed=${elapsed(writeStart)}ms bytes=${text.toByteArray(Charsets.UTF_8).size}")
    }

    /**
     * Writes #EXTM3U, then for each resolvable track an #EXTINF line and its absolute path, all
     * with CRLF line ends. For example duration '215000', artist 'Band' and title 'Song' give
     * '#EXTINF:215,Band - Song'.
     */
    private fun buildM3u(
        name: String,
        tracks: List<SongTrack>,
        lib: Uri?,
        index: LibraryIndex?
    ): String {

        val content =
            StringBuilder()
                .append("#EXTM3U\r\n")

        tracks.forEach {
            val path =
                resolvePath(
                    lib,
                    it.path,
                    index
                ) ?: return@forEach

            // Milliseconds become whole seconds; a blank or non-numeric duration writes -1.
            val duration =
                it.duration
                    .toLongOrNull()
                    ?.div(1000)
                    ?: -1L

            content
                .append(
                    "#EXTINF:$duration,"
                )
                .append(
                    if (it.artist.isBlank()) {
                        it.title
                    } else {
                        "${it.artist} - ${it.title}"
                    }
                )
                .append("\r\n")
                .append(
                    path
                )
                .append("\r\n")
        }

        return content.toString()
    }

    /**
     * Builds SMIL-style XML whose title and media attributes parse reads back; itemCount is the
     * size of the list passed in.
     */
    private fun buildZpl(name: String, tracks: List<SongTrack>, lib: Uri?, index: LibraryIndex?): String {

        return buildString {

            append("<?zpl version=\"2.0\"?>\r\n")
            append("<smil>")
            append("<head><meta name=\"generator\" content=\"SongsDAV\"/><meta name=\"itemCount\" content=\"${tracks.size}\"/><title>"
                )
                .append(
                    xmlEscape(name)
                )
                .append("</title></head>")
            append("<body><seq>")

            tracks.forEach {

                val path =
                    resolvePath(
                        lib,
                        it.path,
                        index
                    )

                if (path != null) {
                    append(
                        "<media src=\"${
                            xmlEscape(path)
                        }\" " +
                                "albumTitle=\"${
                                    xmlEscape(it.album)
                                }\" " +
                                "trackTitle=\"${
                                    xmlEscape(it.title)
                                }\" " +
                                "trackArtist=\"${
                                    xmlEscape(it.artist)
                                }\" " +
                                "duration=\"${
                                    xmlEscape(it.duration)
                                }\"/>"
                    )
                }
            }

            append("</seq></body></smil>")
        }
    }

    /**
     * With no library, only absolute paths survive unchanged; with a library and index, the track
     * is mapped to its indexed file and rewritten as an absolute filesystem path; with a library
     * but no index, nothing resolves.
     */
    private fun resolvePath(lib: Uri?, path: String, index: LibraryIndex?): String? {

        if (lib == null)
            return if (path.startsWith("/")) path else null

        if (index != null) {
            return resolveLibraryFile(lib, path, index)?.let { match -> absoluteLibraryPath(lib, match.relativePath) }
        }

        return null
    }

    /**
     * relativePath always uses '/' separators, and displayName falls back to the last path
     * segment.
     */
    private data class IndexedLibraryFile(val uri: Uri, val relativePath: String, val displayName: String)

    /**
     * byPath keys lowercase relative paths with one file each, the later file winning on a
     * repeated key; byName groups files by lowercase display name so a name shared by several
     * files can be detected.
     */
    private data class LibraryIndex(val files: List<IndexedLibraryFile>, val byPath: Map<String, IndexedLibraryFile>, val byName: Map<String, List<IndexedLibraryFile>>)

    /**
     * Files whose relative path cannot be derived are left out of the index.
     */
    private fun buildLibraryIndex(resolver: ContentResolver, root: Uri) = libraryFiles(resolver, root).mapNotNull { file ->

        val relative =
            relativePath(root, file)
                ?: return@mapNotNull null

        IndexedLibraryFile(uri = file, relativePath = relative.replace('\\', '/'), displayName = displayName(resolver, file) ?: relative.substringAfterLast('/'))
    }.let { files ->
        LibraryIndex(files = files, byPath = files.associateBy { it.relativePath.lowercase() }, byName = files.groupBy { it.displayName.lowercase() })
    }

    /**
     * Tries the normalized relative path first, then a filename unique in the library. For example
     * '/storage/emulated/0/Music/Rock/Song.mp3' against a Music root normalizes to
     * 'Rock/Song.mp3'; if that key is missing but exactly one 'song.mp3' is indexed, that file is
     * returned.
     */
    private fun resolveLibraryFile(root: Uri, value: String, index: LibraryIndex): IndexedLibraryFile? {

        val normalized =
            normalizeRelativePath(value, root)
                .replace('\\', '/')

        index.byPath[normalized.lowercase()]?.let {
            return it
        }

        val name =
            normalized.substringAfterLast('/').substringAfterLast('\\')

        return index.byName[name.lowercase()]?.singleOrNull()
    }

    /**
     * file: roots join directly. Tree roots map the tree id 'volume:inside' to a storage path:
     * primary to /storage/emulated/0, home to its Documents folder, any other volume to
     * /storage/<volume>. For example tree id 'primary:Music' with 'Rock/Song.mp3' gives
     * /storage/emulated/0/Music/Rock/Song.mp3; without a tree id the relative path is returned.
     */
    private fun absoluteLibraryPath(root: Uri, relativePath: String): String {

        if (root.scheme == "file") {
            return File(root.path.orEmpty(), relativePath).absolutePath
        }

        return try {

            treeDocument(root)?.let { ids ->
                val volume = ids.treeId.substringBefore(':')
                val inside = ids.treeId.substringAfter(':', "")
                val storage = when {
                    volume.equals("primary", true) -> "/storage/emulated/0"
                    volume.equals("home", true) -> "/storage/emulated/0/Documents"
                    else -> "/storage/$volume"
                }
                File(
                    File(
                        storage,
                        inside
                    ),
                    relativePath
                ).absolutePath
            } ?: relativePath

        } catch (_: Exception) {
            relativePath
        }
    }

    /**
     * Depth-first walk that returns only non-directory entries; any entry named Archived or
     * Playlist Archived, in any case, is skipped, so a folder with that name is not descended
     * into.
     */
    private fun libraryFiles(resolver: ContentResolver, root: Uri): List<Uri> = buildList {
        fun walk(parent: Uri) {

            children(resolver, parent).forEach { child ->

                val name =
                    displayName(
                        resolver,
                        child
                    )
                        ?: return@forEach

/*
Archived folders are not indexed.
*/
                if (
                    name.equals(
                        "Archived",
                        true
                    ) ||

                    name.equals(
                        "Playlist Archived",
                        true
                    )
                ) {
                    return@forEach
                }

                if (isDirectory(resolver, child)) {
                    walk(child)
                } else {
                    add(child)
                }
            }
        }

        walk(root)
    }

    /**
     * A document is a directory when its MIME type is the DocumentsContract directory type; a
     * failed query counts as a file.
     */
    private fun isDirectory(resolver: ContentResolver, uri: Uri): Boolean = if (uri.scheme == "file") {

        File(uri.path.orEmpty()).isDirectory
    } else {

        resolver.query(uri, arrayOf("mime_type"), null,null,null)?.use { c ->

            c.moveToFirst() && c.getString(0) == "vnd.android.document/directory"

        } ?: false
    }

    /**
     * Returns the path of file below root with '/' separators, or null when a tree URI lacks ids.
     */
    private fun relativePath(root: Uri, file: Uri): String? {

/*
Plain files are relative to the root path;
tree documents are relative to the tree's
document id.
*/
        if (root.scheme == "file") {

            val rootPath =
                File(root.path.orEmpty()).absolutePath.trimEnd(
                    File.separatorChar
                ) + File.separator

            val filePath =
                File(file.path.orEmpty()).absolutePath

            return if (filePath.startsWith(rootPath, true)) {
                filePath.substring(rootPath.length).replace('\\','/')
            } else File(filePath).name
        }

        // The inner return null exits relativePath directly; runCatching turns any other exception
        // into null.
        return runCatching {

            val treeRoot = treeDocument(root)?.treeId

            val treeFile = treeDocument(file)?.documentId

            if (treeRoot == null || treeFile == null) {
                return null
            }

            // Strips the root's part after ':' from the document's; for example tree
            // 'primary:Music' and document 'primary:Music/Rock/Song.mp3' give 'Rock/Song.mp3', and
            // a root with nothing after ':' keeps the document's whole inside part.
            val rootInside =
                treeRoot.substringAfter(':', "")

            val fileInside =
                treeFile.substringAfter(':', "")

            if (rootInside.isBlank()) fileInside
            else fileInside.removePrefix(rootInside.trimEnd('/') + "/")

        }.getOrNull()
    }

    /**
     * Turns a stored track path into a library-relative one: an absolute path under the library's
     * absolute root loses that prefix, any other absolute path under a file: root shrinks to its
     * filename, and anything else only loses leading slashes. For example root
     * /storage/emulated/0/Music and '/storage/emulated/0/Music/Rock/A.mp3' give 'Rock/A.mp3'.
     */
    private fun normalizeRelativePath(value: String, root: Uri): String {

        val path = value.replace('\\','/').trim()
        val rootPath = absoluteLibraryRoot(root)

        if (path.startsWith("/") && rootPath != null && path.startsWith(rootPath.trimEnd('/') + "/", true)) {
            return path.removePrefix(rootPath.trimEnd('/') + "/")
        }

        if (root.scheme == "file" && path.startsWith("/")) {
            return path.substringAfterLast('/')
        }

        return path.trimStart('/')
    }

    /**
     * Same volume mapping as absoluteLibraryPath without a relative part; null when the URI has no
     * tree id or the mapping throws.
     */
    private fun absoluteLibraryRoot(root: Uri): String? {

        if (root.scheme == "file") return root.path

        return try {
            treeDocument(root)?.let { ids ->
                val volume  = ids.treeId.substringBefore(':')
                val inside = ids.treeId.substringAfter(':', "")
                val storage = when {
                    volume.equals("primary", true) -> "/storage/emulated/0"

                    volume.equals("home", true) -> "/storage/emulated/0/Documents"
                    else -> "/storage/$volume"
                }
                File(storage, inside).absolutePath
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads tags only for fields blank in old; when the source cannot be opened, old is returned
     * unchanged. path becomes the file's display name, so callers restore the path they need.
     */
    private fun metadata(context: Context, uri: Uri, old: SongTrack): SongTrack {

        val resolver =
            context.contentResolver

        val retriever =
            MediaMetadataRetriever()

        return try {

            retriever.setDataSource(
                context,
                uri
            )

            old.copy(
                path =
                    displayName(
                        resolver,
                        uri
                    )
                        ?: old.path,

                title =
                    old.title.ifBlank {
                        retriever
                            .extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_TITLE
                            )
                            .orEmpty()
                    },

                artist =
                    old.artist.ifBlank {
                        retriever
                            .extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ARTIST
                            )
                            .orEmpty()
                    },

                album =
                    old.album.ifBlank {
                        retriever
                            .extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ALBUM
                            )
                            .orEmpty()
                    },

                duration =
                    old.duration.ifBlank {
                        retriever
                            .extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION
                            )
                            .orEmpty()
                    }
            )

        } catch (_: Exception) {
            old
        } finally {

            // Errors while releasing the retriever are ignored so they cannot replace the result
            // or the original exception.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Tracks from a come first, so on a sameTrack match the entry from a is kept.
     */
    private fun merge(a: List<SongTrack>, b: List<SongTrack>) = dedupe(a + b).toMutableList()

    /**
     * Keeps the first occurrence per sameTrack, comparing each input against every kept track, so
     * cost grows with the square of the list length.
     */
    private fun dedupe(input: List<SongTrack>) = buildList<SongTrack> {

        input.forEach { track ->

            if (none { it.sameTrack(track) }) {
                add(track)
            }
        }
    }

    /**
     * Tracks match when their filenames are equal ignoring case and either path has no folder or
     * their parent folder names match, or when this track has a title and both title/artist keys
     * are equal. For example 'Rock/Song.mp3' matches 'song.mp3' but not 'Pop/Song.mp3' unless the
     * tags agree.
     */
    internal fun SongTrack.sameTrack(other: SongTrack): Boolean {

        val left =
            path.replace('\\', '/')
                .trim('/')
                .split('/')

        val right =
            other.path.replace('\\', '/')
                .trim('/')
                .split('/')

        val samePath =
            left.last()
                .equals(
                    right.last(),
                    true
                ) &&
                    (left.size == 1 ||
                            right.size == 1 ||
                            left.getOrNull(left.size - 2)
                                .equals(
                                    right.getOrNull(right.size - 2),
                                    true
                                ))

        return samePath ||
                    (
                            title.isNotBlank() &&
                                    titleArtist(
                                        this
                                    ) ==
                                    titleArtist(
                                        other
                                    )
                            )
    }

    /**
     * Lowercase parent folder plus filename; for example 'A/Rock/Song.mp3' gives 'rock/song.mp3',
     * and a bare name stays a single segment.
     */
    private fun trackKey(path: String): String {

        val parts =
            path.replace('\\', '/')
                .trimEnd('/')
                .split('/')
                .takeLast(2)

        return parts.joinToString("/")
            .lowercase()
    }

    /**
     * Builds the key from the track's title and artist using the overload below.
     */
    private fun titleArtist(t: SongTrack): String =

        titleArtist(t.title, t.artist)

    /**
     * Trims both parts, collapses whitespace runs to one space, joins them with no separator and
     * lowercases; for example 'Song  A' and 'Band' give 'song aband'.
     */
    private fun titleArtist(title: String, artist: String): String =

        (title.trim()
            .replace(
                Regex("\\s+"),
                " "
            ) +
                artist.trim()
                    .replace(
                        Regex("\\s+"),
                        " "
                    ))
        .lowercase()

    /**
     * Lists direct children of a folder: file: roots through listFiles, empty when the directory
     * cannot be read; tree URIs through the provider's children query for the URI's document id;
     * any other URI yields an empty list.
     */
    private fun children(resolver: ContentResolver, tree: Uri): List<Uri> {

        if (
            tree.scheme == "file"
        ) {

            val root =
                File(
                    tree.path.orEmpty()
                )

            return root.listFiles()
                ?.filter {
                    it.isFile ||
                            it.isDirectory
                }
                ?.map { file ->
                    file.toUri()
                }
                .orEmpty()
        }

        val ids =
            treeDocument(tree)
                ?: return emptyList()

        // Builds the children URI by hand as tree/<treeId>/document/<documentId>/children under
        // the tree's scheme and authority.
        val childUri =
            Uri.Builder()
                .scheme(tree.scheme)
                .authority(tree.authority)
                .appendPath("tree")
                .appendPath(
                    ids.treeId
                )
                .appendPath(
                    "document"
                )
                .appendPath(
                    ids.documentId
                )
                .appendPath(
                    "children"
                )
                .build()

        return mutableListOf<Uri>().also { out ->

            resolver.query(
                childUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
                ),
                null,
                null,
                null
            ).use { cursor ->

                while (
                    cursor != null &&
                    cursor.moveToNext()
                ) {

                    // Each child keeps the parent's tree id, so later queries on it use the same
                    // tree grant.
                    out += treeDocUri(
                        tree,
                        cursor.getString(0)
                    )
                }
            }
        }
    }

    /**
     * When treeUri has no tree segment, docId is used as the tree id as well.
     */
    private fun treeDocUri(treeUri: Uri, docId: String): Uri {
        val treeId =
            treeDocument(treeUri)?.treeId ?: docId

        return Uri.Builder()
            .scheme(treeUri.scheme)
            .authority(treeUri.authority)
            .appendPath("tree")
            .appendPath(
                treeId
            )
            .appendPath("document")
            .appendPath(
                docId
            )
            .build()
    }

    private data class TreeDocumentIds(val treeId: String, val documentId: String)

    /**
     * Reads the ids from the path segments after 'tree' and 'document'; without a document segment
     * the tree id is used, which addresses the tree's root. Segments arrive decoded, so
     * 'primary%3AMusic' yields 'primary:Music'.
     */
    private fun treeDocument(uri: Uri): TreeDocumentIds? {

        val segments =
            uri.pathSegments

        val treeIndex =
            segments.indexOf(
                "tree"
            )

        if (treeIndex < 0 || treeIndex + 1 >= segments.size) {
            return null
        }

        val treeId =
            segments[
                treeIndex + 1
            ]

        val documentIndex =
            segments.indexOf(
                "document"
            )

        val documentId =
            if (
                documentIndex >= 0 &&
                documentIndex + 1 < segments.size
            ) {
                segments[
                    documentIndex + 1
                ]
            } else {
                treeId
            }

        return TreeDocumentIds(
            treeId,
            documentId
        )
    }

    /**
     * Returns null when the provider query fails or finds no row.
     */
    private fun displayName(resolver: ContentResolver, uri: Uri): String? =

        if (uri.scheme == "file") {

            File(
                uri.path.orEmpty()
            ).name

        } else {

            resolver.query(
                    uri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME
                    ),
                    null,
                    null,
                    null
                )?.use { c ->

                    if (!c.moveToFirst()) {
                        null
                    } else {
                        c.getString(
                            0
                        )
                    }

                }
            }

    /**
     * Reads the whole document as UTF-8; a stream that cannot be opened gives an empty string,
     * which parse turns into a playlist with no tracks.
     */
    private fun read(resolver: ContentResolver, file: Uri) = resolver.openInputStream(file)?.reader(Charsets.UTF_8)?.buffered()?.use { it.readText() } ?: ""

    /**
     * '&' is replaced first so the entities added by the later replacements are not escaped again.
     */
    internal fun xmlEscape(s: String) = s.replace(
        "&",
        "&amp;"
    )
        .replace("<",
        "&lt;"
    )
        .replace(
        ">",
        "&gt;"
    )
        .replace(
        "\"",
        "&quot;"
    )

    /**
     * Backslash is escaped first so the backslashes added for newline, comma and semicolon are not
     * doubled; for example 'Rock, Pop' becomes 'Rock\, Pop'.
     */
    internal fun icsEscape(s: String) = s.replace("\\",
        "\\\\"
    )
        .replace("\n",
        "\\n"
    )
        .replace(",",
            "\\,"
        )
        .replace(
            ";",
            "\\;"
        )

    /**
     * Reverses icsEscape and also accepts the upper-case '\N' form for a newline.
     */
    private fun String.icsUnescape() = replace("\\n","\n"
    )
        .replace("\\N","\n"
        )
        .replace("\\,",
            ","
        )
        .replace(
            "\\;",
            ";"
        )
        .replace("\\\\",
            "\\"
        )

    /**
     * Matches only the extension of the chosen format; any other format value, empty included,
     * means .m3u.
     */
    private fun isPlaylistExtension(filename: String, format: String)= when (format.lowercase()) {
        "zpl" -> filename.endsWith(".zpl",true)
        "m3u8" -> filename.endsWith(".m3u8",true)
        else -> filename.endsWith(".m3u",true)
    }

    /**
     * Helper reused across calls; set only by db.
     */
    private var songDb: SongDb? = null

    /**
     * Application context the current helper was built for, compared by identity in db.
     */
    private var songDbContext: Context? = null

    // One open helper for the application, so its connection is reused and not leaked.
    @Synchronized
    private fun db(context: Context): SongDb {
        val app = context.applicationContext
        // A different application context instance replaces the helper; otherwise the existing one
        // is returned.
        if (songDbContext !== app) {
            songDb = SongDb(app)
            songDbContext = app
        }
        return songDb!!
    }

    /**
     * Lazily built shared client: modern TLS with every enabled suite and version plus cleartext,
     * retry on connection failure, a 10 s connect, a 20 s read and a 45 s whole-call limit, shared
     * by every request.
     */
    private val http by lazy {

        val spec =
            ConnectionSpec.Builder(
                ConnectionSpec.MODERN_TLS
            )
                .allEnabledCipherSuites()
                .allEnabledTlsVersions()
                .build()

        OkHttpClient.Builder()
            .connectionSpecs(
                listOf(
                    spec,
                    ConnectionSpec.CLEARTEXT
                )
            )
            .retryOnConnectionFailure(
                true
            )
            .connectTimeout(
                10,
                TimeUnit.SECONDS
            )
            .readTimeout(
                20,
                TimeUnit.SECONDS
            )
            .callTimeout(
                45,
                TimeUnit.SECONDS
            )
            .build()
    }
}
