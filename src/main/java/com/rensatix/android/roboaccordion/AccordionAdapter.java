package com.rensatix.android.roboaccordion;

import android.view.View;

/**
 * Supplies the groups of an accordion. Each position from 0 to getGroupCount() minus one has both
 * a header view and a content view.
 */
public interface AccordionAdapter {

	/**
	 * Returns the number groups in the list.
	 * @return The number of groups in the list.
	 */
	int getGroupCount();
	
	/**
	 * Returns the header view at the specified group position in the adapter.
	 * @param groupPosition The group position in the accordion group list.
	 * @return The view that will be used to display the header view for the group at the
	 * specified position.
	 */
	View getHeaderView(int groupPosition);
	
	/**
	 * Returns the content view at the specified group position in the adapter.
	 * @param groupPosition The group position in the accordion group list.
	 * @return The view that will be used to display the content in the group at
	 * the specified position.
	 */
	View getContentView(int groupPosition);
}
