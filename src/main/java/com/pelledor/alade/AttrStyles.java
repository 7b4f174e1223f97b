package com.pelledor.alade;

/**
 * Attribute arrays for obtainStyledAttributes, in ascending id order (the ids are pinned in
 * res/values/public.xml).
 */
public final class AttrStyles {

    public static final class MyTitleBarStyleable {
        // 0 active button, 1 connection text, 2 navigation icon, 3 right button, 4 title
        public static final int[] MyTitleBar = {R.attr.activeButton, R.attr.connectionText,
                R.attr.navIcon, R.attr.rightButton, R.attr.titleText};
    }
}
