/*
 * Wraps one TextToSpeech engine so that every request gets a completion callback on the main
 * thread, whatever the engine does. The constructor starts the chosen engine, and the init
 * listener sets language, rate, pitch and audio attributes, falling back once to the device
 * default. say then speaks at once, waits up to 2.5 seconds for initialization, or calls back
 * immediately when no engine is available. Each utterance takes transient ducking audio focus, is
 * retried after interruptions and is guarded by a timer. speechFinished is the single exit that
 * releases focus and runs the callback once.
 */
package com.lanmelix.quickcall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Speaks text through a TTS engine on a chosen audio stream. The stream is a preference; it
 * defaults to media.
 */
final class Speaker {

    /** The streams this control offers, by position. */
    static final int[] STREAM_LABELS = {
            R.string.stream_system,
            R.string.stream_media,
            R.string.stream_accessibility,
            R.string.stream_notification,
            R.string.stream_ringtone,
    };

    /**
     * Indexed in step with STREAM_LABELS: the same position picks both the label and the usage, so
     * the two arrays must keep the same length and order.
     */
    private static final int[] STREAM_USAGES = {
            AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
            AudioAttributes.USAGE_MEDIA,
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
            AudioAttributes.USAGE_NOTIFICATION,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
    };

    /**
     * Position of the media usage in both arrays.
     */
    static final int STREAM_DEFAULT = 1;

    /** Number of choices offered. */
    static int streamCount() {
        return STREAM_LABELS.length;
    }

    /** Clamps a stored position so an out-of-range value cannot crash the spinner. */
    static int normalized(int stream) {
        // For example, -1 or 5 become 1, while 3 stays 3.
        return stream < 0 || stream >= STREAM_LABELS.length ? STREAM_DEFAULT : stream;
    }

    /** One engine the user may speak through. A null package means the device default. */
    static final class Voice {
        final String packageName;
        final String label;

        Voice(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The device default first, then every installed TTS engine. */
    static List<Voice> voices(Context context) {
        List<Voice> voices = new ArrayList<>();
        // The null package stands for the default engine. The equals check in the loop is always
        // false against it, so it is never treated as a duplicate.
        voices.add(new Voice(null, context.getString(R.string.voice_system)));
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> services = pm.queryIntentServices(
                    new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
            if (services == null) return voices;
            for (ResolveInfo info : services) {
                if (info.serviceInfo == null || info.serviceInfo.packageName == null) continue;
                String pkg = info.serviceInfo.packageName;
                boolean dup = false;
                // Skips a package that is already listed, so a package appearing in several
                // results is offered once.
                for (Voice v : voices) {
                    if (pkg.equals(v.packageName)) dup = true;
                }
                if (dup) continue;
                CharSequence label = null;
                try {
                    label = info.loadLabel(pm);
                } catch (Throwable ignored) {
                }
                String name = label == null ? "" : label.toString().trim();
                // A blank or unreadable label falls back to the package name.
                voices.add(new Voice(pkg, name.isEmpty() ? pkg : name));
            }
        } catch (Throwable ignored) {
        }
        return voices;
    }

    private final Context context;
    /**
     * The progress listener and every timer post here, so completion, retries and timeouts run on
     * the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Already normalized, so it is always a valid index into STREAM_USAGES.
     */
    private final int stream;

    private TextToSpeech tts;
    /**
     * Set once onInit reports success; only then does say speak straight away.
     */
    private boolean ready;

    /**
     * Set on an initialization error. Once set, every {@link #say} calls back immediately instead
     * of waiting out the timeout for an engine that is not coming.
     */
    private boolean unavailable;

    /** The engine this Speaker was asked for, or null for the device default. */
    private String enginePackage;

    /** Whether we already retried once on the device default. */
    private boolean retriedDefault;

    /**
     * The speak request queued while the engine initializes. Whichever comes first, onInit running
     * it or the timeout in say, clears it.
     */
    private Runnable waitingForEngine;

    /**
     * Applied in onInit, once the engine is ready.
     */
    private float rate;
    private float pitch;

    // ---- per-utterance bookkeeping ----------------------------------------------------------
    // A timeout-based safety net runs alongside each utterance so the callback always fires.

    private int utterance;
    /**
     * Timer that ends the current utterance if no done or error report arrives in time.
     */
    private Runnable safetyNet;
    /**
     * Callback of the request in progress. It is cleared before it runs, so it fires at most once.
     */
    private Runnable afterSpeech;
    /**
     * Kept so the same text can be spoken again after an interruption.
     */
    private String pendingText;
    /**
     * Interruptions retried so far for the current text; reset by each new request and when speech
     * ends.
     */
    private int retries;

    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 500L;

    private AudioManager audio;
    /**
     * Built once and reused, since abandoning focus needs the same request object that was
     * granted.
     */
    private AudioFocusRequest focusRequest;

    /** Whether we hold audio focus. */
    private boolean holdingFocus;

    private final TextToSpeech.OnInitListener init = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            ready = status == TextToSpeech.SUCCESS;

            // A chosen voice that refused to initialize must not leave the user with no speech.
            // Fall back to the device default once.
            if (!ready && enginePackage != null && !retriedDefault) {
                // Set before restarting so that a second failure, on the default engine, ends in
                // unavailable instead of restarting again.
                retriedDefault = true;
                enginePackage = null;
                try {
                    if (tts != null) tts.shutdown();
                } catch (Throwable ignored) {
                }
                // The new engine reports to this same listener. Returning here keeps
                // waitingForEngine, so the pending request waits for that second report.
                tts = start(null);
                return;
            }
            // A failure with no fallback left marks the speaker unavailable, so say stops waiting
            // for it.
            unavailable = !ready;

            if (ready && tts != null) {
                try {
                    // Russian is tried first; missing data or no support falls back to the device
                    // locale.
                    int langResult = tts.setLanguage(new Locale("ru", "RU"));
                    if (langResult == TextToSpeech.LANG_MISSING_DATA
                        || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                    tts.setSpeechRate(rate);
                    tts.setPitch(pitch);
                    // The listener is only set on a ready engine, so done, error and stop reports
                    // come only after a successful init.
                    tts.setOnUtteranceProgressListener(progress);
                    applyAudio();
                } catch (Throwable ignored) {
                }
            }
            // Taken and cleared before running, so the timeout in say finds it gone and does not
            // call back a second time.
            Runnable pending = waitingForEngine;
            waitingForEngine = null;
            if (pending != null) pending.run();
        }
    };

    private final UtteranceProgressListener progress = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // Posted to the main looper so that completion handling runs on the same thread as say
            // and the timers.
            handler.post(Speaker.this::speechFinished);
        }

        @Override
        public void onError(String utteranceId) {
            handler.post(Speaker.this::speechFinished);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            // Only stops reported with interrupted true lead to a retry; see onInterrupted.
            handler.post(() -> onInterrupted(utteranceId, interrupted));
        }
    };

    Speaker(Context context, String enginePackage, float rate, float pitch, int stream) {
        // The application context is kept, so the engine holds no Activity.
        this.context = context.getApplicationContext();
        this.enginePackage = enginePackage;
        this.rate = rate;
        this.pitch = pitch;
        this.stream = normalized(stream);
        // Initialization is asynchronous. Unless start failed, the speaker is neither ready nor
        // unavailable until onInit, and say waits.
        this.tts = start(enginePackage);
    }

    /**
     * Starts an engine by package, or the device default for null. If construction throws, the
     * device default is tried once; if that fails too, the speaker is marked unavailable.
     */
    private TextToSpeech start(String engine) {
        try {
            if (engine != null) {
                // The three-argument form binds to the named engine package.
                return new TextToSpeech(context, init, engine);
            }
            return new TextToSpeech(context, init);
        } catch (Throwable ignored) {
            if (engine != null) {
                try {
                    return new TextToSpeech(context, init);
                } catch (Throwable ignoredToo) {
                    // Fall through to unavailable below.
                }
            }
            // Reached only when no engine could be built, so say then calls back at once.
            unavailable = true;
            return null;
        }
    }

    /**
     * Speaks {@code text} and invokes {@code afterSpeech} on the main thread when finished. Always
     * invokes the callback, even when TTS errored, timed out, or failed to initialize.
     */
    void say(String text, Runnable afterSpeech) {
        Runnable speak = () -> speak(text, afterSpeech);
        if (ready) {
            speak.run();
            return;
        }
        if (unavailable) {
            if (afterSpeech != null) afterSpeech.run();
            return;
        }
        // TTS is still initializing. Wait for onInit, but never forever.
        waitingForEngine = speak;
        // Identity check: the timer acts only if its own request is still waiting, so a request
        // that onInit already ran, or that stop cleared, is left alone.
        handler.postDelayed(() -> {
            if (waitingForEngine == speak) {
                waitingForEngine = null;
                if (afterSpeech != null) afterSpeech.run();
            }
        }, 2500L);
    }

    private void speak(String text, Runnable afterSpeech) {
        // Attributes are applied again for each request, before taking focus and speaking.
        applyAudio();
        this.pendingText = text;
        // A new request resets the retry count and replaces any earlier callback without running
        // it.
        this.retries = 0;
        this.afterSpeech = afterSpeech;
        utter(text);
    }

    /** Issues one utterance and arms its safety net. */
    private void utter(String text) {
        // Clears the timer of the previous utterance so it cannot end this one early.
        cancelSafetyNet();
        takeFocus();
        if (tts == null) {
            speechFinished();
            return;
        }
        utterance++;
        // Each utterance gets a fresh id, such as quickcall1 and then quickcall2.
        String id = "quickcall" + utterance;
        int result;
        try {
            // QUEUE_FLUSH drops anything still queued, so only the newest text plays.
            result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        } catch (Throwable ignored) {
            speechFinished();
            return;
        }
        // A rejected request ends at once and runs the callback instead of waiting for the timer.
        if (result != TextToSpeech.SUCCESS) {
            speechFinished();
            return;
        }
        safetyNet = this::speechFinished;
        // Armed only after the engine has accepted the text.
        handler.postDelayed(safetyNet, estimateFor(text));
    }

    private void applyAudio() {
        if (tts == null) return;
        try {
            tts.setAudioAttributes(attributes());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asks for audio focus for the duration of one utterance. The request is transient and lets
     * peers duck, so other audio keeps playing quietly under us.
     */
    private void takeFocus() {
        try {
            if (audio == null) audio = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) return;
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attributes())
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(change -> {
                        })
                        .build();
            }
            // Requested for every utterance. holdingFocus is set only on a grant, so otherwise
            // dropFocus skips the abandon call.
            int result = audio.requestAudioFocus(focusRequest);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) holdingFocus = true;
        } catch (Throwable ignored) {
        }
    }

    /** Gives focus back, so the audio we ducked comes back up. */
    private void dropFocus() {
        // Cleared before abandoning, so repeated calls from speechFinished and stop release focus
        // only once.
        if (!holdingFocus || audio == null || focusRequest == null) return;
        holdingFocus = false;
        try {
            audio.abandonAudioFocusRequest(focusRequest);
        } catch (Throwable ignored) {
        }
    }

    private AudioAttributes attributes() {
        // The usage comes from the stream position, so position 1 gives USAGE_MEDIA. The same
        // attributes serve both the engine and the focus request.
        return new AudioAttributes.Builder()
                .setUsage(STREAM_USAGES[stream])
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /** Rough upper bound for one utterance: time per character plus a fixed allowance. */
    private static long estimateFor(String text) {
        int len = text == null ? 0 : text.length();
        // For example, 10 characters give 2000 + 2000 = 4000 ms, and from 90 characters on the
        // 20000 ms cap applies. Null counts as empty, which gives 2000 ms.
        return Math.min(20000L, 2000L + len * 200L);
    }

    private void onInterrupted(String utteranceId, boolean interrupted) {
        // An interrupted utterance is retried a limited number of times before giving up. A stop
        // reported for an earlier utterance, such as one that a new request flushed, is ignored.
        if (!interrupted || !("quickcall" + utterance).equals(utteranceId)) return;
        // There is nothing to retry once speechFinished or stop has cleared the request.
        if (afterSpeech == null || pendingText == null) return;
        // With MAX_RETRIES at 2 the text is spoken at most three times; a third interruption ends
        // the request and runs the callback.
        if (retries >= MAX_RETRIES) {
            speechFinished();
            return;
        }
        retries++;
        // No timer runs during the retry delay; utter arms a new one.
        cancelSafetyNet();
        handler.postDelayed(() -> {
            // Checked again after the delay, because stop or a finished request may have cleared
            // the request in the meantime.
            if (afterSpeech == null || pendingText == null) return;
            utter(pendingText);
        }, RETRY_DELAY_MS);
    }

    private void speechFinished() {
        // The single exit for done, error, timeout, rejection and exhausted retries. A late second
        // call finds afterSpeech null and runs nothing.
        dropFocus();
        cancelSafetyNet();
        pendingText = null;
        retries = 0;
        // Taken and cleared before running, so a callback that starts a new request does not have
        // that request wiped afterwards.
        Runnable cb = afterSpeech;
        afterSpeech = null;
        if (cb != null) cb.run();
    }

    private void cancelSafetyNet() {
        if (safetyNet != null) {
            handler.removeCallbacks(safetyNet);
            safetyNet = null;
        }
    }

    void stop() {
        // No utterance or callback outlives the stop; focus is given back either way.
        dropFocus();
        cancelSafetyNet();
        // The callback is dropped without running, so after stop no pending callback fires.
        afterSpeech = null;
        pendingText = null;
        waitingForEngine = null;
        if (tts != null) {
            try {
                tts.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    void shutdown() {
        stop();
        if (tts != null) {
            try {
                // tts is nulled afterwards, so a later say ends through the null check in utter
                // and still runs its callback.
                tts.shutdown();
            } catch (Throwable ignored) {
            }
            tts = null;
        }
    }
}
