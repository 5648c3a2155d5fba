/*
 * Builds a pinned-section list of a patient's medications for PinnedSectionListView. Each
 * diagnosis gets a header row followed by its medications, and a final Other header collects the
 * rest. getDataFromContext runs from the constructor and fills items with ListItem and Header
 * rows. Both row types implement MedReviewListAdapter.Item and draw themselves, so getView only
 * delegates to the row at the given position. Header rows report the view type that
 * isItemViewTypePinned marks as pinned.
 */
package com.welnonia.miqarerx.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatientMedicationAdapterSticky extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private List<MedReviewListAdapter.Item> items;
    private LayoutInflater layoutInflater;
    private Patient.Detailed patient;
    private int medReviewId;

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    public PatientMedicationAdapterSticky(LayoutInflater layoutInflater, Patient.Detailed patient, int medReviewId) {
        this.layoutInflater = layoutInflater;
        this.patient = patient;
        this.medReviewId = medReviewId;
        getDataFromContext();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == MedReviewListAdapter.RowType.HEADER_ITEM.ordinal();
    }

    /**
     * Non-static, yet it uses nothing from the outer adapter. getView looks up its three text
     * views on every call instead of going through a holder.
     */
    public class ListItem implements MedReviewListAdapter.Item {

        private MedReview.Item medication;

        public ListItem(MedReview.Item med) {
            medication = med;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;

            // ListView only hands back a convertView of the same view type, so a reused view
            // already has the medication body layout.
            view = (convertView == null) ? inflater.inflate(R.layout.item_patient_medication_body, null) : convertView;
            final TextView drugProductName = (TextView) view.findViewById(R.id.text_patient_medication_drug_product_name);
            final TextView dosage = (TextView) view.findViewById(R.id.text_patient_medication_dosage);
            final TextView info = (TextView) view.findViewById(R.id.text_patient_medication_info);

            drugProductName.setText(medication.drugProductName);
            dosage.setText(medication.dosage);
            info.setText(medication.info);

            return view;
        }

        public MedReview.Item getMedication(){
            return this.medication;
        }

    }

    public class Header implements MedReviewListAdapter.Item {
        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return MedReviewListAdapter.RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;

            if (convertView == null) {
                view = inflater.inflate(R.layout.review_separator_item, null);

                // Do not let the separator highlight
                view.setClickable(false);
            }else {
                view = convertView;
            }

            TextView text = (TextView)view.findViewById(R.id.review_separator_item);
            text.setText(name);

            return view;
        }
    }

    /**
     * Replaces items with a fresh list on each call, and writes a section name into each placed
     * medication's diagnose field.
     */
    public void getDataFromContext(){
        items = new ArrayList<>();
        // A null diagnosis or medications array reads as an empty one.
        List<Diagnose> diagnoses = patient.diagnosis == null ? new ArrayList<Diagnose>() : Arrays.asList(patient.diagnosis);
        List<MedReview.Item> medications = patient.medications == null ? new ArrayList<MedReview.Item>() : Arrays.asList(patient.medications);
        List<MedReviewListAdapter.Item> diagnoseItems;
        List<MedReviewListAdapter.Item> other = new ArrayList<>();

        // Sections follow the order of patient.diagnosis. Only a medication's first diagnoseId is
        // compared, so its other ids never place it in another section.
        for(Diagnose dia : diagnoses) {
            diagnoseItems = new ArrayList<>();
            for(MedReview.Item item : medications) {
                if (item.diagnoseIds.length != 0 && dia.getId().intValue() == item.diagnoseIds[0]) {
                    // Add Medication Item if it is associated with a diagnosis
                    item.diagnose = dia.getDisplayedName();
                    diagnoseItems.add(new ListItem(item));
                }
            }
            // A diagnosis with no matching medications gets no header.
            if (diagnoseItems.size() != 0) {
                items.add(new Header(dia.getDisplayedName()));
                items.addAll(diagnoseItems);
            }
        }

        for(MedReview.Item item : medications) {
            // Items without diagnoseIds, or whose first id matches no diagnosis, go under "Other".
            if(item.diagnoseIds.length == 0 || patient.findDiagnoseById(item.diagnoseIds[0]) == null) {
                item.diagnose = "Other";
                other.add(new ListItem(item));
            }
        }

        // Example: diagnoses 3 and 5 with medications whose diagnoseIds are {5, 3} and {} give
        // Header 5, the first medication, Header Other, the second medication. Diagnosis 3 gets no
        // section because 3 is not any medication's first id.
        if(other.size() != 0) {
            items.add(new Header("Other"));
            items.addAll(other);
        }
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value returned by getItemViewType to be below this count.
        return MedReviewListAdapter.RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MedReviewListAdapter.Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(layoutInflater, convertView);
    }

}
