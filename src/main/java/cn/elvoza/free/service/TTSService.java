/*
 * Runs a text-to-speech job for each start: onStartCommand keeps the extras and creates the
 * engine, and the engine's asynchronous onInit writes a WAV file. answer then broadcasts the
 * result, shuts the engine down and stops the service.
 */
package cn.elvoza.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cn.elvoza.free.util.Utils;

import java.io.File;
import java.util.Locale;

/**
 * Speaks the extra "content" in the language "locale" into a file named after "dataId", then
 * answers with the broadcast "cn.elvoza.service.TTSService": status "ok" and the "file" path, or
 * status "error".
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener {

	public static final String ACTION = "cn.elvoza.service.TTSService";

	private TextToSpeech tts;
	private String content;
	private String locale;
	private long dataId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		content = intent.getStringExtra("content");
		locale = intent.getStringExtra("locale");
		// A missing dataId becomes -1, which names the file -1.wav.
		dataId = intent.getLongExtra("dataId", -1);
		tts = new TextToSpeech(this, this);
		return START_NOT_STICKY;
	}

	@Override
	public void onInit(int status) {
		// setLanguage returns LANG_AVAILABLE or a higher, country-level result when the language
		// can be spoken; missing data or no support gives a negative result and ends in an error
		// answer.
		if (status == TextToSpeech.SUCCESS
				&& tts.setLanguage(new Locale(locale)) >= TextToSpeech.LANG_AVAILABLE) {
			final File file = new File(Utils.getAppFolder(), dataId + ".wav");
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
					answer(file);
				}

				@Override
				public void onError(String utteranceId) {
					answer(null);
				}
			});
			// The dataId string serves as the utterance id; SUCCESS here means only that the job
			// was queued, and the file is reported later from onDone.
			if (tts.synthesizeToFile(content, null, file, String.valueOf(dataId)) == TextToSpeech.SUCCESS) {
				return;
			}
		}
		answer(null);
	}

	/**
	 * Sends the answer once, then lets the engine go.
	 */
	private void answer(File file) {
		// tts is cleared below, so a later call from the listener or from onInit returns here.
		if (tts == null) {
			return;
		}
		Intent reply = new Intent(ACTION);
		reply.putExtra("status", file != null ? "ok" : "error");
		if (file != null) {
			reply.putExtra("file", file.getPath());
		}
		sendBroadcast(reply);
		tts.shutdown();
		tts = null;
		stopSelf();
	}
}
