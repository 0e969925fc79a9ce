/*
 * A plain preference that is locked behind the premium state reported by PremiumStatus through the
 * ads flow. The constructors send the inflated summary and enabled state through the overriding
 * setters, apply the current flag and then subscribe to later changes. setPremiumUnlocked
 * recomputes the summary, the framework enabled state and the click listener from the stored
 * requests. While locked, the row is drawn disabled but still takes clicks, and those clicks call
 * gimmeMoney instead of the stored listener.
 */
package fema.musicannouncer.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.android.premium.PremiumStatus;
import com.syvorix.observable.Observer;

import fema.musicannouncer.MainActivity;
import fema.musicannouncer.util.ViewUtils;
import fema.musicttsteller.R;

public class PremiumPreference extends Preference {
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PremiumPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Routes the inflated summary into summaryText so that it can be shown again after
		// unlocking.
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
	}

	public PremiumPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
	}

	public PremiumPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
	}

	public PremiumPreference(Context context) {
		super(context);
		if(getSummary() != null){
			setSummary(getSummary());
		}
		setEnabled(isEnabled());
		setPremiumUnlocked(!PremiumStatus.getShowAdsFlow().get());
		PremiumStatus.getShowAdsFlow().getListeners().add(premiumListener);
	}

	/**
	 * Posts each change to the main thread before it touches Preference state.
	 */
	private final Observer<Boolean> premiumListener = (observable, oldValue, newValue, fromRemote) -> {
		BaseApplication.runOnMainThread(() -> onPremiumStatus(newValue));
	};
	
	private void onPremiumStatus(Boolean showAds){
		// Unboxes the flag, so a null value would throw here.
		setPremiumUnlocked(!showAds);
	}
	
	private OnPreferenceClickListener clickListener;
	
	/**
	 * Consumes locked clicks so that neither the caller's listener nor the screen's click handling
	 * runs.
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
		// Forced on while locked so clicks still reach onClick; notifyChanged triggers a rebind.
		super.setEnabled(isPremiumUnlocked() ? baseEnabled : true);
		notifyChanged();
	}
	
	private boolean premiumUnlocked;
	
	public void setPremiumUnlocked(boolean premiumUnlocked){
		this.premiumUnlocked = premiumUnlocked;
		// Replaces the stored enabled request with the flag, so unlocking leaves the preference
		// enabled.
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
			// Draws the row as disabled even though the framework state is enabled.
			ViewUtils.setEnabled(view, false);
		}
	}
	
	@Override
	protected void onClick() {
		if(isPremiumUnlocked()){
			super.onClick();
		}else{
			// Only a MainActivity context opens the purchase flow; other contexts ignore the
			// click.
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
		// Kept aside and installed only while unlocked.
		clickListener = onPreferenceClickListener;
		updateClickListener();
	}
	
	@Override
	public void setSummary(int summaryResId) {
		// Resolved here so that summaryText always holds text.
		setSummary(getContext().getString(summaryResId));
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		summaryText = summary;
		updateSummary();
	}
}
