/*
 * Drives MainActivity's playback: the recitation dialog, play and pause, where each verse's audio
 * is taken from, moving verse by verse and into the next chapter, the downloads queued ahead of
 * play, and player errors. Because of the one-second verse and the 100 ms preparation, elapse(100)
 * reaches STARTED and about 1100 ms moves one verse on. Sources are compared as DataSource values,
 * which are either stream addresses under URL, downloaded file paths or asset offsets.
 */
package com.ralvevex.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralvevex.quran.MainActivity.MP_STATE;
import com.ralvevex.quranful.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's media player stands in for the device's: every data source holds a verse of one
 * second that takes 100 ms to prepare, and asset files are told apart by their offset.
 */
public class RecitationJobsTest extends MainActivityDriver {
	static final String URL = "http://localhost:8080/";

	@Before
	public void mediaPlayer() {
		// This is set before every test. playerErrorShowsAToastAndStays replaces it with a
		// provider that also fails.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 100));
		// A bundled asset is identified by its start offset, so the test opens the same asset to
		// get the expected value.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	void elapse(int milliseconds) {
		// Advances the main looper's clock and runs the player callbacks that fall inside the
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	void play() {
		menu(R.id.action_play_pause);
	}

	DataSource source() {
		return shadowOf(activity.mediaPlayer).getDataSource();
	}

	int icon() {
		return shadowOf(activity.playPauseMenu.getIcon()).getCreatedFromResId();
	}

	/** The addresses of the files queued on the download manager. */
	List<String> queued() {
		// An empty query matches every entry, so this lists each request the download manager
		// still holds.
		Cursor cursor = activity.downloadManager.query(new DownloadManager.Query());
		List<String> uris = new ArrayList<String>();
		while (cursor.moveToNext())
			uris.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
		return uris;
	}

	/** The file of a verse as the download manager stores it for a recitation. */
	File downloaded(String folder, String fileName) throws IOException {
		// Mirrors the app's external files folder under the storage root. An empty file there is
		// enough for the activity to play it in place of the stream.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ activity.getPackageName() + "/files/" + folder + "/" + fileName);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void recitationDialogPicksOneRecitationOrAPair() {
		startWith(0);
		menu(R.id.action_select_recitations);
		assertArrayEquals(new CharSequence[] { "English Voice", "Murattal", "Mujawwad",
				"English Voice & Murattal", "English Voice & Mujawwad" },
				shadowOf(dialog()).getItems());
		choose(1);
		play();
		// Murattal names use chapter_verse with three digits each, here 001_001.mp3, unlike
		// English's six-digit 001001.mp3.
		assertEquals(DataSource.toDataSource(URL + "murattal/001_001.mp3"), source());
		play();
		menu(R.id.action_select_recitations);
		choose(3);
		// With a pair, each verse plays the first recitation and then the second: murattal verse
		// 1, English verse 1, then murattal verse 2, while the highlight follows the verse.
		play();
		assertEquals(DataSource.toDataSource(URL + "murattal/001_001.mp3"), source());
		elapse(1100);
		assertEquals(DataSource.toDataSource(URL + "english/001001.mp3"), source());
		assertEquals(1, activity.highlightedVerse);
		elapse(1100);
		assertEquals(DataSource.toDataSource(URL + "murattal/001_002.mp3"), source());
		assertEquals(2, activity.highlightedVerse);
	}

	@Test
	public void playAndPauseFromEachSource() throws IOException {
		startWith(0);
		selectChapter(2);
		play();
		// Chapter 2 starts at its bismi, verse 0, so the first file is 002000.mp3.
		assertEquals(DataSource.toDataSource(URL + "english/002000.mp3"), source());
		// The icon shows download while preparing, pause once started and volume-on when paused.
		assertEquals(R.drawable.ic_action_download, icon());
		elapse(100);
		assertEquals(MP_STATE.STARTED, activity.mediaPlayerState);
		assertTrue(shadowOf(activity.mediaPlayer).isReallyPlaying());
		assertEquals(R.drawable.ic_action_pause, icon());
		play();
		assertEquals(MP_STATE.PAUSED, activity.mediaPlayerState);
		assertFalse(shadowOf(activity.mediaPlayer).isReallyPlaying());
		assertEquals(R.drawable.ic_action_volume_on, icon());
		play();
		assertTrue(shadowOf(activity.mediaPlayer).isReallyPlaying());
		assertEquals(R.drawable.ic_action_pause, icon());

		// The downloaded copy comes before the stream.
		File file = downloaded("mp3_english", "002001.mp3");
		// Position 2 in chapter 2 is verse 1, and its file was created just above.
		shadowOf(listView).performItemClick(2);
		idle();
		assertEquals(DataSource.toDataSource(file.getPath()), source());
		assertEquals(R.drawable.ic_action_pause, icon());

		// A slow mobile network streams from the low-speed address.
		NetworkInfo edge = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true,
				NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(edge);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		// Position 3 is verse 2, so the low-speed name is 002002.mp3.
		shadowOf(listView).performItemClick(3);
		idle();
		assertEquals(DataSource.toDataSource(URL + "english_low/002002.mp3"), source());

		// The bundled file comes first; this recitation has one bismi for every chapter.
		menu(R.id.action_select_recitations);
		// Choice 2 is Mujawwad. Position 1 is chapter 2's bismi, yet the bundled file played is
		// 001-001.mp3.
		choose(2);
		shadowOf(listView).performItemClick(1);
		idle();
		try (AssetFileDescriptor bundled = activity.getAssets().openFd("mp3_mujawwad/001-001.mp3")) {
			assertEquals(DataSource.toDataSource("asset@" + bundled.getStartOffset()), source());
		}
		// The recitation's volume scaling of 0.6 is applied to the player.
		assertEquals(0.6f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0f);
		assertEquals(R.drawable.ic_action_pause, icon());
	}

	@Test
	public void playGoesOnVerseByVerseAndIntoTheNextChapter() throws IOException {
		startWith(0);
		menu(R.id.action_select_verse);
		// Item 4 is verse 5. Once it starts, only verse 6 is queued for download.
		choose(4);
		play();
		elapse(100);
		assertEquals(Arrays.asList(URL + "english/001006.mp3"), queued());
		File verse7 = downloaded("mp3_english", "001007.mp3");
		// 1150 ms covers one verse's second plus the next verse's 100 ms preparation.
		elapse(1150);
		assertEquals(6, activity.highlightedVerse);
		assertEquals(DataSource.toDataSource(URL + "english/001006.mp3"), source());
		assertEquals("verse 7 is downloaded already", 0, queued().size());
		elapse(1150);
		assertEquals(DataSource.toDataSource(verse7.getPath()), source());
		elapse(1150);
		// Verse 7 is chapter 1's last, so playback goes on into chapter 2 at verse 0 and queues
		// verse 1.
		assertEquals(2, activity.chapterNumber);
		assertEquals(0, activity.highlightedVerse);
		assertEquals(MP_STATE.STARTED, activity.mediaPlayerState);
		assertFalse("a change of chapter deletes the downloads", verse7.exists());
		assertEquals(DataSource.toDataSource(URL + "english/002000.mp3"), source());
		assertEquals(Arrays.asList(URL + "english/002001.mp3"), queued());

		// Pausing the activity empties the queue and puts the player in IDLE. Resuming plays the
		// same verse again from its address.
		controller.pause();
		assertEquals(0, queued().size());
		assertEquals(MP_STATE.IDLE, activity.mediaPlayerState);
		assertFalse(shadowOf(activity.mediaPlayer).isReallyPlaying());
		controller.resume();
		elapse(100);
		assertEquals(MP_STATE.STARTED, activity.mediaPlayerState);
		assertEquals(DataSource.toDataSource(URL + "english/002000.mp3"), source());
	}

	@Test
	public void playerErrorShowsAToastAndStays() {
		// Every source fails 500 ms into its one-second verse, so no verse ever completes.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			MediaInfo info = new MediaInfo(1000, 100);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		startWith(0);
		play();
		elapse(2000);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Unable to Play Audio"));
		// After the error the highlight stays on verse 1 and the player is IDLE instead of moving
		// on.
		assertEquals(1, activity.highlightedVerse);
		assertEquals(MP_STATE.IDLE, activity.mediaPlayerState);
	}

	@Test
	public void firstRunBookChoicePicksItsRecitation() {
		startWith(1);
		play();
		// First-run choice 1, Arabic only, selects the murattal recitation. Changing the book
		// afterwards keeps recitation1Index at 1.
		assertEquals(DataSource.toDataSource(URL + "murattal/001_001.mp3"), source());
		menu(R.id.action_select_book);
		choose(0);
		assertEquals(1, activity.mediaInfo.recitation1Index);
	}
}
