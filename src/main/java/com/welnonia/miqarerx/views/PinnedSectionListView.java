package com.welnonia.miqarerx.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section being scrolled drawn at its top, as long as
 * the adapter is a PinnedSectionListAdapter; the next header pushes it up. With any other adapter
 * it is a plain ListView.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Rows of a pinned view type are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    private ListAdapter observed;
    /**
     * Adapter position of the header in pinnedView, -1 when it must be built again.
     */
    private int pinnedPosition = -1;
    private View pinnedView;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observed != null) observed.unregisterDataSetObserver(observer);
        observed = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        pinnedPosition = -1;
        pinnedView = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!(getAdapter() instanceof PinnedSectionListAdapter) || getChildCount() == 0) return;
        final PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();

        final int first = getFirstVisiblePosition();
        int header = first;
        while (header >= 0 && !isPinned(adapter, header)) header--;
        if (header < 0) return;

        final View view = getPinnedView(adapter, header);

        // The first header below the top row pushes the pinned one up once they meet.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - view.getHeight());
                break;
            }
        }

        final int saved = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        view.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private static boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private View getPinnedView(PinnedSectionListAdapter adapter, int position) {
        if (position != pinnedPosition || pinnedView == null) {
            // The previous header view is reused only for a header of the same view type.
            final View recycled = pinnedView != null && pinnedPosition >= 0 && pinnedPosition < adapter.getCount()
                    && adapter.getItemViewType(pinnedPosition) == adapter.getItemViewType(position) ? pinnedView : null;
            pinnedView = adapter.getView(position, recycled, this);
            pinnedPosition = position;

            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            final ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
            final int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        }
        return pinnedView;
    }
}
