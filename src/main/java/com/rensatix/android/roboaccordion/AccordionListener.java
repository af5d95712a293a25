package com.rensatix.android.roboaccordion;

/**
 * An AccordionListener will be notified when a group
 * of the accordion has been opened or closed.
 *
 */
public interface AccordionListener {

    /**
     * Called when a group has been opened.
     *
     * @param groupPosition The index of the group in the accordion.
     * @param groupId       The id of the group.
     */
    void onGroupOpened(int groupPosition, int groupId);

    /**
     * Called when a group has been closed.
     *
     * @param groupPosition The index of the group in the accordion.
     * @param groupId       The id of the group.
     */
    void onGroupClosed(int groupPosition, int groupId);
}
