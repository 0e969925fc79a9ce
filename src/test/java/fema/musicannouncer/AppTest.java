/*
 * Base of the Robolectric tests. startProcess takes the test application and adds US and Italian
 * voices; helpers drive the engine, broadcasts, services, settings rows and dialogs; endProcess
 * waits for the premium checks and then resets static singletons by reflection, so the next test
 * starts as a fresh process. Most helpers call idle so main-looper work posted by the action has
 * run before they return, and waitFor repeats idle while background threads finish.
 */
package fema.musicannouncer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.android.billingclient.api.BillingClient;
import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.android.core.context.ContextRegistry;
import com.syvorix.android.premium.PremiumManager;
import com.syvorix.android.premium.PremiumStatus;
import com.syvorix.android.premium.UnlockKey;
import com.syvorix.provider.Provider;

import fema.musicannouncer.database.AnnouncerDatabase;
import fema.musicttsteller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would, does the engine's part, and ends the "process" after each test
 * by clearing the app's process-wide singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
public abstract class AppTest {
	/**
	 * The MyApplication instance Robolectric created for this test.
	 */
	protected MyApplication app;

	@Before
	public void startProcess() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// No unlock-key app is installed here: opening it fails as on a device without it.
		shadowOf(app).checkActivities(true);
		addVoice(Locale.US);
		addVoice(Locale.ITALY);
	}

	protected static void addVoice(Locale locale) {
		// A high-quality voice that needs no network and declares no features.
		ShadowTextToSpeech.addVoice(new Voice(locale.toString(), locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
	}

	/** The engine reports its start. */
	protected static void initTts(int status) {
		// Acts on the most recently created engine.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine finishes each synthesis it is asked for.
		shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		// Calls the app's init listener as the engine would; idle then runs whatever the app
		// posted in response.
		shadowOf(tts).getOnInitListener().onInit(status);
		idle();
	}

	protected static ShadowTextToSpeech engine() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	protected MainActivity startActivity() {
		// setup runs the activity through create, start and resume; the engine's start is reported
		// only afterwards.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		initTts(TextToSpeech.SUCCESS);
		return controller.get();
	}

	protected static Fragment shown(Activity activity) {
		// Idling first lets pending fragment transactions commit.
		idle();
		return activity.getFragmentManager().findFragmentById(R.id.view);
	}

	/** Clicks the row with this key on the shown settings screen, as a tap would. */
	protected static void click(Activity activity, String key) {
		PreferenceFragment fragment = (PreferenceFragment) shown(activity);
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		idle();
	}

	/**
	 * Depth-first search that returns the first view of the type, root included, or null if there
	 * is none.
	 */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static AlertDialog dialog() {
		idle();
		// The latest dialog shown, after idling so that a posted show has run.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Reads a private field of the PremiumManager singleton; a missing field fails the test as an
	 * AssertionError.
	 */
	private static Object premiumManagerField(String name) {
		try {
			Field field = PremiumManager.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(PremiumManager.Companion.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static PremiumStatus status(UnlockKey key) {
		// statusMap holds one Provider per key; get reads that key's current status.
		return ((Map<UnlockKey, Provider<PremiumStatus>>) premiumManagerField("statusMap")).get(key).get();
	}

	/** Waits for the start's premium checks of both keys, until the last has told its listeners. */
	protected static void awaitPremiumChecks() {
		// Both keys must have left LOADING and the checking set must be empty, so no check is
		// still running.
		waitFor(() -> status(UnlockKey.APP_UNLOCK_KEY) != PremiumStatus.LOADING && status(UnlockKey.FEMA_UNLOCK_KEY) != PremiumStatus.LOADING
				&& ((Set<?>) premiumManagerField("checking")).isEmpty());
		idle();
	}

	/** The store completes a purchase of the app's unlock SKU; waits until premium unlocks. */
	protected static void buyPremium() {
		// The start's checks are finished first, so none of them runs during the purchase.
		awaitPremiumChecks();
		BillingClient.completePurchase(PremiumManager.Companion.getInstance().getAppUnlockKeySku());
		// Premium counts as unlocked once the show-ads flow turns false.
		waitFor(() -> !PremiumStatus.getShowAdsFlow().get());
		idle();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void setPreference(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Picks the editor method by value type: Boolean, Set of strings, otherwise String; a null
		// value goes to putString.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Set) {
			editor.putStringSet(key, (Set<String>) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes synchronously, so the app reads the value right after.
		editor.commit();
	}

	protected void addOutput(int type) {
		// Adds an output device of the given type without notifying registered device callbacks.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
	}

	/** A music player starts a track; returns the service start it caused, or null. */
	protected Intent play(String track, String artist, String album) {
		// The broadcast a music player sends on a track change; idle lets the receiver run before
		// the started service is read.
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", track).putExtra("artist", artist).putExtra("album", album));
		idle();
		// Null when the receiver started no service.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the started service as Android would and returns what the engine was asked to speak. */
	protected String announce(Intent start) {
		// Cleared first, so a null result means this start spoke nothing.
		engine().clearLastSpokenText();
		Robolectric.buildService(SpeakService.class, start).create().startCommand(0, 1);
		idle();
		return engine().getLastSpokenText();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until background work has made the condition true. */
	protected static void waitFor(BooleanSupplier condition) {
		// Fails after 15 seconds, checking about every 5 ms and idling the looper each round.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@After
	public void endProcess() throws Exception {
		// The start's premium checks end before the process does.
		awaitPremiumChecks();
		// Nulls each singleton's static instance, so the next test builds it anew.
		for (Class<?> c : new Class<?>[]{BaseApplication.class, ContextRegistry.class, PremiumManager.class, AnnouncerDatabase.class}) {
			setStatic(c, "instance", null);
		}
		// VoiceManager's cached voice state is reset the same way.
		for (String field : new String[]{"fallbackLocale", "currentVoice", "availableLocales", "voices"}) {
			setStatic(VoiceManager.class, field, null);
		}
		setStatic(VoiceManager.class, "speechRate", -1f);
		setStatic(VoiceManager.class, "pitch", -1f);
		// The billing purchases and clients collections are emptied in place, not replaced.
		for (String field : new String[]{"purchases", "clients"}) {
			((Collection<?>) getStatic(BillingClient.class, field)).clear();
		}
	}

	/**
	 * Static field access by reflection, with private access opened.
	 */
	private static Object getStatic(Class<?> c, String name) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
