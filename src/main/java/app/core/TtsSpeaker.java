/*
 * Wraps Android TextToSpeech so that speaking the current text is run on a worker thread. The
 * constructor asks for a check of the TTS data and starts the engine; its asynchronous init
 * callback picks the language and marks the speaker ready. Until that callback succeeds, run()
 * only shows a not-ready toast, at most once per process. release() shuts the engine down, after
 * which run() and stopSpeaking() do nothing.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import app.utils.AppUtils;

public class TtsSpeaker implements Runnable {

    /**
     * Static, so the not-ready toast appears once per process, not once per speaker.
     */
    private static boolean warningShown = false;
    private TextToSpeech tts;
    private Activity activity;
    private String text;
    /**
     * Set true only from the init callback after a supported language is chosen, and set false
     * again by release().
     */
    private boolean ttsReady;
    /**
     * Passed to speak(); it is created only on successful init, so null also means not ready.
     */
    private HashMap ttsParams;

    /**
     * mode 0 selects English; any other value keeps Chinese. Readiness arrives later through
     * onInit, so a run() right after construction shows the warning instead of speaking.
     */
    public TtsSpeaker(Activity activity, int mode) {

        ttsReady = false;
        if (activity == null || activity.isFinishing()) {
            return;
        }

        this.activity = activity;
        if (!ttsReady) {
            startCheckDataActivity();
        }
        if (tts == null) {
            tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Chinese is set first; for mode 0 the English result replaces it, so only
                        // the last setLanguage result is checked.
                        int result = tts.setLanguage(Locale.CHINESE);
                        if (mode == 0) {
                            result = tts.setLanguage(Locale.ENGLISH);
                        }
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TW_MailBox", "TTS: ERROR! This Language is not available");
                        } else {
                            Log.d("TW_MailBox", "TTS: OK, Language is available");
                            ttsReady = true;
                            ttsParams = new HashMap<>();
                            // Sends speech to the music audio stream, so it follows the media
                            // volume.
                            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                                    String.valueOf(AudioManager.STREAM_MUSIC));
                            return;
                        }
                    } else {
                        Log.e("TTS", "Initilization Failed!");
                    }
                    // Reached on init failure or an unsupported language; the speaker stays
                    // unusable.
                    ttsReady = false;

                }
            });
        }
    }

    private void startCheckDataActivity() {
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Request code 0; the outcome comes back through the activity's result callback.
        activity.startActivityForResult(checkTTSIntent, 0);
    }

    private void showWarning() {
        if (warningShown || activity == null) {
            return;
        }
        AppUtils.showShortToast(activity, activity.getString(R.string.tts_not_ready));
        warningShown = true;
    }


    /**
     * Nulling the engine in finally makes later calls harmless even if shutdown throws.
     */
    public void release() {
        if (tts != null) {
            try {
                stopSpeaking();
                tts.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                tts = null;
            }
        }
        ttsReady = false;
    }

    public void setText(String txt) {
        // txt must not be null; trimming means whitespace-only text counts as empty and run()
        // skips it.
        this.text = txt.trim();
    }

    public void stopSpeaking() {
        if (tts == null) {
            return;
        }
        try {
            if (tts.isSpeaking()) {
                tts.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        if (ttsParams == null || !ttsReady) {
            showWarning();
            return;
        }
        if (tts == null) {
            Log.e("TW_MailBox", "enter speakOut(). Fail, mtts=null.");
            return;
        }
        if (text == null || text.isEmpty()) {
            return;
        }
        // QUEUE_FLUSH drops anything already queued or playing on this engine. The thread keeps
        // its own reference, since release() may null the field first.
        final TextToSpeech engine = tts;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs off the calling thread; a non-SUCCESS result is only logged.
                int result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams);
                if (result != TextToSpeech.SUCCESS) {
                    Log.e("TW_MailBox", "TextToSpeech.ERROR");
                }
            }
        }).start();
    }

}
