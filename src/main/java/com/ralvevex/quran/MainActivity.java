/*
 * Displays one chapter's verse text, read from asset text files for one or two books, and plays a
 * recitation audio file for each verse from assets, earlier downloads, or a streamed URL. Picking
 * an item in the action-bar chapter list runs onNavigationItemSelected, which sets chapterNumber,
 * rebuilds the list through DisplayBooks and resets highlighting. Playback runs as a chain:
 * audioPrepare, then onPrepared (audioStart plus preDownloadMP3 of the next verse), then
 * onCompletion, then advanceVerse, then audioPrepare again. chapterNumber, highlightedVerse,
 * mediaInfo's indexes and mediaPlayerState are shared by every handler. onCreate restores these
 * values from preferences and onPause saves them.
 */
package com.ralvevex.quran;

import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevex.quran.MediaInfo.BOOK_DISPLAY_TYPE;
import com.ralvevex.quran.MediaInfo.RECITATION_TYPE;
import com.ralvevex.quranful.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnNavigationListener so that the action-bar chapter list reports selections to
 * onNavigationItemSelected.
 */
public class MainActivity extends ActionBarActivity implements
		ActionBar.OnNavigationListener
{
	/**
	 * Adapter for the action-bar chapter list, built from chapter_List. The field has the same
	 * name as its type.
	 */
	private SpinnerAdapter SpinnerAdapter;
	private ListView listView;
	/**
	 * A new adapter is made on every PlaceBooks call. highlightVerse uses it, so DisplayBooks must
	 * run before any highlight.
	 */
	private Text_ListAdapter listViewArrayAdapter;

	private ActionBar actionBar;
	private Context context;
	private final String CARRIAGE_RETURN = "\n";
	/**
	 * Scroll position restored from preferences. It is only read on the first navigation, while
	 * isActivityNew is true.
	 */
	private int displayedVerseNumber = 0;

	/**
	 * Stays true until the first onNavigationItemSelected call finishes. That call restores the
	 * saved scroll position and highlight instead of starting the chapter at its top.
	 */
	boolean isActivityNew = true;
	boolean autoAdvanceChapter = true;
	boolean wasActivityPaused = false;
	/**
	 * Set when the user pauses. If a prepare finishes while it is set, onPrepared resets the
	 * player instead of starting it, and then clears the flag.
	 */
	boolean isForcePause = false;
	/**
	 * Makes the next chapter, recitation or book change restart audio even though the player is
	 * IDLE. It comes from the saved wasAudioPlaying flag or from an automatic chapter advance, and
	 * onNavigationItemSelected clears it.
	 */
	boolean isForceStartAudio = false;
	/**
	 * Cleared in audioPrepare once prepareAsync has been called, so one error only stops the chain
	 * of verses it happened in.
	 */
	boolean mediaPlayerErrorOcurred = false; // at the moment an error occurred
	/**
	 * While true, every chapter selection opens the book dialog. The dialog's dismiss listener
	 * sets it to false.
	 */
	boolean isFirstRun;
	boolean wasAudioPlayingBefore;

	/**
	 * 1-based chapter number, one more than the 0-based action-bar index.
	 */
	int chapterNumber;
	/**
	 * Verse to highlight and play. For chapters other than 1 and 9, value 0 means the bismi line;
	 * chapters 1 and 9 start at 1.
	 */
	int highlightedVerse;
	/**
	 * Kept in the range -3..3 so that it is always a key of userFontScalingMap.
	 */
	int userFontScalingIndex;

	private ArrayList<Chapter> chapter_List;
	private ArrayList<Recitation> recitation_List;
	private ArrayList<Book> book_List;

	private SharedPreferences userPreferences;

	MediaPlayer mediaPlayer;
	AlertDialog.Builder dialogRecitations, dialogBooks;
	private AlertDialog dialogVerseSelector;

	MediaInfo mediaInfo;

	/**
	 * Tracks the MediaPlayer's state by hand, because the player does not report it. audioStart,
	 * audioPause, audioReset and audioPrepare each set it, and the UI handlers branch on it.
	 */
	enum MP_STATE
	{
		IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED
	}

	MP_STATE mediaPlayerState;
	DownloadManager downloadManager;
	ConnectivityManager connectivityManager;
	TelephonyManager telephonyManager;
	MenuItem playPauseMenu;

	/**
	 * Maps userFontScalingIndex to a text size offset passed to the list adapter; for example,
	 * index 2 gives +4.
	 */
	HashMap<Integer, Integer> userFontScalingMap = new HashMap<Integer, Integer>();

	/**
	 * Assigned when PlaceBooks first adds the footer; it stays null before that.
	 */
	Button buttonNextChapter = null;

	/**
	 * Loads books, chapters and recitations, builds the dialogs, restores saved state and installs
	 * the player listeners. Chapter selection and display happen later, through the navigation
	 * callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// font scaling index --> text size offset
		userFontScalingMap.put(-3, -6);
		userFontScalingMap.put(-2, -4);
		userFontScalingMap.put(-1, -2);
		userFontScalingMap.put(0, 0);
		userFontScalingMap.put(1, 2);
		userFontScalingMap.put(2, 4);
		userFontScalingMap.put(3, 6);

		actionBar = getSupportActionBar();
		setContentView(R.layout.activity_main);
		context = getApplicationContext();
		chapter_List = new ArrayList<Chapter>();
		listView = (ListView) findViewById(R.id.mainListView);
		mediaInfo = new MediaInfo();

		// Keeps the display on while this activity is visible, so reading or listening is not cut
		// off by the screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The lists must be loaded first, because the dialog builders and the spinner adapter read
		// them.
		book_List = GetInfo.getBookInfo(context);
		chapter_List = GetInfo.getChapterInfo(context);
		GetInfo.getDefaultMediaInfo(context, mediaInfo);
		recitation_List = GetInfo.getRecitationInfo(context);

		buildRecitationSelectorDialog();
		buildBookSelectorDialog();

		SpinnerAdapter = new SpinnerAdapter(context, chapter_List);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(SpinnerAdapter, this);

		// List position 0 is the header view that PlaceBooks adds, so taps on it are ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				boolean restartAudio = false;
				if (position > 0)
				{
					/* area of first verse-text */

					mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;

					// Only audio that was preparing or playing is restarted, because audioReset
					// below always leaves the player IDLE.
					if ((mediaPlayerState == MP_STATE.PREPARING)
							|| (mediaPlayerState == MP_STATE.STARTED))
						restartAudio = true;

					audioReset();

					// chapters 1 and 9 have no separate bismi line
					if ((chapterNumber == 1) || (chapterNumber == 9))
						highlightedVerse = position;
					else
					{
						// Outside chapters 1 and 9, position 1 is the bismi line, so verse v is at
						// position v+1. In chapter 2, position 1 gives verse 0 and position 4
						// gives verse 3.
						if (position == 1)
							highlightedVerse = 0;
						else
							highlightedVerse = position - 1;
					}
					highlightVerse(highlightedVerse);

					if (restartAudio)
						audioPrepare();
				}
			}
		});

		userPreferences = getSharedPreferences(
				(String) getText(R.string.preferences_filename),
				MODE_PRIVATE);

		// The saved chapter number is 1-based and the navigation index is 0-based; the default of
		// 1 selects index 0.
		actionBar.setSelectedNavigationItem(userPreferences.getInt(
				"chapterNumber", 1) - 1);
		userFontScalingIndex = userPreferences.getInt("fontSizeIndex", 0);
		displayedVerseNumber = userPreferences.getInt("currentDisplayedVerse",
				0);
		// The key spelling must match the one onPause writes, or the saved highlight is lost.
		highlightedVerse = userPreferences.getInt("highlighteVerse", 0);
		autoAdvanceChapter = userPreferences.getBoolean("autoAdvanceChapter",
				true);
		mediaInfo.book1Index = userPreferences.getInt("book1Index",
				mediaInfo.book1DefaultIndex);
		mediaInfo.book2Index = userPreferences.getInt("book2Index",
				mediaInfo.book2DefaultIndex);
		// Enums are stored as ordinals, so reordering BOOK_DISPLAY_TYPE or RECITATION_TYPE
		// constants would change the meaning of saved values.
		mediaInfo.bookDisplayType = BOOK_DISPLAY_TYPE.values()[userPreferences
				.getInt("bookDisplayType",
						mediaInfo.bookDefaultDisplayType.ordinal())];
		mediaInfo.recitation1Index = userPreferences.getInt(
				"recitation1Index", mediaInfo.recitation1DefaultIndex);
		mediaInfo.recitation2Index = userPreferences.getInt(
				"recitation2Index", mediaInfo.recitation2DefaultIndex);
		mediaInfo.recitationCurrentIndex = userPreferences.getInt(
				"recitationCurrentIndex",
				mediaInfo.recitation1DefaultIndex);
		mediaInfo.recitationType = RECITATION_TYPE.values()[userPreferences.getInt("recitationType", mediaInfo.recitationDefaultType.ordinal())];
		isFirstRun = userPreferences.getBoolean("isFirstRun", true);
		mediaPlayer = new MediaPlayer();
		// A newly created MediaPlayer is idle, which this state records.
		mediaPlayerState = MP_STATE.IDLE;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Playback that was running at the last onPause is resumed by the first navigation
		// callback, through isForceStartAudio.
		if (userPreferences.getBoolean("wasAudioPlaying", false))
			isForceStartAudio = true;

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning false below makes MediaPlayer call the completion listener as well.
				// This flag stops that listener from moving on to the next verse.
				mediaPlayerErrorOcurred = true; // checked in onCompletion
				audioReset();

				String errorMessage;

				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// The message depends on whether an active, connected network exists, which is
				// what decides between blaming playback or the connection.
				if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
					errorMessage = "               ERROR - Unable to Play Audio               ";
				else
					errorMessage = "Unable to Play Audio - Check Network Connection";

				Toast toast = Toast.makeText(context, errorMessage,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				return false;
			}
		});

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				// Preparation has finished, so the player can be started.
				mediaPlayerState = MP_STATE.PREPARED;

				if (isForcePause)
					audioReset();
				else
				{
					audioStart();
					// While this verse plays, the next verse's file is queued for download.
					preDownloadMP3();
				}
				isForcePause = false;
			}
		});

		// Continues the verse chain when playback ends. advanceVerse returns false at a chapter
		// end, and also when an automatic chapter advance hands restarting over to the navigation
		// callback.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				audioReset();
				if (mediaPlayerErrorOcurred == false)
				{
					if (advanceVerse())
						audioPrepare();
					else
						playPauseMenu.setIcon(R.drawable.ic_action_volume_on);
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The first resume after onCreate skips this step; a saved playing flag is handled there
		// through isForceStartAudio.
		if (wasActivityPaused)
		{
			if (userPreferences.getBoolean("wasAudioPlaying", false))
				audioPrepare();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pending and failed downloads are dropped before leaving; onPrepared queues a fresh one
		// after playback resumes.
		abortUnfinishedPreDownloadMP3();

		// Open user preferences file
		SharedPreferences settings = getSharedPreferences(
				(String) getText(R.string.preferences_filename),
				MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("chapterNumber", chapterNumber);
		editor.putInt("fontSizeIndex", userFontScalingIndex);
		// The top visible verse is saved, not the highlighted one, so the next start scrolls back
		// to the same place.
		editor.putInt("currentDisplayedVerse", getDisplayedVerseNumber());
		editor.putInt("highlighteVerse", highlightedVerse);
		editor.putBoolean("autoAdvanceChapter", autoAdvanceChapter);
		editor.putInt("book1Index", mediaInfo.book1Index);
		editor.putInt("book2Index", mediaInfo.book2Index);
		editor.putInt("bookDisplayType",
				mediaInfo.bookDisplayType.ordinal());
		editor.putInt("recitation1Index", mediaInfo.recitation1Index);
		editor.putInt("recitation2Index", mediaInfo.recitation2Index);
		editor.putInt("recitationCurrentIndex",
				mediaInfo.recitationCurrentIndex);
		editor.putInt("recitationType", mediaInfo.recitationType.ordinal());
		editor.putBoolean("isFirstRun", isFirstRun);

		// Only STARTED counts as playing; a player that is preparing or paused saves false.
		if (mediaPlayerState == MP_STATE.STARTED)
			editor.putBoolean("wasAudioPlaying", true);
		else
			editor.putBoolean("wasAudioPlaying", false);

		// commit writes synchronously, so the values are on disk before audioReset and the rest of
		// the pause run.
		editor.commit();

		// Audio always stops on pause. onResume prepares it again from the saved flag.
		audioReset();
		wasActivityPaused = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Handle presses on the action bar items
		if (item.getItemId() == R.id.action_play_pause)
		{
			// Cleared on every play/pause press and set again only in the pause branch.
			isForcePause = false;

			// STARTED pauses, PAUSED resumes, IDLE prepares (onPrepared then starts it), and
			// PREPARING cancels. PREPARED has no branch.
			if (mediaPlayerState == MP_STATE.STARTED)
			{
				audioPause();
				isForcePause = true;
			}
			else if (mediaPlayerState == MP_STATE.PAUSED)
			{
				audioStart();
			}
			else if (mediaPlayerState == MP_STATE.IDLE)
			{
				audioPrepare();
			}
			else if (mediaPlayerState == MP_STATE.PREPARING)
			{
				audioReset();
			}
		}

		if (item.getItemId() == R.id.action_select_book)
		{
			dialogBooks.show();
		}

		if (item.getItemId() == R.id.action_select_recitations)
			dialogRecitations.show();
		else if (item.getItemId() == R.id.action_select_verse)
			dialogVerseSelector.show();

		if (item.getItemId() == R.id.action_smaller_font)
		{
			// Clamped at -3, the lowest key in userFontScalingMap.
			userFontScalingIndex--;
			if (userFontScalingIndex < -3)
				userFontScalingIndex = -3;

			try
			{
				int verseNumber, highl_Verse;

				// Position and highlight are taken before DisplayBooks, because setting a new
				// adapter resets the list; they are applied again afterwards.
				verseNumber = getDisplayedVerseNumber();
				highl_Verse = highlightedVerse;
				DisplayBooks();
				scrollToVerse(verseNumber);
				highlightVerse(highl_Verse);

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}

		if (item.getItemId() == R.id.action_bigger_font)
		{
			// Clamped at 3, the highest key in userFontScalingMap.
			userFontScalingIndex++;
			if (userFontScalingIndex > 3)
				userFontScalingIndex = 3;

			try
			{
				int verseNumber, highl_Verse;

				verseNumber = getDisplayedVerseNumber();
				highl_Verse = highlightedVerse;
				DisplayBooks();
				scrollToVerse(verseNumber);
				highlightVerse(highl_Verse);

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}

		else if (item.getItemId() == R.id.action_about)
		{
			SpannableString s1 = new SpannableString(
					getText(R.string.about_appname_A));
			SpannableString s2 = new SpannableString(
					getText(R.string.about_title_A));
			SpannableString s3 = new SpannableString(
					getText(R.string.about_translation_A));
			SpannableString s4 = new SpannableString(
					getText(R.string.about_tanzil_A));
			SpannableString s5 = new SpannableString(
					getText(R.string.about_weblink_A));
			SpannableString s6 = new SpannableString(
					getText(R.string.about_email_A));

			// Linkify turns web and email text in the last two parts into clickable spans.
			Linkify.addLinks(s5, Linkify.ALL);
			Linkify.addLinks(s6, Linkify.ALL);

			// TextUtils.concat keeps the spans, so the links survive the joining.
			Spanned s = (Spanned) TextUtils.concat("\n", s1, "\n", "\n", s2,
					"\n", "\n", s3, "\n", "\n", s4, "\n", "\n", s5, "\n", "\n",
					s6, "\n");
			// The movement method is set after show, once the dialog has created its message
			// TextView; without it the links would not respond to taps.
			AlertDialog d = new AlertDialog.Builder(this).setPositiveButton(
					android.R.string.ok, null).setMessage(s).create();
			d.show();
			((TextView) d.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_bar_menu, menu);
		// Kept so the audio methods can change the play/pause icon.
		playPauseMenu = menu.findItem(R.id.action_play_pause);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles a chapter choice: it stops audio, renders the chapter, sets the highlight and
	 * restarts audio if it was active or forced. It returns false.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		boolean restartAudio = false;
		// isForceStartAudio is included so that audio resumes after a restart from saved state or
		// an automatic chapter advance.
		if ((mediaPlayerState == MP_STATE.PREPARING)
				|| (mediaPlayerState == MP_STATE.STARTED) || isForceStartAudio)
			restartAudio = true;

		audioReset();

		// Each chapter starts with the first recitation of a double recitation.
		mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;
		try
		{
			/* array starts at 0 = use actionbar-index */
			chapterNumber = actionBar.getSelectedNavigationIndex() + 1;
			DisplayBooks();

			if (isActivityNew)
			{
				scrollToVerse(displayedVerseNumber);

				if ((chapterNumber == 1) || (chapterNumber == 9))
				{
					// Chapters 1 and 9 have no verse 0, so a saved 0 becomes verse 1.
					if (highlightedVerse == 0)
						highlightedVerse = 1;
				}

				highlightVerse(highlightedVerse);
			}
			else
			{
				// chapters 1 and 9 have no separate bismi line
				if ((chapterNumber == 1) || (chapterNumber == 9))
					highlightedVerse = 1;
				else
					highlightedVerse = 0;

				highlightVerse(highlightedVerse);

				// On a user chapter change, downloaded files for every recitation are deleted.
				for (int i = 0; i < recitation_List.size(); i++)
					deleteFilesInDownloadFolder(recitation_List
							.get(i).MP3DownloadFolder);
			}

			isActivityNew = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Rebuilt on every chapter change, because the verse count differs per chapter.
		buildVerseSelectorDialog();

		if (restartAudio)
			audioPrepare();

		isForceStartAudio = false;

		if (isFirstRun)
			dialogBooks.show();
		
		return false;
	}

	void preDownloadMP3()
	{
		// Only the verse after the highlighted one is fetched, and only if it exists in this
		// chapter.
		int nextVerse = highlightedVerse + 1;
		if (nextVerse <= chapter_List.get(chapterNumber - 1).numberOfVerses)
		{
			// The name is the chapter and verse, each padded to three digits, joined by the
			// recitation's separator. Chapter 2, verse 7 gives "002", the separator, then
			// "007.mp3".
			String nextFileName = String.format("%03d", chapterNumber)
					+ recitation_List.get(mediaInfo.recitationCurrentIndex).nameSeperator
					+ String.format("%03d", nextVerse) + ".mp3";

			if (!isMP3InAssetsFolder(nextFileName)
					&& !isMP3InDownloadMemory(nextFileName))
			{
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(get_MP3_URL() + "/"
						+ nextFileName));
				// The file is saved in the app's external files directory under the recitation's
				// download folder, which isMP3InDownloadMemory checks.
				request.setDestinationInExternalFilesDir(context,
						recitation_List.get(mediaInfo.recitationCurrentIndex).MP3DownloadFolder,
						nextFileName);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				downloadManager.enqueue(request);
			}
		}
	}

	void abortUnfinishedPreDownloadMP3()
	{
		DownloadManager.Query query = new DownloadManager.Query();
		// The statuses are bit flags ORed into one filter, so the query covers every unfinished or
		// failed download.
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING
				| DownloadManager.STATUS_PAUSED
				| DownloadManager.STATUS_PENDING
				| DownloadManager.STATUS_FAILED);
		Cursor cursor = downloadManager.query(query);

		while (cursor.moveToNext())
		{
			// Each download the query returns is removed; DownloadManager.remove also deletes any
			// partial file.
			long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
			downloadManager.remove(id);
		}
		cursor.close();
	}

	boolean isMP3InDownloadMemory(String fileName)
	{
		// The path is built by hand to point at the folder preDownloadMP3 downloads into: external
		// storage, Android/data, the package name, files, then the recitation's download folder.
		File file = new File(Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/" + context.getPackageName() + "/files/"
				+ recitation_List.get(mediaInfo.recitationCurrentIndex).MP3DownloadFolder + "/"
				+ fileName);

		return file.exists();
	}

	boolean isMP3InAssetsFolder(String fileName)
	{
		AssetManager assetManager = getAssets();
		try
		{
			// The recitation's assets folder is listed on every call. An IOException returns
			// false, so the caller moves on to downloads or streaming.
			String MP3_FolderFileNames[] = assetManager
					.list(recitation_List.get(mediaInfo.recitationCurrentIndex).MP3Folder);

			for (int i = 0; i < MP3_FolderFileNames.length; i++)
				if (fileName.equals(MP3_FolderFileNames[i]))
					return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	void deleteFilesInDownloadFolder(String folder)
	{
		File file = new File(Environment.getExternalStorageDirectory().toString()
				+ "/Android/data/" + context.getPackageName() + "/files/"
				+ folder + "/");
		if (file != null && file.isDirectory())
		{
			// Only the folder's direct entries are deleted; File.delete fails on non-empty
			// subfolders, so those stay.
			File[] files = file.listFiles();

			if (files != null)
			{
				for (File f : files)
					f.delete();
			}
		}
	}

	String get_MP3_URL()
	{
		String URL = recitation_List.get(mediaInfo.recitationCurrentIndex).MP3_URL;

		// On a mobile connection that reports GPRS or EDGE, the recitation's low-speed URL is used
		// instead.
		if ((connectivityManager.getActiveNetworkInfo() != null) &&
				(connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) &&
				((telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) ||
				(telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE)))
		{
			URL = recitation_List.get(mediaInfo.recitationCurrentIndex).MP3_URL_LowSpeed;
		}
		
		return URL;
	}
	
	void audioStart()
	{
		mediaPlayer.start();

		playPauseMenu.setIcon(R.drawable.ic_action_pause);
		mediaPlayerState = MP_STATE.STARTED;
	}

	void audioPause()
	{
		mediaPlayer.pause();

		playPauseMenu.setIcon(R.drawable.ic_action_volume_on);
		mediaPlayerState = MP_STATE.PAUSED;
	}

	void audioReset()
	{
		mediaPlayer.stop();
		mediaPlayer.reset();

		playPauseMenu.setIcon(R.drawable.ic_action_volume_on);
		// stop followed by reset puts the player back in the idle state, so setDataSource can be
		// called again.
		mediaPlayerState = MP_STATE.IDLE;
	}

	void audioPrepare()
	{
		// Marked PREPARING before any work, so handlers treat audio as active from this point.
		mediaPlayerState = MP_STATE.PREPARING;

		String fileName = String.format("%03d", chapterNumber)
				+ recitation_List.get(mediaInfo.recitationCurrentIndex).nameSeperator
				+ String.format("%03d", highlightedVerse) + ".mp3";

		// some recitations have a single bismi file for all chapters
		if ((recitation_List.get(mediaInfo.recitationCurrentIndex).singleBismi)
				&& (highlightedVerse == 0))
			fileName = "001"
					+ recitation_List.get(mediaInfo.recitationCurrentIndex).nameSeperator
					+ "001.mp3";

		mediaPlayer.setVolume(recitation_List.get(mediaInfo.recitationCurrentIndex).volumeScaling, recitation_List.get(mediaInfo.recitationCurrentIndex).volumeScaling);

		boolean isStreamingAudio = false;

		// Sources are tried in order: bundled assets, then earlier downloads, then streaming from
		// get_MP3_URL.
		if (isMP3InAssetsFolder(fileName))
		{
			try
			{
				AssetFileDescriptor afd = getAssets().openFd(
						recitation_List.get(mediaInfo.recitationCurrentIndex).MP3Folder
								+ "/" + fileName);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
						.getStartOffset(), afd.getLength());
				afd.close();
				isStreamingAudio = false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (isMP3InDownloadMemory(fileName))
		{
			try
			{
				String filePath = Environment.getExternalStorageDirectory()
						.toString()
						+ "/Android/data/"
						+ context.getPackageName()
						+ "/files/"
						+ recitation_List
								.get(mediaInfo.recitationCurrentIndex).MP3DownloadFolder
						+ "/" + fileName;

				mediaPlayer.setDataSource(filePath);
				isStreamingAudio = false;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				mediaPlayer.setDataSource(get_MP3_URL() + "/"
						+ fileName);
				isStreamingAudio = true;
			}
			catch (IllegalArgumentException e)
			{

				e.printStackTrace();
			}
			catch (SecurityException e)
			{

				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{

				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// Old pre-downloads are cleared before preparing; onPrepared queues the next one.
			abortUnfinishedPreDownloadMP3();
			
			// If setDataSource failed above, prepareAsync throws IllegalStateException, and the
			// catch blocks return the player to IDLE.
			mediaPlayer.prepareAsync();

			mediaPlayerErrorOcurred = false;
			// The download icon shows while streaming buffers; audioStart replaces it once
			// onPrepared runs.
			if (isStreamingAudio)
				playPauseMenu.setIcon(R.drawable.ic_action_download);
			else
				playPauseMenu.setIcon(R.drawable.ic_action_pause);
		}
		catch (IllegalArgumentException e)
		{
			audioReset();
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			audioReset();
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			audioReset();
			e.printStackTrace();
		}
	}

	void highlightVerse(int verseNumber)
	{
		// chapters 1 and 9 have no separate bismi line
		if ((chapterNumber == 1) || (chapterNumber == 9))
			listViewArrayAdapter.setLocationToHighlight(verseNumber - 1);
		else
			listViewArrayAdapter.setLocationToHighlight(verseNumber);

		// invalidateViews redraws visible rows so the new highlight appears.
		listView.invalidateViews();
	}

	void scrollToVerse(int verse)
	{
		// Navigation indexes 0 and 8 are chapters 1 and 9. Their verse v sits at list position v,
		// with the header at 0; other chapters add one for the bismi line. Chapter 2, verse 5
		// scrolls to position 6.
		if ((actionBar.getSelectedNavigationIndex() == 0)
				|| (actionBar.getSelectedNavigationIndex() == 8))
		{
			// Verses 0 and 1 scroll to the top, so the header stays visible.
			if ((verse == 0) || (verse == 1))
				listView.setSelection(0);
			else
				listView.setSelection(verse);
		}
		else
		{
			if ((verse == 0) || (verse == 1))
				listView.setSelection(0);
			else
				listView.setSelection(verse + 1);
		}
	}

	int getDisplayedVerseNumber()
	{
		// This reverses scrollToVerse's mapping. In chapter 2, first visible position 6 gives
		// verse 5, and positions 0 and 1 both give 0.
		int verseNumber = listView.getFirstVisiblePosition();
		if ((chapterNumber == 1) || (chapterNumber == 9))
			verseNumber += 0;
		else
		{
			if ((verseNumber == 0) || (verseNumber == 1))
				verseNumber = 0;
			else
				verseNumber--;
		}

		return verseNumber;
	}

	boolean advanceVerse()
	{
		boolean didPreparePlayer = false;

		// In a double recitation, each verse plays with recitation1 and then with recitation2.
		// Only after the second play does the verse advance.
		if ((mediaInfo.recitationType == RECITATION_TYPE.SINGLE)
				|| ((mediaInfo.recitationType == RECITATION_TYPE.DOUBLE) && (mediaInfo.recitationCurrentIndex == mediaInfo.recitation2Index)))
		{
			mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;

			// At the last verse, with auto-advance on, the next chapter is selected and
			// isForceStartAudio makes the navigation callback restart audio. The method then
			// returns false so onCompletion does not prepare a file itself.
			if (highlightedVerse < chapter_List.get(chapterNumber - 1).numberOfVerses)
			{
				highlightedVerse++;
				highlightVerse(highlightedVerse);
				didPreparePlayer = true;
			}
			else if (autoAdvanceChapter == true)
			{
				advanceChapter();
				isForceStartAudio = true;
			}
		}
		else
		{
			// The same verse is played again with the second recitation.
			mediaInfo.recitationCurrentIndex = mediaInfo.recitation2Index;
			didPreparePlayer = true;
		}

		return didPreparePlayer;
	}

	void advanceChapter()
	{
		int index = actionBar.getSelectedNavigationIndex();
		index++;

		// Indexes 0..113 cover the chapter list; index 113 plus one wraps to 0.
		if (index > 113)
			index = 0;

		actionBar.setSelectedNavigationItem(index);

		// chapters 1 and 9 have no separate bismi line
		if ((chapterNumber == 1) || (chapterNumber == 9))
			highlightedVerse = 1;
		else
			highlightedVerse = 0;

		highlightVerse(highlightedVerse);
	}

	void DisplayBooks() throws IOException
	{
		// For a single book, book1 is passed twice, so the adapter always gets two books. Any
		// other display type leaves the list unchanged.
		if (mediaInfo.bookDisplayType == BOOK_DISPLAY_TYPE.SINGLE)
		{
			GetVerses(book_List.get(mediaInfo.book1Index));
			PlaceBooks(R.layout.text_layout_single,
					book_List.get(mediaInfo.book1Index),
				book_List.get(mediaInfo.book1Index));
		}
		else if (mediaInfo.bookDisplayType == BOOK_DISPLAY_TYPE.TWO_ROWS)
		{
			GetVerses(book_List.get(mediaInfo.book1Index));
			GetVerses(book_List.get(mediaInfo.book2Index));
			PlaceBooks(R.layout.text_layout_two_rows,
					book_List.get(mediaInfo.book1Index),
				book_List.get(mediaInfo.book2Index));
		}
		else if (mediaInfo.bookDisplayType == BOOK_DISPLAY_TYPE.TWO_COLUMNS)
		{
			GetVerses(book_List.get(mediaInfo.book1Index));
			GetVerses(book_List.get(mediaInfo.book2Index));
			PlaceBooks(R.layout.text_layout_two_columns,
					book_List.get(mediaInfo.book1Index),
				book_List.get(mediaInfo.book2Index));
		}
	}

	void GetVerses(Book book) throws IOException
	{
		String verse, fileName;
		int i, verseNumberCharacterCount;
		SpannableString spannableString;

		// The chapter file is named by its 3-digit chapter number, for example "002.txt", inside
		// the book's text folder, with one verse per line.
		fileName = String.format("%03d", chapterNumber) + ".txt";

		// The list is cleared before the file is opened, so a failed open leaves it empty.
		book.versesOfCurrentChapter_List.clear();

		InputStream inputStream = context.getAssets().open(
			book.textFolder + "/" + fileName);
		InputStreamReader streamReader = new InputStreamReader(inputStream);
		BufferedReader breader = new BufferedReader(streamReader);

		// Al-Fatiha & At-Tawbah do not have bismi
		if ((chapterNumber != 1) && (chapterNumber != 9))
		{
			// For chapters other than 1 and 9, the bismi line becomes entry 0, so entry v is verse
			// v.
			spannableString = new SpannableString(book.bismi);
			book.versesOfCurrentChapter_List.add(spannableString);
		}

		for (i = 1;; i++)
		{
			verse = breader.readLine();
			if (verse == null)
				break;
			else
			{
				if (book.language.equalsIgnoreCase("Arabic"))
				{
					// verse number in Arabic-Indic digits (U+0660 = 1632)
					String onesDigits, tensDigits, hundredsDigits;
					int digit;

					// The three digits of i are taken separately. For i = 105 this gives 5, then 0
					// (kept because i >= 100), then 1, so three Arabic-Indic digits are shown; for
					// i = 7 only the ones digit is shown.
					digit = i
							- (i / 10)
							* 10;
					onesDigits = Character.toString((char) (1632 + digit));

					digit = i / 10;
					digit -= (digit / 10) * 10;
					tensDigits = (digit != 0 || i >= 100) ? Character
							.toString((char) (1632 + digit))
							: "";

					digit = i / 100;
					digit -= (digit / 10) * 10;
					hundredsDigits = digit != 0 ? Character
							.toString((char) (1632 + digit))
							: "";

					verse = hundredsDigits + tensDigits + onesDigits + ") "
							+ verse;
				}
				else
				{
					String str = String.format("%d", i);
					verse = str + ". " + verse;
				}

				// The count covers the digits plus the ")" or "." after them; for "12. " it is 3.
				if (i < 10) // 1 digit
					verseNumberCharacterCount = 2;
				else if (i < 100)
					verseNumberCharacterCount = 3;
				else
					verseNumberCharacterCount = 4;

				spannableString = new SpannableString(verse);
				// ForegroundColorSpan takes an ARGB colour int; the span and the 0.9 size scale
				// only apply to the verse number.
				spannableString.setSpan(new ForegroundColorSpan(0xFF00688B), 0,
						verseNumberCharacterCount, 0);
				spannableString.setSpan(new RelativeSizeSpan(
						0.9f), 0, verseNumberCharacterCount, 0);

				book.versesOfCurrentChapter_List.add(spannableString);
			}
		}
		inputStream.close();
	}

	void PlaceBooks(int layoutID, Book book1, Book book2)
	{
		// Header and footer are added only once and survive adapter changes. The header takes list
		// position 0, which the position mapping in other methods depends on.
		if (listView.getHeaderViewsCount() == 0)
		{
			View headerView = getLayoutInflater().inflate(
					R.layout.chapter_header_empty, null);
			listView.addHeaderView(headerView);
		}

		if (listView.getFooterViewsCount() == 0)
		{
			View footerView = getLayoutInflater().inflate(
					R.layout.chapter_footer, null);
			listView.addFooterView(footerView);

			// The footer's button advances to the next chapter.
			buttonNextChapter = (Button) findViewById(R.id.button_next_chapter);
			buttonNextChapter.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					advanceChapter();
				}
			});
		}

		// The "chapter" wording is used only when book 0 is shown alone; every other choice uses
		// the "sura" wording.
		if ((mediaInfo.bookDisplayType == BOOK_DISPLAY_TYPE.SINGLE) &&
			(mediaInfo.book1Index == 0))
			buttonNextChapter.setText(R.string.button_text_next_chapter);
		else buttonNextChapter.setText(R.string.button_text_next_sura);
		
		// The adapter gets the text size offset for the current scaling index from
		// userFontScalingMap.
		listViewArrayAdapter = new Text_ListAdapter(this, layoutID,
				book1,
			book2,
				userFontScalingMap.get(userFontScalingIndex));

		listView.setAdapter(listViewArrayAdapter);

		// An Arabic first book puts the scrollbar on the left.
		if (book1.language.equals("Arabic"))
			listView
					.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		else
			listView
					.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
	}

	void buildRecitationSelectorDialog()
	{
		ArrayList<String> rec_items_List = new ArrayList<String>();
		String[] rec_items_Array;
		
		// The list holds n single recitation names, then n-1 pairs of recitation 0 with each other
		// recitation. With n = 3 the items are three names, then "0 & 1" and "0 & 2".
		for (int i = 0; i < recitation_List.size(); i++)
		    rec_items_List.add(recitation_List.get(i).lastName);

		for (int i = 1; i < recitation_List.size(); i++)
		    rec_items_List.add(recitation_List.get(0).lastName + " & " + recitation_List.get(i).lastName);
		
		rec_items_Array = rec_items_List.toArray(new String[rec_items_List
				.size()]);

		
		dialogRecitations = new AlertDialog.Builder(this);
		dialogRecitations.setTitle(R.string.title_select_recitation);
		dialogRecitations.setNegativeButton(android.R.string.cancel, null);

		dialogRecitations.setItems(rec_items_Array,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						if (item < recitation_List.size())
						{
							mediaInfo.recitationType = RECITATION_TYPE.SINGLE;
							mediaInfo.recitation1Index = item;
							mediaInfo.recitationCurrentIndex = item;
						}
						else
						{
							// A pair item maps back to its partner: with n = 3, item 3 gives
							// recitation1Index 1 and item 4 gives 2, while recitation 0 always
							// plays second.
							mediaInfo.recitationType = RECITATION_TYPE.DOUBLE;
							mediaInfo.recitation1Index = item - recitation_List.size() + 1;
							mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;
							mediaInfo.recitation2Index = 0;
						}
						
						mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;
						
						
						
						// Audio restarts with the new recitation only if it was active or forced;
						// otherwise it stays stopped.
						if ((mediaPlayerState == MP_STATE.PREPARING)
								|| (mediaPlayerState == MP_STATE.STARTED)
								|| (isForceStartAudio == true))
						{
							audioReset();
							audioPrepare();
						}
						else
							audioReset();
					}
				});
		
	}

	void buildBookSelectorDialog()
	{
		ArrayList<String> book_items_List = new ArrayList<String>();
		String[] book_items_Array;

		for (int i = 0; i < book_List.size(); i++)
		{
			String bookLabel = book_List.get(i).language + " only";
            book_items_List.add(bookLabel);
		}
		book_items_List.add("Arabic & English -  Rows");
		book_items_List.add("Arabic & English -  Columns");
		
		book_items_Array = book_items_List.toArray(new String[book_items_List.size()]);

		dialogBooks = new AlertDialog.Builder(this);
		dialogBooks.setTitle(R.string.title_select_languages);
		dialogBooks.setNegativeButton(android.R.string.cancel, null);
		// The first run ends when its dialog closes, after the choice has read isFirstRun.
		dialogBooks.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				isFirstRun = false;
			}
		});

		dialogBooks.setItems(book_items_Array,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						try
						{
                            // Items 0 and 1 show book 0 or book 1 alone. Items 2 and 3 show book 1
                            // with book 0, in rows or in columns.
                            if (item == 0)
							{
								mediaInfo.book1Index = 0;
								mediaInfo.book2Index = 0;
								mediaInfo.bookDisplayType = BOOK_DISPLAY_TYPE.SINGLE;
								
								// on first run, also pick the matching recitation
								if (isFirstRun == true)
								{
									mediaInfo.recitation1Index = 0;
									mediaInfo.recitation2Index = 0;
									mediaInfo.recitationType = RECITATION_TYPE.SINGLE;
								}
							}
                            else if (item == 1)
							{
								mediaInfo.book1Index = 1;
								mediaInfo.book2Index = 1;
								mediaInfo.bookDisplayType = BOOK_DISPLAY_TYPE.SINGLE;
								
								// on first run, also pick the matching recitation
								if (isFirstRun == true)
								{
									mediaInfo.recitation1Index = 1;
									mediaInfo.recitation2Index = 1;
									mediaInfo.recitationType = RECITATION_TYPE.SINGLE;
								}
							}
							else if (item == 2)
							{
								mediaInfo.book1Index = 1;
								mediaInfo.book2Index = 0;
								mediaInfo.bookDisplayType = BOOK_DISPLAY_TYPE.TWO_ROWS;
							}
							else if (item == 3)
							{
								mediaInfo.book1Index = 1;
								mediaInfo.book2Index = 0;
								mediaInfo.bookDisplayType = BOOK_DISPLAY_TYPE.TWO_COLUMNS;
							}
							
							int verseNumber, highl_Verse;

							// Position and highlight are taken before rebuilding, because
							// DisplayBooks replaces the adapter and resets the list.
							verseNumber = getDisplayedVerseNumber();
							highl_Verse = highlightedVerse;
							DisplayBooks();
							scrollToVerse(verseNumber);
							highlightVerse(highl_Verse);

							// A book change, like a chapter change, starts again from the first
							// recitation.
							mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;

							if ((mediaPlayerState == MP_STATE.PREPARING)
									|| (mediaPlayerState == MP_STATE.STARTED)
									|| (isForceStartAudio == true))
							{
								audioReset();
								audioPrepare();
							}
							else
								audioReset();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				});
	}

	void buildVerseSelectorDialog()
	{
		// use action-bar-index as chapter index
		int chIndex;
		chIndex = actionBar.getSelectedNavigationIndex();

		ArrayList<String> items_List = new ArrayList<String>();
		String[] items_Array;
		int numberOfVerses;

		numberOfVerses = chapter_List.get(chIndex).numberOfVerses;

		// Item labels run from 1 to the chapter's verse count, so item index is label minus one.
		for (int i = 1; i <= numberOfVerses; i++)
			items_List.add(Integer.valueOf(i).toString());

		items_Array = items_List.toArray(new String[items_List.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.action_select_verse);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setItems(items_Array, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{

				mediaInfo.recitationCurrentIndex = mediaInfo.recitation1Index;
				boolean restartAudio = false;

				if ((mediaPlayerState == MP_STATE.PREPARING)
						|| (mediaPlayerState == MP_STATE.STARTED))
					restartAudio = true;

				audioReset();

				if ((chapterNumber == 1) || (chapterNumber == 9))
					highlightedVerse = item + 1;
				else
				{
					if (item == 0)
						highlightedVerse = 0;
					else
						highlightedVerse = item + 1;
				}

				highlightVerse(highlightedVerse);
				// item+1 is given as the verse, so item 0 scrolls to the top through
				// scrollToVerse's case for verse 1.
				scrollToVerse(item + 1);

				if (restartAudio)
					audioPrepare();
			}
		});

		dialogVerseSelector = builder.create();
	}
}
