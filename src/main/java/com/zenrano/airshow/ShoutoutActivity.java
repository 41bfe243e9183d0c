/*
 * Records a voice message from the microphone into one cache file and uploads it to the radio
 * site. The record button toggles. With a recorder running it stops it; otherwise it asks for the
 * microphone permission if needed and starts recording, and the permission result resumes that
 * path. A non-null recorder field marks a recording in progress, and btn_send and onPause stop it
 * before going on. Sending treats a non-empty file as proof that a usable recording exists,
 * uploads it on a background thread and reports the outcome on the UI thread.
 */
package com.zenrano.airshow;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Tab "dedicacesaudio": records a voice message (cache file shoutout.m4a) and sends it to the radio. */
@EActivity(R.layout.activity_shoutout)
public class ShoutoutActivity extends BaseOtherActivity {

	/**
	 * Matched in onRequestPermissionsResult to pick out this screen's microphone request.
	 */
	private static final int REQUEST_RECORD_AUDIO = 2;

	@Extra protected int idonglet;
	@Extra protected String headerColor, headerTextColor, titre;
	@ViewById protected TextView statut;
	@ViewById protected Button btn_record, btn_send;

	private MediaRecorder recorder;
	// Holds a recording only once one was stopped cleanly: a new one or a failed stop deletes it.
	private File fichier;

	@Override
	protected void init() {
		super.initHeader(headerColor, headerTextColor, titre, false);
		currentItem = idonglet;
		// Fixed path in the app cache; enregistrer deletes it before each new recording.
		fichier = new File(getCacheDir(), "shoutout.m4a");
	}

	@Click
	protected void btn_record() {
		// A non-null recorder means a recording is running, so this tap stops it.
		if (recorder != null) {
			arreter();
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// The answer comes back later in onRequestPermissionsResult, which starts the
			// recording if the permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
		} else {
			enregistrer();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Recording starts here once the user agrees.
		if (requestCode != REQUEST_RECORD_AUDIO) return;
		// An empty result array, as when the request is interrupted, counts as a refusal.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) enregistrer();
		else DedicacesActivity.showToast(this, true, R.string.error, R.string.shoutout_mic_needed);
	}

	private void enregistrer() {
		// The old recording is removed first, so a failed start leaves no stale file for btn_send
		// to upload.
		fichier.delete();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(fichier.getAbsolutePath());
			// Source, format, encoder and output file are set in this order before prepare, as
			// MediaRecorder requires.
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// A recorder that failed to set up is released and cleared, so the next tap tries
			// again instead of calling stop on it.
			recorder.release();
			recorder = null;
			DedicacesActivity.showToast(this, true, R.string.error, R.string.try_later);
			return;
		}
		btn_record.setText(R.string.shoutout_stop);
		statut.setText(R.string.shoutout_recording);
	}

	private void arreter() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			fichier.delete(); // stopped before any sound was captured
		}
		// Released whether or not stop succeeded, and cleared so the next tap starts a new
		// recording.
		recorder.release();
		recorder = null;
		btn_record.setText(R.string.shoutout_record);
		// The file length tells the outcome; after a failed stop the file is gone, its length is
		// 0, and the intro text is shown again.
		statut.setText(fichier.length() > 0 ? R.string.shoutout_recorded : R.string.shoutout_intro);
	}

	@Click
	protected void btn_send() {
		// A running recording is stopped first, so the file is finalized before its length is
		// checked and it is uploaded.
		if (recorder != null) arreter();
		// Nothing is sent before a recording exists.
		if (fichier.length() == 0) {
			DedicacesActivity.showToast(this, true, R.string.shoutout_none_title, R.string.shoutout_none);
			return;
		}
		// Stays disabled until envoye runs, preventing a second upload of the same file while one
		// is pending.
		btn_send.setEnabled(false);
		envoyerShoutout();
	}

	/** Multipart upload (field "fichier") to urlSiteRadio + "/api/shoutout/add", off the main thread. */
	@Background
	protected void envoyerShoutout() {
		boolean ok;
		try {
			String urlSite = (String) AppConfig.getInstance(this).properties.get("urlSiteRadio");
			// Sent as part "fichier" with file name shoutout.m4a and type audio/mp4, matching the
			// MPEG-4/AAC output of the recorder.
			RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("fichier", fichier.getName(), RequestBody.create(MediaType.parse("audio/mp4"), fichier))
					.build();
			Request request = new Request.Builder().url(urlSite + "/api/shoutout/add" + "/apikey/YOUR_API_KEY").post(body).build();
			try (Response response = Webservices.getUnsafeOkHttpClient().newCall(request).execute()) {
				// Same rule as for dedications: an HTTP 2xx and a JSON body with code "success";
				// anything else, including an exception, gives false.
				ok = response.isSuccessful() && new JSONObject(response.body().string()).optString("code").equals("success");
			}
		} catch (Exception e) {
			ok = false;
		}
		envoye(ok);
	}

	@UiThread
	protected void envoye(boolean ok) {
		// The file is not deleted after a send, so the same recording can be sent again.
		btn_send.setEnabled(true);
		if (ok) DedicacesActivity.showToast(this, false, R.string.shoutout_sent_title, R.string.shoutout_sent);
		else DedicacesActivity.showToast(this, true, R.string.tabs_send_error, R.string.try_later);
	}

	@Override
	protected void onPause() {
		if (recorder != null) arreter(); // leaving the screen ends a recording
		super.onPause();
	}
}
