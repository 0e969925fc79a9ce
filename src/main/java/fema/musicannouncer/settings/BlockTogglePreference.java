/*
 * A list row that flips a song exception between blocked and not blocked on each click, showing a
 * red block icon when blocked and a light one otherwise. A flip happens only if the attached
 * change listener accepts it, and notifyChanged then rebinds the row to redraw the icon.
 */
package fema.musicannouncer.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fema.musicannouncer.database.SongException;
import fema.musicttsteller.R;

public class BlockTogglePreference extends Preference {
	private boolean blocked = false;
	
	public BlockTogglePreference(Context context, SongException songException) {
		super(context);
		// A null enabled flag counts as not blocked.
		blocked = songException.getEnabled() != null && !songException.getEnabled();
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The listener is offered the flipped value and can veto it by returning false;
                // with no listener the click always flips.
                if (getOnPreferenceChangeListener() == null || getOnPreferenceChangeListener().onPreferenceChange(BlockTogglePreference.this, !blocked)) {
                    blocked = !blocked;
                    notifyChanged();
                }


                return true;
            }
        });
		
		// Provides the image view that onBindView finds by id.
		setWidgetLayoutResource(R.layout.image_view);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = view.findViewById(R.id.imageView);
		imageView.setImageResource(blocked ?
				R.drawable.ic_action_content_block_red :
				R.drawable.ic_action_content_block_light);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View result = super.onCreateView(parent);

        // full text (no ellipsis)
		TextView titleView = result.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
			titleView.setMaxLines(3);
		}

        // no extra padding
		View container = result.findViewById(android.R.id.widget_frame);
		container.setPadding(0, 0, 0, 0);

		return result;
	}
}
