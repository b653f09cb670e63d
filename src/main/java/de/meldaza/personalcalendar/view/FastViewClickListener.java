/*
 * Expands the fast view on click, setting its autoExpanded flag before calling expand.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;

final class FastViewClickListener implements View.OnClickListener {

	private FastView fastView;

	FastViewClickListener(FastView view) {
		this.fastView = view;
	}

	public final void onClick(View v) {
		fastView.autoExpanded = true;
		fastView.setExpanded(true);
	}
}
