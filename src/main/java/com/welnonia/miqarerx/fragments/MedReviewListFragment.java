/*
 * Lists med reviews from a MedReviewContext; the shared list screen unwraps the adapter's ListItem
 * rows to MedReview on click and ignores clicks on Header rows.
 */
package com.welnonia.miqarerx.fragments;

import com.welnonia.miqarerx.adapters.MedReviewListAdapter;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.MedReviewContext;

public class MedReviewListFragment extends ContentListFragment<MedReview, MedReviewContext, MedReviewListAdapter> {

    @Override
    protected MedReviewListAdapter createAdapter() {
        return new MedReviewListAdapter(getContext());
    }

    @Override
    protected void setModels(MedReviewListAdapter adapter, MedReviewContext models) {
        adapter.setModels(models);
    }

    @Override
    protected String modelsName() {
        return "med reviews";
    }
}
