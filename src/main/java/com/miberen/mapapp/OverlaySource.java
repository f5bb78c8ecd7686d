package com.miberen.mapapp;

public interface OverlaySource {

    /**
     * Get the item count.
     *
     * @return The item count.
     */
    int getCount();

    /**
     * Get the array index for the given zIndex.
     *
     * @param zIndex The zIndex.
     * @return The index.
     */
    int fromIndex(int zIndex);

    /**
     * Get the zIndex for the given array index.
     *
     * @param aryIdx The index.
     * @return The zIndex.
     */
    int toIndex(int aryIdx);

    /**
     * Get the long name.
     *
     * @return The long name.
     */
    String getLongName();

    /**
     * Get the short name.
     *
     * @return The short name.
     */
    String getShortName();

    /**
     * Get a descriptive text.
     *
     * @return The description.
     */
    String getDescription();

    /**
     * Formats a distance as a string.
     *
     * @param distInUnits The distance in units.
     * @param type        The distance type.
     * @param unitSystem  The unit system.
     * @return The formatted string.
     */
    String formatDistance(long distInUnits, long type, int unitSystem);
}
