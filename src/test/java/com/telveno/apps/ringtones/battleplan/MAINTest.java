/*
 * Checks the ringtone activity under Robolectric: playback on start, installing the ringtone on a
 * button click, error handling when the media entry is refused, and stopping the player. Each test
 * builds a fresh activity in setUp after the raw resource is registered with the shadow player.
 * The tests read the player through a private field and the result of the ringtone setting through
 * the system settings. The second install click depends on the first one, so both run in order
 * inside one test.
 */
package com.telveno.apps.ringtones.battleplan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MAINTest {

	/**
	 * Fixed target path that the activity is expected to write; it is deleted before the install
	 * test so the first click must create it fresh.
	 */
	private static final File RINGTONE = new File("/sdcard/media/audio/ringtones/battleplanrt.mp3");
	private ActivityController<MAIN> controller;
	private MAIN activity;

	@Before
	public void setUp() {
		// Host set-up: ShadowMediaPlayer plays only media it is told of.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ "com.telveno.apps.ringtones.battleplan/" + R.raw.batteleplanrt),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		// setup() takes the activity through create, start and resume. The media info above must
		// already be registered because the first test finds the player started as soon as setup
		// returns.
		controller = Robolectric.buildActivity(MAIN.class).setup();
		activity = controller.get();
	}

	private MediaPlayer player() {
		// Reads the private field named mp by reflection, so renaming that field breaks every test
		// that calls player().
		return ReflectionHelpers.getField(activity, "mp");
	}

	private String ringtoneSetting() {
		return Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
	}

	@Test
	public void startShowsImageAndButtonAndLoopsTheRingtone() {
		assertTrue(activity.findViewById(R.id.ImageView01) instanceof ImageView);
		Button button = activity.findViewById(R.id.Button01);
		assertEquals(activity.getString(R.string.btnInstallRingtoneText), button.getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		assertTrue(player().isLooping());
	}

	@Test
	public void installCopiesRegistersAndSetsTheDefaultRingtone() throws Exception {
		RINGTONE.delete();
		activity.findViewById(R.id.Button01).performClick();

		byte[] raw = activity.getResources().openRawResource(R.raw.batteleplanrt).readAllBytes();
		assertArrayEquals(raw, Files.readAllBytes(RINGTONE.toPath()));
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		assertEquals(1, broadcasts.size());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
		assertEquals(Uri.parse("file://" + RINGTONE.getPath()), broadcasts.get(0).getData());

		List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		ContentValues values = inserts.get(0).getContentValues();
		assertEquals(RINGTONE.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("BattlePlan {by x.y.z.} Ringtone", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("audio/mp3", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
		String ringtone = ringtoneSetting();
		// The setting must be the inserted collection URI plus one more path segment; for example,
		// a collection U yields something like U/7.
		assertTrue(ringtone, ringtone.startsWith(inserts.get(0).getUri() + "/"));
		assertEquals("BattlePlan {by x.y.z.} ringtone was successfully installed!",
				ShadowToast.getTextOfLatestToast());

		// A second click finds the file and its entry, and keeps both.
		long written = RINGTONE.lastModified();
		// The shadow resolver now answers a query on the entry's URI with a row whose long column
		// holds the id already in the setting, so the second click sees an existing entry.
		shadowOf(activity.getContentResolver()).setCursor(inserts.get(0).getUri(), new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public long getLong(int column) { return ContentUris.parseId(Uri.parse(ringtone)); }
			public void close() {}
		});
		activity.findViewById(R.id.Button01).performClick();
		// An unchanged modification time shows the file was not rewritten. Counts that stay at one
		// show there was no second scan broadcast and no second insert.
		assertEquals(written, RINGTONE.lastModified());
		assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		assertEquals(ringtone, ringtoneSetting());
	}

	@Test
	public void failedRegistrationShowsTheErrorAndLeavesTheRingtoneUnset() {
		// Registering FakeMediaProvider under the media authority replaces the shadow's recorded
		// inserts for that authority. Its refusal of the _data column ends up as the text after
		// the error prefix.
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		activity.findViewById(R.id.Button01).performClick();

		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Error installing BattlePlan {by x.y.z.} ringtone: "));
		assertTrue(toast, toast.endsWith("Mutation of _data is not allowed"));
		assertNull(ringtoneSetting());
	}

	@Test
	public void stopStopsAndReleasesThePlayer() {
		MediaPlayer player = player();
		// The reference is captured before stopping so the check sees the same instance that
		// played. Pausing first keeps the lifecycle order that stop expects.
		controller.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
