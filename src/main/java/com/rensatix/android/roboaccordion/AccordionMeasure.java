package com.rensatix.android.roboaccordion;

/**
 * Supplies the child sizes used when measuring the accordion.
 */
public interface AccordionMeasure {

    /**
     * @return The number of children of the accordion.
     */
    int getChildCount();

    /**
     * @param position The index of the child.
     * @return The count for the child at the specified index.
     */
    int getChildCountAt(int position);
}
