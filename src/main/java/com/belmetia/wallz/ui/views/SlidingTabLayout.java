package com.belmetia.wallz.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The strip of section tabs under the toolbar.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
