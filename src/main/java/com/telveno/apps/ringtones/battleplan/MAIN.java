/*
 * Loops a bundled raw audio track while the screen is visible and, on a button click, copies that
 * track to external storage, registers it in the media store as a ringtone, notification and alarm
 * sound, and makes it the default ringtone. Playback follows the lifecycle: onCreate and onRestart
 * call playMusic, and onStop stops and releases the player, with the shared mp field marking
 * whether one exists. The click path runs saveRingToneAs, passes its returned content URI to
 * RingtoneManager, and reports success or the exception message in a toast.
 */
package com.telveno.apps.ringtones.battleplan;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MAIN extends Activity {

	private static final String AUDIO_FILENAME = "battleplanrt.mp3";
	/**
	 * The same raw resource serves both as looped background audio and as the ringtone source
	 * copied on install.
	 */
	private static final int AUDIO_RESOURCE_ID = R.raw.batteleplanrt;
	private Button btnInstallRingtone;
	/**
	 * Null means no player exists; playMusic creates one only then, and onStop sets it back to
	 * null after releasing.
	 */
	private MediaPlayer mp;
	// TAG for application-specific messages
	private static final String APP_TAG = "<<<BPLAN Internal>>>"; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		btnInstallRingtone = this.findViewById(R.id.Button01);
		btnInstallRingtone.setOnClickListener(btnInstallRingtone_OnClick);

		playMusic();
	}

	private View.OnClickListener btnInstallRingtone_OnClick = new View.OnClickListener() {

		// Returns the media store URI for the copied file, either that of an already registered
		// row or of a newly inserted one; any failure surfaces as an Exception whose message the
		// click handler shows.
		public Uri saveRingToneAs(int ressound, String filename, String title)
				throws Exception {

			InputStream fIn = MAIN.this.getBaseContext().getResources()
					.openRawResource(ressound);

			int size = 0;
			byte[] buffer;

			try {
				size = fIn.available();
				buffer = new byte[size];
				fIn.read(buffer);
				fIn.close();
			} catch (IOException e) {
				throw new Exception("Error opening stream on ringtone file");
			}

			String path = "/sdcard/media/audio/ringtones/";

			// mkdirs also creates missing parent directories of the ringtone folder.
			boolean exists = (new File( path )).exists();
			if (!exists){
				new File(path).mkdirs();
			}

			// The file is written only when absent, so an existing copy is kept and the scan
			// broadcast is sent only on first install; the MediaStore entry below is likewise
			// inserted only when none is registered for the file.
			if (!new File(path + filename).exists()) {
				FileOutputStream save;
				try {
					save = new FileOutputStream(path + filename);
					try {
						save.write(buffer);
						save.flush();
					} finally {
						save.close();
					}
				} catch (IOException e) {
					// A partial copy is removed, or the next click would keep and register it.
					new File(path + filename).delete();
					throw new Exception("Error saving ringtone stream to sdcard at " + path + filename+ ": "
							+ e.getMessage());
				}

				MAIN.this.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.parse("file://" + path + filename)));
			}

			File sdFile = new File(path, filename);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, sdFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.MediaColumns.ARTIST, "jordan");// CUSTOMIZE
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			// The content URI is chosen from the file path, so the query and insert below target
			// the matching media volume.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdFile
					.getAbsolutePath());
			Cursor cursor = MAIN.this.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { sdFile.getAbsolutePath() }, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// An existing row is reused by appending its id to the volume URI, e.g. id
						// 42 gives that URI ending in /42.
						return ContentUris.withAppendedId(uri, cursor.getLong(0));
					}
				} finally {
					cursor.close();
				}
			}
			// A null result means the provider did not create the row, which is turned into an
			// exception so the default is never set to null.
			Uri ringtoneUri = MAIN.this.getContentResolver().insert(uri, values);
			if (ringtoneUri == null) {
				throw new Exception("Error registering ringtone " + sdFile.getAbsolutePath());
			}
			return ringtoneUri;
		}

		@Override
		public void onClick(View v) {

			try {
				Uri ringtoneUri = saveRingToneAs(AUDIO_RESOURCE_ID,
						AUDIO_FILENAME,
						"BattlePlan {by x.y.z.} Ringtone");
				// Runs only after a registered URI is in hand, since any failure above jumps to
				// the error toast.
				RingtoneManager.setActualDefaultRingtoneUri(MAIN.this
						.getApplicationContext(),
						RingtoneManager.TYPE_RINGTONE, ringtoneUri);
				Toast
						.makeText(MAIN.this.getApplicationContext(),
								"BattlePlan {by x.y.z.} ringtone was successfully installed!",
								Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				Toast.makeText(MAIN.this.getApplicationContext(),
						"Error installing BattlePlan {by x.y.z.} ringtone: " + e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		}
	};

	@Override
	protected void onStop() {
		if (mp != null) {
			try {
				mp.stop();
				mp.release();
				// Clearing the field lets onRestart's playMusic build a fresh player instead of
				// reusing a released one.
				mp = null;
				Log.i(APP_TAG, "Player successfully stopped");
			} catch (Exception ex) {
				Log.e(APP_TAG, "Problem stopping player", ex);
			}
		}

		
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		playMusic();
	}

	protected void playMusic() {

		try {
			if (mp == null) {
				mp = MediaPlayer.create(this, AUDIO_RESOURCE_ID); // file is
																	// supposed
																	// to be in
																	// raw folder
				mp.setLooping(true);
				mp.start();
				Log.i(APP_TAG, "Player successfully started");				
			}
			
		} catch (Exception ex) {
			// On failure mp can stay null, so the next playMusic call retries creation.
			Log.e(APP_TAG, "Player creation failed",ex);
		}
	}
}
