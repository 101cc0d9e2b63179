/*
 * Int arrays of the kind passed to obtainStyledAttributes; VideoView passes attrsVideoView and
 * reads its index 0 as the background color.
 */
package com.melmelor.toupview;

public final class AttrIds {
    public static final int[] attrsPanelPickerItem = {2130903197};
    public static final int[] attrsPageInput = {2130903177};
    public static final int[] attrsThird = {2130903270};
    public static final int[] attrsPanelSeekbar = {2130903269};
    public static final int[] attrsList = {2130903117, 2130903149, 2130903151, 2130903206, 2130903306, 2130903310};
    public static final int[] attrsVideoView = {2130903092};
}
