/*
 * Side-menu screen listing the med reviews of the signed-in doctor or pharmacist, open ones first,
 * then completed ones. The list comes from App.content.medReviewList and later MedReviewContext
 * events. Reviews change on other screens (and by push) while the cached list is kept, so the list
 * is reloaded on every start, and when a review is assigned while the list is on screen. Tapping a
 * review opens its summary screen.
 */
package com.welnonia.miqarerx.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.MedReviewAssignedEvent;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.MedReviewListFragment;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.MedReviewContext;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Session;

public class PatientMedReviewListActivity extends BaseMainActivity implements ContentListFragment.Listener<MedReview> {

    private MedReviewListFragment fragment;

    /**
     * Opens the summary of a review. A doctor works on a review sent to him or sent back for
     * amendment; anyone else only views it (a pharmacist's draft is finished from the same
     * screen).
     */
    public static void launchMedReview(Activity activity, MedReview medReview) {
        Session session = App.content.getSession();
        boolean doctorsTurn = session.access.role == P.ROLE_DOCTOR &&
                (medReview.status == MedReview.Status.sent_to_doctor || medReview.status == MedReview.Status.amend);

        Intent intent = new Intent(activity, DoctorMedReviewActivity.class);
        intent.putExtra("med_review", medReview);
        intent.putExtra("view_mode", !doctorsTurn);
        activity.startActivity(intent);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_patient_med_review_list, null);
        fragment = (MedReviewListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_med_reviews);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Always forced: a start from a push (action "from_push"), from the end of a review or
        // back from a review screen all follow changes the cache does not know of. The cached
        // list shows meanwhile.
        fragment.setModels(App.content.medReviewList(true));
    }

    public void onEvent(MedReviewAssignedEvent event) {
        App.content.medReviewList(true);
    }

    public void onEvent(MedReviewContext context) {
        fragment.setModels(context);
    }

    @Override
    protected void showProgressDialog() {
        if (fragment != null) {
            fragment.showRefreshing(true);
        }
    }

    @Override
    protected void hideProgressDialog() {
        if (fragment != null) {
            fragment.showRefreshing(false);
        }
    }

    @Override
    public void onModelChoose(MedReview model) {
        launchMedReview(this, model);
    }

    @Override
    public void onModelsRefresh() {
        App.content.medReviewList(true);
    }
}
