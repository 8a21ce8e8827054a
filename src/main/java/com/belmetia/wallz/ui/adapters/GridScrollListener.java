package com.belmetia.wallz.ui.adapters;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;
import com.wallzapp.app.R;

/**
 * GridAdapter scroll listener that loads images on demand.
 */
public abstract class GridScrollListener implements
        AbsListView.OnScrollListener {
    // Number of items left below the visible ones that triggers the next load (the column count)
    private int visibleThreshold;
    // Page index starts from 1 but it's 0 during instantiation
    private int currentPage = 0;
    // Keep a reference to the total item count as it changes on scroll
    private int previousTotalItemCount = 0;
    // Don't trigger another load until previous load has finished
    private boolean loading = true;
    // To disable/enable Picasso loading
    private Context mContext;

    /**
     * The threshold is the column count, so the next page is requested when about one row is left
     * below the visible items.
     */
    public GridScrollListener(Context context) {
        mContext = context;
        visibleThreshold = context.getResources().getInteger(
                R.integer.column_count);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // New dataset request
        if (totalItemCount < previousTotalItemCount) {
            // A smaller total means the adapter was cleared or replaced, so paging starts over.
            // Loading is re-armed only when the list is empty, so the first batch of a new data
            // set counts as page 1.
            this.currentPage = 0;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // Response to previous data request finished
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // The first growth after construction is the batch requested in onCreate: loading
            // starts true, so currentPage goes from 0 to 1 and the next request asks for page 2.
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // User is close to the end of the grid, request the next page
        if (!loading
                && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // Example: total 30, visible 12, first 16, threshold 3 gives 18 <= 19, so a load
            // fires. Loading stays true until the total grows; a response that adds nothing leaves
            // it blocked.
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't load images on scroll in order to get a smoother experience
        final Picasso picasso = Picasso.with(mContext);
        // Only a fling pauses loading; a finger-driven scroll still loads. Only requests tagged
        // with this same context object are paused or resumed.
        if (scrollState == SCROLL_STATE_IDLE
                || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            picasso.resumeTag(mContext);
        } else {
            picasso.pauseTag(mContext);
        }
    }

    /**
     * Lets the next scroll ask again for the page whose request failed.
     */
    public void onLoadFailed() {
        loading = false;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
