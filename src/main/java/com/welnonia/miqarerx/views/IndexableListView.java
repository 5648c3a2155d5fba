package com.welnonia.miqarerx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the drug chooser, laid out from XML. Its index comes from the list's own fast scroll
 * (with a SectionIndexer adapter) when that is turned on.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
