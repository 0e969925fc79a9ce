/*
 * A checkbox preference that stays visible but locked while PremiumStatus reports that ads are
 * shown. Each constructor passes the inflated summary and enabled state through the overriding
 * setters, registers an observer on the ads flow and applies the current flag. While locked, the
 * summary becomes a premium message, the framework state stays enabled so clicks still arrive, the
 * bound view is greyed out, the click listener is replaced by one that swallows the click, and
 * onClick calls gimmeMoney instead of toggling. Unlocking shows the stored summary and listener
 * again.
 */
package fema.musicannouncer.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.android.premium.PremiumStatus;
import com.syvorix.observable.Observer;

import fema.musicannouncer.MainActivity;
import fema.musicannouncer.util.ViewUtils;
import fema.musicttsteller.R;

public class PremiumCheckBoxPreference extends CheckBoxPreference {
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PremiumCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Saves the XML summary into summaryText through the override. premiumUnlocked is still
		// false here, so the premium message shows until setPremiumUnlocked runs.
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
    setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
	}

	public PremiumCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
    setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
	}

	public PremiumCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
    setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
	}

	public PremiumCheckBoxPreference(Context context) {
		super(context);
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
    setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
	}
	
	/**
	 * Field initializers run before the constructor bodies, so this observer exists when they
	 * register it. Updates are handed to the main thread because they change Preference state and
	 * views.
	 */
	private final Observer<Boolean> premiumListener = (observable, oldValue, newValue, fromRemote) -> {
		BaseApplication.runOnMainThread(() -> onPremiumStatus(newValue));
	};
	
	private void onPremiumStatus(Boolean showAds){
		// The flag is unboxed here, so a null value must not reach this method.
		setPremiumUnlocked(!showAds);
	}
	
	private OnPreferenceClickListener clickListener;
	
	/**
	 * Returning true keeps the framework from passing the click on to the screen's tree-click
	 * handler or launching the preference's intent.
	 */
	private static final OnPreferenceClickListener ALLOW_CLICK_LISTENER = preference -> {
		return true;
	};
	
	private boolean baseEnabled;
	private CharSequence summaryText;
	
	private void updateClickListener(){
		super.setOnPreferenceClickListener(isPremiumUnlocked() ? clickListener : ALLOW_CLICK_LISTENER);
	}
	
	private void updateSummary(){
		super.setSummary(isPremiumUnlocked() ? summaryText : getContext().getString(R.string.premium_preference_summary));
	}
	
	private void updateEnabled(){
		// Stays enabled while locked so that performClick still reaches onClick. notifyChanged
		// rebinds the view so onBindView can grey it out.
		super.setEnabled(isPremiumUnlocked() ? baseEnabled : true);
		notifyChanged();
	}
	
	private boolean premiumUnlocked;
	
	public void setPremiumUnlocked(boolean premiumUnlocked){
		this.premiumUnlocked = premiumUnlocked;
		// Also overwrites the stored enabled state with the flag, so unlocking always enables the
		// preference.
		setEnabled(premiumUnlocked);
		updateSummary();
		updateEnabled();
    updateClickListener();
	}
	
	public boolean isPremiumUnlocked(){
		return premiumUnlocked;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if(!isPremiumUnlocked()){
			// Greys out the row's widgets while the preference itself stays clickable.
			ViewUtils.setEnabled(view, false);
		}
	}
	
	@Override
	protected void onClick() {
		if(isPremiumUnlocked()){
			super.onClick();
		}else{
			// From any other context, a locked click does nothing.
			if(getContext() instanceof MainActivity){
				((MainActivity)getContext()).gimmeMoney(null);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		baseEnabled = enabled;
		updateEnabled();
	}
	
	@Override
	public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
		clickListener = onPreferenceClickListener;
		updateClickListener();
	}
	
	@Override
	public void setSummary(int summaryResId) {
		// Goes through the CharSequence override, so resource summaries are stored too.
		setSummary(getContext().getString(summaryResId));
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		summaryText = summary;
		updateSummary();
	}
}
