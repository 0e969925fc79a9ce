/*
 * Application that creates the announcer and starts the text-to-speech engine at launch. It tracks
 * the engine state, and listeners added before initialization ends are held and called once when
 * onInit reports success or failure, then dropped. Adding a listener after a failure restarts the
 * engine. It also registers a PremiumManager among the base application callbacks.
 */
package fema.musicannouncer;

import android.speech.tts.TextToSpeech;

import com.syvorix.android.core.app.AppCallbacks;
import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.android.premium.PremiumManager;
import com.syvorix.listener.ListenerManager;
import com.syvorix.listener.ProxyListenerManager;

import fema.musicannouncer.util.Announcer;

import java.util.List;

public class MyApplication extends BaseApplication {

    private Announcer announcer;
    /**
     * Null-safe helpers: a null argument hashes to 0 and equals only another null.
     */
    public static int hashOrZero(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static boolean equalsNullSafe(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static boolean equalsIgnoreCaseNullSafe(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public enum TtsState {
        INITIALIZING,
        INITIALIZED,
        ERROR
    }

    public interface TtsListener {
        void onTtsReady(TextToSpeech tts, TtsState state);
    }

    private TextToSpeech tts;
    private TtsState ttsState = TtsState.INITIALIZING;
    /**
     * Listeners are held strongly until onInit notifies them all through the proxy caller and
     * clears the list.
     */
    private final ListenerManager<TtsListener> ttsListeners = new ProxyListenerManager<>(TtsListener.class);

    private void startTts() {
        ttsState = TtsState.INITIALIZING;
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Sounds load before the state becomes INITIALIZED; on failure tts is set to
                    // null, so listeners receive a null engine with state ERROR.
                    VoiceManager.loadSoundsIfNeeded(getApplicationContext(), tts);
                    ttsState = TtsState.INITIALIZED;
                    getAnnouncer().loadDetector(null);
                } else {
                    ttsState = TtsState.ERROR;
                    tts = null;
                }
                ttsListeners.getCaller().onTtsReady(tts, ttsState);
                // Clearing after notifying means each listener is called once per initialization
                // attempt.
                ttsListeners.clear();
            }
        });
    }

    public void addTtsListener(TtsListener listener) {
        if (ttsState == TtsState.INITIALIZED) {
            // Called synchronously and not stored, since no further initialization result will
            // come.
            listener.onTtsReady(tts, ttsState);
        } else {
            // A failed initialization is retried; the listener is notified once it completes
            if (ttsState == TtsState.ERROR) startTts();
            ttsListeners.addStrongListener(listener);
        }
    }

    @Override
    protected void addCallbacks(List<AppCallbacks> list) {
        super.addCallbacks(list);
        // Added after the base callbacks, keeping their order ahead of it.
        list.add(new PremiumManager(this, "fema.musicannouncer.premium", "YOUR_BASE64_ENCODED_PUBLIC_KEY"));
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before startTts because onInit calls getAnnouncer().loadDetector, which needs
        // the announcer set.
        announcer = new Announcer(this);
        startTts();
    }

}
