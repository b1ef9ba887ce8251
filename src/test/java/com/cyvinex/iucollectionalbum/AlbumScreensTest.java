/*
 * Robolectric tests of the album screens. Tapping a track reads its file's tags in a background
 * task and shows them in dialog 2, with progress dialog 3 shown while waiting. If no result
 * arrives within INFO_TIMEOUT_MILLIS, a fallback with only the title and description is shown
 * instead. Each test starts a screen through ScreenHost, creates an empty track1.mp3 in the app's
 * files directory and registers fake tags by path with ShadowMediaMetadataRetriever, so the file's
 * bytes never matter. AsyncTask work is run inline or held back, and the main looper is idled by
 * hand. The last test checks the playlist saved on first start and loaded on the second.
 */
package com.cyvinex.iucollectionalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

	@Before
	public void setUp() {
		// Each test has its own application: screens of earlier tests must not receive its broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The ExpansionTask runs when executed; its result is posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Taps the first track ("Track 1", file track1.mp3) and runs the main looper. */
	private static AlbumActivity tapFirstTrack(final AlbumActivity activity) {
		// performItemClick with a null view and id 0 only needs the position, and position 0 is
		// the first track in the adapter.
		activity.getListView().performItemClick(null, 0, 0);
		// Idling delivers the task's posted result and any dialog or toast it shows, but messages
		// delayed into the future, such as the timeout fallback, stay pending.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Writes the first track's file with tags, taps the track and returns dialog 2's text. */
	private static String trackInfo(final Class<? extends AlbumActivity> screen) throws Exception {
		final AlbumActivity activity = ScreenHost.start(screen);
		final File file = new File(activity.getFilesDir(), "track1.mp3");
		// The file must exist, because a missing file takes the toast path; its content is
		// irrelevant since the shadow answers by path.
		new FileOutputStream(file).close();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_TITLE, "A title");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "An artist");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ALBUM, "An album");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_GENRE, "A genre");
		return dialogText(tapFirstTrack(activity));
	}

	/** Dialog 2's title and message; the progress dialog (3) must be gone. */
	private static String dialogText(final AlbumActivity activity) {
		// Checking that the progress dialog is gone first proves the result replaced it rather
		// than appearing alongside it.
		assertNull(shadowOf(activity).getDialogById(3));
		final AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		// Title and message are joined by "|" so that one string can be compared; the message
		// lines are artist, album and genre, then a last line chosen by the screen.
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void screen471013ShowsTrackInfo() throws Exception {
		// The dialog title comes from the track list, not from the file's title tag, and the last
		// line is the track's description.
		assertEquals("Track 1|An artist\nAn album\nA genre\nFirst track", trackInfo(Audio471013.class));
	}

	@Test
	public void screen472452ShowsTrackInfo() throws Exception {
		assertEquals("Track 1|An artist\nAn album\nA genre\nFirst track", trackInfo(Audio472452.class));
	}

	@Test
	public void screen472455ShowsTrackInfo() throws Exception {
		// This screen shows the file's title, artist and album, but no genre.
		assertEquals("Track 1|A title\nAn artist\nAn album\nFirst track", trackInfo(Audio472455.class));
	}

	@Test
	public void screen472457ShowsTrackInfo() throws Exception {
		// On this screen the last line is the file name rather than the description.
		assertEquals("Track 1|An artist\nAn album\nA genre\ntrack1.mp3", trackInfo(Audio472457.class));
	}

	@Test
	public void screen472459ShowsTrackInfo() throws Exception {
		assertEquals("Track 1|An artist\nAn album\nA genre\nFirst track", trackInfo(Audio472459.class));
	}

	@Test
	public void screen472461ShowsTrackInfo() throws Exception {
		assertEquals("Track 1|An artist\nAn album\nA genre\ntrack1.mp3", trackInfo(Audio472461.class));
	}

	@Test
	public void withoutResultBeforeTimeoutFallbackShowsTitleAndDescription() throws Exception {
		// Executed tasks are dropped here, so no result ever arrives and only the timeout can
		// produce dialog 2.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		final AlbumActivity activity = tapFirstTrack(ScreenHost.start(Audio471013.class));
		assertNull(shadowOf(activity).getDialogById(2));
		// Advancing the paused clock by exactly INFO_TIMEOUT_MILLIS fires the fallback, which
		// shows just the title and description.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlbumActivity.INFO_TIMEOUT_MILLIS));
		assertEquals("Track 1|First track", dialogText(activity));
	}

	@Test
	public void missingFileShowsToastAndNoTrackInfo() throws Exception {
		// No file is written, so the read fails: the screen shows a toast and removes the progress
		// dialog.
		final AlbumActivity activity = tapFirstTrack(ScreenHost.start(Audio471013.class));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		// The fallback was taken off too: no dialog 2 after the timeout either.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlbumActivity.INFO_TIMEOUT_MILLIS));
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void unreadableFileIsReportedAndDestroyedScreenGetsNothing() throws Exception {
		// The activity is built through a controller so that the test can destroy it later;
		// runStartedServices then runs the services the screen started.
		final ActivityController<Audio471013> controller = Robolectric.buildActivity(Audio471013.class).setup();
		ScreenHost.runStartedServices();
		final Audio471013 activity = controller.get();
		final File file = new File(activity.getFilesDir(), "track1.mp3");
		new FileOutputStream(file).close();
		// The shadow throws for this data source, so the read fails even though the file exists,
		// and the screen records the file name in failedFileName.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException());
		tapFirstTrack(activity);
		assertEquals("track1.mp3", activity.failedFileName);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// Cancelled by onDestroy: onError(-2) alone, which the screen ignores, and no toast.
		final List<Runnable> pending = new ArrayList<Runnable>();
		// The second read is collected in pending instead of run, so the activity can be destroyed
		// before the task runs.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		activity.failedFileName = null;
		ShadowToast.reset();
		tapFirstTrack(activity);
		controller.destroy();
		// Running the held task after destroy shows that the late result is dropped:
		// failedFileName stays null and no toast appears.
		pending.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.failedFileName);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the adapter's items in order; the next test compares them with the track_titles
	 * array.
	 */
	private static List<Object> tracks(final AlbumActivity activity) {
		final ListAdapter adapter = activity.getListAdapter();
		final List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(adapter.getItem(i));
		return titles;
	}

	@Test
	public void firstRunSavesTheArraysPlaylistAndSecondStartLoadsIt() throws Exception {
		final AlbumActivity first = ScreenHost.start(Audio471013.class);
		final List<Object> titles = Arrays.asList((Object[]) first.getResources().getStringArray(R.array.track_titles));
		assertEquals(titles, tracks(first));
		// The first start writes 471013.playlist to the app's files directory and leaves SAVED as
		// the manager's stored status.
		assertTrue(first.getFileStreamPath("471013.playlist").exists());
		assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.getStatus(first));

		// Clearing the in-memory playlist forces the second start to read the saved file, which
		// leaves the status FRESH.
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		final AlbumActivity second = ScreenHost.start(Audio471013.class);
		assertEquals(titles, tracks(second));
		assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(second));
	}
}
