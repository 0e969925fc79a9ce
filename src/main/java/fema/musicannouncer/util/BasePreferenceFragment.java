/*
 * Wraps the preference list in a FrameLayout so that a subclass can swap in another view and
 * switch back to the list. A view passed to setView before onCreateView is only recorded, and
 * onCreateView shows it once the container exists. showDefaultView returns to the list built by
 * PreferenceFragment.
 */
package fema.musicannouncer.util;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePreferenceFragment extends PreferenceFragment {

	private FrameLayout container;
	private View currentView;
	private View defaultView;

	public BasePreferenceFragment(){
	}

	public void setView(View view){
		// Comparing identities makes a repeated call with the same view do nothing.
		if(currentView != view){
			currentView = view;
			if(container != null){
				// A view can have only one parent, so it is detached from its old one before being
				// added here.
				if (view.getParent() != null && view.getParent() instanceof ViewGroup){
					((ViewGroup)view.getParent()).removeView(view);
				}
				container.removeAllViews();
				container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			}
		}
	}

	protected ViewGroup getContainer(){
		return container;
	}
	
	public void showDefaultView(){
		setView(defaultView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = new FrameLayout(getActivity());
		// The list is inflated against the caller's container but is held in this frame.
		defaultView = super.onCreateView(inflater, container, savedInstanceState);
		this.container.addView(defaultView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(currentView != null){
			// Reset to the shown default view, so setView does not take the requested one for current.
			View requested = currentView;
			currentView = defaultView;
			setView(requested);
		}else{
			showDefaultView();
		}
		return this.container;
	}
}
