/*
 * Drives LocalMusicActivity under Robolectric against folders of 16-byte files built by
 * MusicFolder. It covers the library scan, search, likes, deletion, lyrics, playback moving from
 * one folder to the next, and clearing recent tracks. Most tests first store a library root and
 * the scan-on-open flag in "local_music_prefs", grant the audio permission and open the activity,
 * then poll with MusicFolder.idleUntil until the scan settles. Playback tests build
 * LocalMusicPlaybackService through a ServiceController and check the shared
 * PlaybackController.state, which the activity also follows.
 */
package com.fenvevia.qiangu.launcher.localmusic

import android.Manifest
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.localmusic.LocalMusicState
import app.localmusic.LocalMusicUtils
import app.localmusic.PlaybackController
import app.localmusic.RepeatMode
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalMusicActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every service controller a test builds is added here, and stopServices destroys them all
     * after the test, so no service of one test keeps running into the next.
     */
    private val services = ArrayList<ServiceController<LocalMusicPlaybackService>>()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /**
     * setup() takes the activity through create, start and resume. idleUntil with a condition that
     * is already true runs the main looper exactly once, so work posted during setup has run
     * before the test looks at the activity.
     */
    private fun open(): LocalMusicActivity =
        Robolectric.buildActivity(LocalMusicActivity::class.java).setup().get().also { MusicFolder.idleUntil { true } }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly.
     * Children are visited in index order, and null comes back when nothing matches. Tabs and
     * buttons are found by their labels this way.
     */
    private fun View.withText(text: String): View? {
        if (this is TextView && this.text == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
        return null
    }

    @Test
    fun opensWithItsLibraryPage() {
        val activity = open()
        assertNotNull(activity.findViewById<TextView>(2131297960))
        // The companion's activityRef must point at this very activity once setup has finished.
        assertEquals(activity, LocalMusicActivity.activityRef?.get())
    }

    /** Opens the player after choosing [folder] as the library root, with the scan on opening. */
    private fun openScanned(folder: MusicFolder): LocalMusicActivity {
        // The root and the scan flag have to be stored before open(), because the scan runs when
        // the activity opens. commit writes them synchronously.
        context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit()
            .putString("folder_roots", folder.dir.path).putBoolean("scan_on_open", true).commit()
        // Granted on the application shadow before opening, so the permission is already held when
        // the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val activity = open()
        // Waits until the activity lists exactly the folder's paths, in sorted order, and the
        // shared scanning flag is clear. idleUntil gives up after 5 s, so a scan that never
        // settles lets the test go on to fail at its asserts.
        MusicFolder.idleUntil { activity.tracks.map { it.path } == folder.tracks.mapNotNull { it.path }.sorted() && !LocalMusicState.scanning.get() }
        return activity
    }

    @Test
    fun theScanOnOpenListsTheAudioFilesOfTheChosenFolder() {
        // The names are given as "b", "a" but are expected back as a, b: the list is sorted, not
        // kept in creation order.
        val folder = MusicFolder(context, "b", "a")
        // A text file and a dot-prefixed mp3 are added beside the two tracks. The two-title result
        // shows that the scan skips both.
        File(folder.dir, "notes.txt").writeText("x")
        File(folder.dir, ".hidden.mp3").writeBytes(ByteArray(4))
        val activity = openScanned(folder)
        assertEquals(listOf("a", "b"), activity.tracks.map { it.title })
        assertEquals(activity.getString(R.string.local_music_count, 2), activity.statusView.text.toString())
    }

    @Test
    fun aSearchedTrackTappedStartsThePlaybackServiceOnIt() {
        val folder = MusicFolder(context, "alpha", "beta", "gamma")
        val activity = openScanned(folder)
        // Typing "bet" filters the list down to the one title that contains it, so row 0 is beta,
        // which is folder.tracks[1].
        activity.searchField.setText("bet")
        assertEquals(listOf("beta"), activity.tracks.map { it.title })

        activity.trackAdapter.onItemClick(0)
        // The tap starts the service with an intent, and the shadow application records it. The
        // test replays that intent into a service it builds itself, with flags 0 and start id 1.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(LocalMusicPlaybackService.ACTION_PLAY_QUEUE, intent.action)
        services += Robolectric.buildService(LocalMusicPlaybackService::class.java, intent).create().startCommand(0, 1)
        MusicFolder.idleUntil { PlaybackController.state.playing }
        // Both the controller and the adapter's playingKey must name beta, which shows that the
        // list follows playback.
        assertEquals(folder.tracks[1].key, PlaybackController.state.key)
        assertEquals(folder.tracks[1].key, activity.trackAdapter.playingKey)
    }

    @Test
    fun theLikeButtonPutsThePlayingTrackOnTheLikedTabAndTakesItOff() {
        val folder = MusicFolder(context, "song", "other")
        val activity = openScanned(folder)
        // The service is created without a start command. playQueue then gives it both tracks,
        // starting at index 1, "other".
        services += Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        LocalMusicUtils.playQueue(context, folder.tracks, 1, emptyList(), 0, RepeatMode.NONE)
        MusicFolder.idleUntil { PlaybackController.state.key == folder.tracks[1].key }
        val root = activity.window.decorView
        // ♡ labels the like button while the track is not liked and ♥ once it is, as the final
        // assert confirms.
        root.withText("♡")!!.performClick()
        // After the like, switching to the liked tab must list only the playing track.
        root.withText(activity.getString(R.string.local_music_tab_liked))!!.performClick()
        MusicFolder.idleUntil { activity.tracks.isNotEmpty() }
        assertEquals(listOf("other"), activity.tracks.map { it.title })

        // Unliking while the liked tab is still shown empties that tab without any further
        // navigation.
        root.withText("♥")!!.performClick()
        MusicFolder.idleUntil { activity.tracks.isEmpty() }
        assertEquals(emptyList<String>(), activity.tracks.map { it.title })
        assertEquals("♡", activity.likeButton.text.toString())
    }

    @Test
    fun deletingThePlayingTrackRemovesItsFileMovesOnAndDropsItFromTheList() {
        val folder = MusicFolder(context, "a", "b", "c")
        val activity = openScanned(folder)
        services += Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        // The queue is the activity's own sorted list, so index 1 is "b".
        LocalMusicUtils.playQueue(context, activity.tracks, 1, emptyList(), 0, RepeatMode.NONE)
        MusicFolder.idleUntil { PlaybackController.state.key == folder.tracks[1].key }

        // The confirm button of the track menu's delete dialog.
        app.actions.LocalMusicAction(activity, 1, activity.tracks[1]).onClick(null, 0)
        // Waits for two things at once: the list has shrunk to two, and playback has moved to "c",
        // the track after the deleted one.
        MusicFolder.idleUntil { activity.tracks.size == 2 && PlaybackController.state.key == folder.tracks[2].key }
        // The file itself must be gone from disk, not just its row.
        assertEquals(false, File(folder.tracks[1].path!!).exists())
        assertEquals(folder.tracks[2].key, PlaybackController.state.key)
        assertEquals(listOf("a", "c"), activity.tracks.map { it.title })
    }

    @Test
    fun theLyricsPageShowsTheLrcBesideThePlayingTrack() {
        val folder = MusicFolder(context, "song")
        // The .lrc file shares the track's base name and sits beside it. The expected texts show
        // that the [mm:ss.xx] time tags are stripped from what the page displays.
        File(folder.dir, "song.lrc").writeText("[00:01.00]First line\n[00:04.00]Second line\n")
        services += Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        LocalMusicUtils.playQueue(context, folder.tracks, 0, emptyList(), 0, RepeatMode.NONE)
        // Playback starts before the activity is opened, so the activity has to pick up a track
        // that is already playing.
        val activity = open()
        assertEquals(folder.tracks[0].key, PlaybackController.state.key)

        activity.window.decorView.withText(activity.getString(R.string.local_music_page_lyrics))!!.performClick()
        MusicFolder.idleUntil { activity.displayedItems.isNotEmpty() }
        assertEquals(listOf("First line", "Second line"), activity.displayedItems.map { it.text })
    }

    @Test
    fun theLyricsPageShowsLyricsKeptInTheFilesUtf16CommentFrame() {
        val folder = MusicFolder(context, "song")
        val text = "[00:01.00]First line\n[00:04.00]Second line\n"
        // Builds an ID3v2.3 COMM frame body by hand: encoding byte 1 (UTF-16 with a byte order
        // mark), a three-letter language code, the description in UTF-16, a two-byte zero
        // terminator, then the LRC text in UTF-16. Java's UTF-16 encoder writes the byte order
        // mark at the start of each string.
        val data = byteArrayOf(1) + "eng".toByteArray(Charsets.ISO_8859_1) + "lyrics".toByteArray(Charsets.UTF_16) +
            byteArrayOf(0, 0) + text.toByteArray(Charsets.UTF_16)
        // The frame header is a four-byte ID, then the body size as four big-endian bytes
        // (ByteBuffer's default order), then two zero flag bytes.
        val frame = "COMM".toByteArray(Charsets.ISO_8859_1) + java.nio.ByteBuffer.allocate(4).putInt(data.size).array() +
            byteArrayOf(0, 0) + data
        // The tag size covers the frame plus the 10 padding bytes written below, but not the
        // 10-byte tag header.
        val size = frame.size + 10
        // "ID3" is followed by version 3.0, no flags, and the size as a synchsafe integer: four
        // bytes of 7 bits each, highest first. For example, a size of 200 gives 0, 0, 1, 72.
        val header = "ID3".toByteArray(Charsets.ISO_8859_1) + byteArrayOf(3, 0, 0) +
            intArrayOf(21, 14, 7, 0).map { (size shr it and 0x7F).toByte() }.toByteArray()
        // There is no .lrc file here, so the lyrics can only come from the frame.
        File(folder.tracks[0].path!!).writeBytes(header + frame + ByteArray(10))
        services += Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        LocalMusicUtils.playQueue(context, folder.tracks, 0, emptyList(), 0, RepeatMode.NONE)
        val activity = open()

        activity.window.decorView.withText(activity.getString(R.string.local_music_page_lyrics))!!.performClick()
        MusicFolder.idleUntil { activity.displayedItems.isNotEmpty() }
        assertEquals(listOf("First line", "Second line"), activity.displayedItems.map { it.text })
    }

    @Test
    fun aFolderPlayedToItsEndGoesOnToTheNextFolder() {
        val root = MusicFolder(context).dir
        // Lays out root/A with a1, a2 and a3, and root/B with b1. Each file is 16 bytes, and its
        // subfolder is created first.
        for (name in listOf("A/a1", "A/a2", "A/a3", "B/b1")) File(root, "$name.mp3").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(16))
        // a3 is hidden: the folder's list leaves it out, as the other lists do.
        context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit()
            .putString("folder_roots", root.path).putBoolean("scan_on_open", true)
            .putString("track_hidden", LocalMusicState.normalizePath(File(root, "A/a3.mp3").path).lowercase()).commit()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val activity = open()
        // Three tracks rather than four shows that hidden a3 is left out of the library as well.
        MusicFolder.idleUntil { activity.tracks.size == 3 && !LocalMusicState.scanning.get() }
        // The controller is kept for destruction, and the service itself is kept to reach its
        // player later.
        val service = Robolectric.buildService(LocalMusicPlaybackService::class.java).create().also { services += it }.get()

        activity.window.decorView.withText(activity.getString(R.string.local_music_tab_folders))!!.performClick()
        MusicFolder.idleUntil { activity.folders.any { it.endsWith("/A") } }
        // Folder rows are matched by path suffix because the test does not rely on their order.
        activity.listAdapter!!.onRowClick(activity.folders.indexOfFirst { it.endsWith("/A") })
        MusicFolder.idleUntil { activity.tracks.size == 2 }
        assertEquals(listOf("a1", "a2"), activity.tracks.map { it.title })
        // Row 1 of A's list is a2, the last track of A that is visible.
        activity.trackAdapter.onItemClick(1)
        MusicFolder.idleUntil { PlaybackController.state.currentTrack()?.title == "a2" }

        // Firing the shadow player's completion listener ends a2 immediately. With a3 hidden, the
        // next track has to come from folder B, and playback must keep going.
        shadowOf(service.player!!.player).invokeCompletionListener()
        MusicFolder.idleUntil { PlaybackController.state.currentTrack()?.title == "b1" }
        assertEquals("b1", PlaybackController.state.currentTrack()?.title)
        assertEquals(true, PlaybackController.state.playing)
    }

    @Test
    fun clearingRecentOnTheSettingsPageEmptiesTheRecentTab() {
        val folder = MusicFolder(context, "song")
        val activity = openScanned(folder)
        services += Robolectric.buildService(LocalMusicPlaybackService::class.java).create()
        LocalMusicUtils.playQueue(context, folder.tracks, 0, emptyList(), 0, RepeatMode.NONE)
        MusicFolder.idleUntil { PlaybackController.state.key == folder.tracks[0].key }
        val root = activity.window.decorView
        root.withText(activity.getString(R.string.local_music_tab_recent))!!.performClick()
        MusicFolder.idleUntil { activity.tracks.isNotEmpty() }
        assertEquals(listOf("song"), activity.tracks.map { it.title })

        root.withText(activity.getString(R.string.local_music_page_settings))!!.performClick()
        root.withText(activity.getString(R.string.local_music_setting_clear_recent))!!.performClick()
        // Going back to the library page shows the recent tab again, which must now be empty.
        root.withText(activity.getString(R.string.local_music_page_library))!!.performClick()
        MusicFolder.idleUntil { activity.tracks.isEmpty() }
        assertEquals(emptyList<String>(), activity.tracks.map { it.title })
    }
}
