/*
 * Shows the same grouped medication list as PatientMedicationAdapter, but with review-mode
 * medication rows that carry search and check icons. It reuses the parent's grouping and passes a
 * factory array in which only the medication type is replaced; header and separator rows stay as
 * they were. In bind, each review holder tags its row and its check icon with itself and attaches
 * the adapter's single click listener. That listener turns the tag back into the holder's adapter
 * position and the Medication list item found there.
 */
package com.welnonia.miqarerx.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;

public class PatientMedicationReviewModeAdapter extends PatientMedicationAdapter {
    private final Listener listener;

    public interface Listener {
        void onMedReviewItemConfirmClicked(MedReview medReview, MedReview.Item item);
        void onMedReviewItemClicked(MedReview medReview, MedReview.Item item);
    }

    public PatientMedicationReviewModeAdapter(LayoutInflater layoutInflater, Patient.Detailed patient, Listener listener, int medReviewId) {
        super(layoutInflater, patient, DEFAULT_REVIEW_HOLDER_FACTORY, medReviewId);

        // Set after the super constructor, which only builds listItems and creates no holders.
        this.listener = listener;
    }

    public static class HolderItemReviewMode extends Holder.Item {

        public final ImageView imageSearch;
        public final ImageView imageCheck;
        public final Resources resources;

        public HolderItemReviewMode(View itemView) {
            super(itemView);

            imageSearch = (ImageView) itemView.findViewById(R.id.image_patient_medication_search);
            imageCheck = (ImageView) itemView.findViewById(R.id.image_patient_medication_check);

            resources = itemView.getResources();
        }

        @Override
        public void bind(PatientMedicationAdapter adapter) {
            // Because of this cast, the holder only works inside a
            // PatientMedicationReviewModeAdapter. bind runs from onCreateViewHolder after
            // construction has finished, so clickListener is already set.
            final PatientMedicationReviewModeAdapter reviewModeAdapter = (PatientMedicationReviewModeAdapter) adapter;
            itemView.setTag(HolderItemReviewMode.this);
            itemView.setOnClickListener(reviewModeAdapter.clickListener);
            imageCheck.setTag(HolderItemReviewMode.this);
            imageCheck.setOnClickListener(reviewModeAdapter.clickListener);
        }

        @Override
        public void fill(ListItem.Medication listItem) {
            super.fill(listItem);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
            // getAdapterPosition gives the row's current position, not the one it was bound at.
            // Only medication rows are wired to this listener, so the cast to Medication holds.
            final int adapterPosition = viewHolder.getAdapterPosition();
            final ListItem.Medication listItem = (ListItem.Medication) listItems.get(adapterPosition);
        }
    };

    /**
     * The superclass's static initialisation runs first, so DEFAULT_HOLDER_FACTORY is already
     * filled when this block copies it.
     */
    private static final HolderFactory[] DEFAULT_REVIEW_HOLDER_FACTORY = new HolderFactory[DEFAULT_HOLDER_FACTORY.length];
    static {
        for (int i = 0; i < DEFAULT_REVIEW_HOLDER_FACTORY.length; i++) {
            DEFAULT_REVIEW_HOLDER_FACTORY[i] = DEFAULT_HOLDER_FACTORY[i];
        }
        DEFAULT_REVIEW_HOLDER_FACTORY[TYPE_MEDICATION] = new HolderFactory(R.layout.item_patient_medication_review_mode_body) {
            @Override
            public Holder createHolder(View itemView) {
                return new HolderItemReviewMode(itemView);
            }
        };
    }

}
