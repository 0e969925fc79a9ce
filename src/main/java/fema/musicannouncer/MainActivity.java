/*
 * Shows a loading screen until the application's text-to-speech engine reports its state, then
 * either an error layout or the settings screen. Each SettingsSection opens its own settings
 * fragment, and back navigation follows each section's parent chain. On the main screen, a switch
 * in a secondary bar reads and writes the shared "enabled" preference. A premium observer and the
 * current section decide whether an ad banner and a premium notice are shown. The ad request is
 * made once and repeated only after a load failure.
 */
package fema.musicannouncer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.syvorix.android.core.AsyncUtils;
import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.android.premium.PremiumStatus;
import com.syvorix.android.premium.UnlockKey;
import com.syvorix.observable.Observer;
import com.syvorix.provider.Provider;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fema.musicannouncer.settings.AdvancedSettingsFragment;
import fema.musicannouncer.settings.AnnouncerSettings;
import fema.musicannouncer.settings.ApproveQueueFragment;
import fema.musicannouncer.settings.BlacklistSettingsFragment;
import fema.musicannouncer.settings.ExceptionsFragment;
import fema.musicannouncer.settings.LanguageSettingsFragment;
import fema.musicannouncer.settings.MainSettingsFragment;
import fema.musicannouncer.settings.SongBlacklistFragment;
import fema.musicttsteller.R;

public class MainActivity
		extends
		AppCompatActivity
		implements
		CompoundButton.OnCheckedChangeListener,
		MyApplication.TtsListener {

	/**
	 * MusicReceiver reads this same "enabled" key to decide whether to announce.
	 */
	public static void setEnabled(Context c, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("enabled", enabled).apply();
	}

	public static boolean isEnabled(Context c) {
		// A value that was never saved counts as enabled.
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enabled", true);
	}

	/**
	 * Each fragment is created once per activity and reused each time its section is shown.
	 */
	private final MainSettingsFragment mainFragment = new MainSettingsFragment();
	private final BlacklistSettingsFragment activationCriteriasFragment = new BlacklistSettingsFragment();
	private final SongBlacklistFragment songBlacklistFragment = new SongBlacklistFragment();
	private final LanguageSettingsFragment languageSettingsFragment = new LanguageSettingsFragment();
	private final ExceptionsFragment exceptionListFragment = new ExceptionsFragment();
	private final ApproveQueueFragment exceptionQueueFragment = new ApproveQueueFragment();
	private final AdvancedSettingsFragment advancedSettingsFragment = new AdvancedSettingsFragment();
	private AnnouncerSettings voiceSettingsFragment = new AnnouncerSettings();

	private LinearLayout secondaryActionBar;
	private View mainView, premiumToast;
	private TextView statusText, premiumToastMessage;
	private Switch enableSwitch;
	private AdView adView;

	/**
	 * Each section has a title used by findByTitle, an optional parent used for back navigation,
	 * and a bit set of flags that drive ads and the premium notice.
	 */
	public enum SettingsSection {
		/**
		 * ADS and DISABLES_SETTINGS are compile-time constants declared at the end of the enum;
		 * they are referenced here through the qualified name.
		 */
		ACTIVATION_CRITERIAS_SETTINGS("activation_criterias_settings", SettingsSection.ADS | SettingsSection.DISABLES_SETTINGS),
		/**
		 * Child sections get flags 0, so they show neither ad nor premium notice, and back returns
		 * to the parent.
		 */
		SONG_BLACKLIST_SETTINGS(
				"song_blacklist_settings",
				ACTIVATION_CRITERIAS_SETTINGS),
		VOICE_SETTINGS("voice_settings", SettingsSection.ADS | SettingsSection.DISABLES_SETTINGS),
		LANGUAGE_SETTINGS("language_settings", SettingsSection.ADS | SettingsSection.DISABLES_SETTINGS),
		EXCEPTION_QUEUE("exception_queue", LANGUAGE_SETTINGS),
		/**
		 * Back from here goes to EXCEPTION_QUEUE, then LANGUAGE_SETTINGS, then the main screen.
		 */
		EXCEPTION_LIST_SETTINGS("exception_list_settings", EXCEPTION_QUEUE),
		ADVANCED_SETTINGS("advanced_settings", SettingsSection.ADS | SettingsSection.DISABLES_SETTINGS);

		private final SettingsSection parentSection;
		private final String title;
		private final int flags;

		SettingsSection(String s, int flags) {
			this(s, null, flags);
		}

		SettingsSection(String s, SettingsSection parentSection) {
			this(s, parentSection, 0);
		}

		SettingsSection(String s, SettingsSection parentSection, int flags) {
			this.title = s;
			this.parentSection = parentSection;
			this.flags = flags;
		}

		public static SettingsSection findByTitle(String title) {
			// Case-insensitive match on the title; null input or no match gives null.
			if (title == null) return null;
			for (SettingsSection s : SettingsSection.values()) {
				if (title.equalsIgnoreCase(s.title)) {
					return s;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return super.toString();
		}

		public boolean showsAds() {
			// For flags 0x3, 0x3 & 0x1 equals 0x1, so ads show; for flags 0, the result is 0 and
			// they don't.
			return (flags & ADS) == ADS;
		}

		public boolean disablesSettings() {
			return (flags & DISABLES_SETTINGS) == DISABLES_SETTINGS;
		}

		public SettingsSection getParentSection() {
			return parentSection;
		}

		private static final int
				ADS = 0x1,
				DISABLES_SETTINGS = 0x2;
	}

	/**
	 * Null means the main settings screen.
	 */
	private SettingsSection section;
	/**
	 * Null hides the switch. Only when this is set to the activity itself does refreshStatus sync
	 * the switch with the "enabled" preference.
	 */
	private CompoundButton.OnCheckedChangeListener switchListener = null;
	/**
	 * adRequested and adFailed let requestAd skip reloading unless no request was made yet or the
	 * last one failed.
	 */
	private boolean adsDisabled = false, adRequested = false, adFailed = false;
	/**
	 * Of the observer's arguments, only the new value reaches setPremiumStatus.
	 */
	private final Observer<Boolean> premiumListener = this::onPremiumChanged;

	private void onPremiumChanged(Provider provider, Boolean oldShowAds, Boolean newShowAds, boolean fromParent) {
		BaseApplication.runOnMainThread(() ->
				setPremiumStatus(newShowAds)
		);
	}

	/**
	 * The extras bundle is attached as network extras for the AdMob adapter, and two test device
	 * ids are registered.
	 */
	private static AdRequest buildAdRequest(Bundle extras) {
		return new AdRequest.Builder()
				.addTestDevice("D8F30F041A00AD022AC393D3C11FF269").addTestDevice("CED1E177BEC695029F0D735D4A765711")
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Views are inflated before super.onCreate and before showLoading, because showLoading may
		// call onTtsReady at once, which then needs them.
		mainView = getLayoutInflater().inflate(R.layout.activity_main, null, false);
		secondaryActionBar = mainView.findViewById(R.id.secondaryActionBar);
		statusText = secondaryActionBar.findViewById(R.id.statusText);
		enableSwitch = secondaryActionBar.findViewById(R.id.switchView);
		adView = mainView.findViewById(R.id.adView);
		premiumToast = mainView.findViewById(R.id.premiumToast);
		premiumToastMessage = premiumToast.findViewById(R.id.premiumToastMessage);

		super.onCreate(savedInstanceState);
		// Registers with MyApplication; if text-to-speech is already initialized, onTtsReady runs
		// synchronously during this call.
		showLoading();
		// The observer is registered after reading the current value, so later changes arrive
		// through premiumListener.
		adsDisabled = !PremiumStatus.getShowAdsFlow().get();
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer that onCreate added.
		PremiumStatus.getShowAdsFlow().getListeners().remove(premiumListener);
		if (adView != null) adView.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) adView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}

	/**
	 * A load failure hides the banner and marks it failed, so the next requestAd tries again.
	 */
	private void loadAd(final AdRequest req) {
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setVisibility(View.GONE);
				adFailed = true;
			}
		});
		adView.loadAd(req);
	}

	@Override
	public void onTtsReady(TextToSpeech tts, MyApplication.TtsState state) {
		// Any state other than INITIALIZED shows the error layout; retry calls showLoading again,
		// which makes MyApplication restart a failed engine.
		if (state == MyApplication.TtsState.INITIALIZED) {
			// Show main UI
			setContentView(mainView);
			// Switch changes go through dispatchCheckedChange, so setSwitchListener can change the
			// handler without rebinding the switch.
			enableSwitch.setOnCheckedChangeListener((compoundButton, b) -> dispatchCheckedChange(compoundButton, b));
			setSection(null);
		} else {
			// Show error UI
			setContentView(R.layout.error);
		}
	}

	public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
		switchListener = listener;
		if (hasSwitchListener()) {
			showSwitch();
			// refreshStatus only acts when the new listener is this activity.
			refreshStatus();
		} else {
			hideSwitch();
		}
	}

	private void hideSwitch() {
		enableSwitch.setVisibility(View.GONE);
		secondaryActionBar.setClickable(false);
		secondaryActionBar.setEnabled(false);
		secondaryActionBar.setOnClickListener(null);
	}

	private void showSwitch() {
		enableSwitch.setVisibility(View.VISIBLE);
		secondaryActionBar.setClickable(true);
		secondaryActionBar.setEnabled(true);
		secondaryActionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// performClick toggles the switch, which fires its change listener just as a
				// direct tap would.
				enableSwitch.performClick();
			}
		});
	}

	public void setSection(SettingsSection newSection) {
		section = newSection;
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(newSection != null);
		}

		// Clears the switch first, so only the main screen, which re-registers this activity
		// below, shows it.
		setSwitchListener(null);
		Fragment f = null;
		int title = 0;
		if (newSection != null) {
			switch (newSection) {
				case ACTIVATION_CRITERIAS_SETTINGS:
					f = activationCriteriasFragment;
					title = R.string.activation_criterias;
					break;
				case SONG_BLACKLIST_SETTINGS:
					f = songBlacklistFragment;
					title = R.string.song_blacklist;
					break;
				case VOICE_SETTINGS:
					f = voiceSettingsFragment;
					title = R.string.voice_settings;
					break;
				case LANGUAGE_SETTINGS:
					f = languageSettingsFragment;
					title = R.string.language_settings;
					break;
				case EXCEPTION_QUEUE:
					f = exceptionQueueFragment;
					title = R.string.improve_language_detection;
					break;
				case EXCEPTION_LIST_SETTINGS:
					// Shown without changing the status text
					showFragmentWithTitle(exceptionListFragment, null);
					updateAdAndToast();
					return;
				case ADVANCED_SETTINGS:
					f = advancedSettingsFragment;
					title = R.string.advanced_settings;
					break;
				default:
					break;
			}
		}
		if (f != null) {
			showFragmentById(f, title);
			updateAdAndToast();
		} else {
			// No section, or a section without a fragment: show the main settings
			setSwitchListener(this);
			// The main screen passes a null title, leaving the status text to refreshStatus.
			f = mainFragment;
			showFragmentWithTitle(f, null);
			updateAdAndToast();
		}
	}

	public void setStatusText(CharSequence text) {
		statusText.setText(text);
	}

	public void showFragmentById(Fragment f, int title) {
		showFragmentWithTitle(f, getString(title));
	}

	public void showFragmentWithTitle(Fragment f, String title) {
		// Replaces whatever fragment is in the R.id.view container; a null title leaves the
		// current status text.
		showMainContainer();
		getFragmentManager().beginTransaction().replace(R.id.view, f).commit();
		if (title != null) {
			statusText.setText(title);
		}
	}

	public void setSwitchChecked(boolean newState, boolean forceSetting) {
		// When forced or detached, the switch is checked in place; otherwise it is removed,
		// checked, and re-added at its recorded index so its position among siblings is kept.
		if (forceSetting || enableSwitch.getParent() == null) {
			enableSwitch.setChecked(newState);
		} else {
			ViewGroup parent = (ViewGroup) enableSwitch.getParent();
			int index = parent.indexOfChild(enableSwitch);
			parent.removeView(enableSwitch);
			enableSwitch.setChecked(newState);
			parent.addView(enableSwitch, index);
		}
	}

	/**
	 * The View parameter matches the signature Android requires for layout onClick handlers.
	 */
	public void gimmeMoney(View v) {
		UnlockKey.APP_UNLOCK_KEY.requestPurchase(this);
	}

	public void showMainContainer() {
		secondaryActionBar.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		setContentView(R.layout.progress);
		((MyApplication) getApplication()).addTtsListener(this);
	}

	public void refreshStatus() {
		// Example: the preference is false while the switch is checked, so the text becomes
		// "disabled" and setSwitchChecked(false, false) unchecks it. When the states already
		// match, setChecked is not called again.
		if (switchListener == this) {
			if (isEnabled(this)) {
				statusText.setText(R.string.enabled);
				if (!enableSwitch.isChecked()) {
					setSwitchChecked(true, false);
				}
			} else {
				statusText.setText(R.string.disabled);
				if (enableSwitch.isChecked()) {
					setSwitchChecked(false, false);
				}
			}
		}
	}

	public boolean hasSwitchListener() {
		return switchListener != null;
	}

	@Override
	public void onBackPressed() {
		// Top-level sections have no parent, so back from one of them returns to the main screen;
		// back on the main screen uses the default behavior.
		if (section != null) {
			setSection(section.getParentSection());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saves first, so refreshStatus reads the new value; the switch already matches it, so no
		// further change event follows.
		setEnabled(this, isChecked);
		refreshStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow, enabled in setSection, behaves like back.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}
	}

	private void dispatchCheckedChange(CompoundButton c, boolean val) {
		if (hasSwitchListener()) switchListener.onCheckedChanged(c, val);
	}

	public void retry(View v) {
		showLoading();
	}

	private void setPremiumStatus(Boolean showAds) {
		// Unboxing throws if the flow delivers null.
		adsDisabled = !showAds;
		// The observer already posts to the main thread, so this runs right away there.
		runOnUiThread(() -> updateAdVisibility());
	}

	private void updateAdVisibility() {
		// updateAdAndToast below may hide both again, depending on the current section.
		premiumToast.setVisibility(adsDisabled ? View.GONE : View.VISIBLE);
		adView.setVisibility(adsDisabled ? View.GONE : View.VISIBLE);
		updateAdAndToast();
	}

	private void updateAdAndToast() {
		// Examples: the main screen (null) or ADVANCED_SETTINGS (flags 0x3) request an ad;
		// SONG_BLACKLIST_SETTINGS (flags 0) hides it; so does any section once adsDisabled is
		// true.
		if (!adsDisabled && (section == null || section.showsAds())) {
			requestAd();
		} else {
			adView.setVisibility(View.GONE);
		}
		if (!adsDisabled && (section == null || section.disablesSettings() || section.showsAds())) {
			// ADVANCED_SETTINGS shows the disabled-settings notice; the main screen shows the ads
			// notice; child sections with flags 0 show neither.
			if (section != null && section.disablesSettings()) {
				premiumToastMessage.setText(R.string.disabled_settings_premium);
			} else {
				premiumToastMessage.setText(R.string.showing_ads_premium);
			}
			premiumToast.setVisibility(View.VISIBLE);
		} else {
			premiumToast.setVisibility(View.GONE);
		}
	}

	private void requestAd() {
		adView.setVisibility(View.VISIBLE);
		// Repeated section changes reuse the loaded banner; a new request is made only the first
		// time or after a failure.
		if (!adRequested || adFailed) {
			adRequested = true;
			adFailed = false;
			Bundle npa = new Bundle();
			// AdMob's "npa" extra set to "1" asks for non-personalized ads.
			npa.putString("npa", "1");
			// Building the request goes to AsyncUtils.runAsync, with loadAd as the callback that
			// receives the built request.
			AsyncUtils.runAsync(() -> buildAdRequest(npa), c -> loadAd(c));
		}
	}
}
