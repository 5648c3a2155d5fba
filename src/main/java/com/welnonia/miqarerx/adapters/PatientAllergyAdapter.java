/*
 * Shows a patient's allergies in an AdapterView, one row per Allergy with its name, an optional
 * severity label and an optional reaction text. setModels swaps the list and redraws, and getView
 * reuses row views through a Holder kept in the view tag. Taps on a row and on its delete button
 * go through one shared click listener. That listener gets the Holder from the clicked view's tag,
 * reads the position the Holder last showed, and hands the matching Allergy to the Listener.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Allergy;
import com.welnonia.miqarerx.utils.Utils;

import java.util.List;

public class PatientAllergyAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private final Listener listener;
    private List<Allergy> allergies;

    public PatientAllergyAdapter(Context context, Listener listener) {
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy. A null list gives a count of 0, so the
     * AdapterView asks for no rows.
     */
    public void setModels(List<Allergy> models) {
        this.allergies = models;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allergies == null ? 0 : allergies.size();
    }

    @Override
    public Allergy getItem(int position) {
        return allergies.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across calls to setModels.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Holder holder;
        // On first use of a row, both the row and its delete button get the same Holder as tag, so
        // getViewPosition works whichever of them was clicked.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_patient_allergy, null);
            view.setTag(holder = new Holder(view));
            view.setOnClickListener(onClickListener);
            holder.btnDelete.setTag(holder);
            holder.btnDelete.setOnClickListener(onClickListener);
        } else {
            holder = (Holder) view.getTag();
        }
        // Set on every bind because a recycled row's Holder still holds the position of the row it
        // showed before.
        holder.position = i;
        holder.fill(getItem(i));
        return view;
    }

    public int getViewPosition(View view) {
        return ((Holder) view.getTag()).position;
    }

    public Allergy getItemForView(View view) {
        return getItem(getViewPosition(view));
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's id and the delete button's id pick the callback; any other id goes to
            // Utils.throwWtf.
            switch (v.getId()) {
                case R.id.btn_patient_allergy:
                    listener.onAllergyClicked(getItemForView(v));
                    break;
                case R.id.btn_patient_allergy_delete:
                    listener.onAllergyDelete(getItemForView(v));
                    break;
                default:
                    Utils.throwWtf();
            }
        }
    };

    private static class Holder {
        public final TextView textName;
        public final TextView textSeverity;
        public final TextView textReaction;
        public final View btnDelete;
        /**
         * Written by getView on each bind and read back by getViewPosition when a click arrives.
         */
        private int position;

        public Holder(View item) {
            textName = (TextView) item.findViewById(R.id.text_patient_allergy_name);
            textSeverity = (TextView) item.findViewById(R.id.text_patient_allergy_severity);
            textReaction = (TextView) item.findViewById(R.id.text_patient_allergy_reaction);
            btnDelete = item.findViewById(R.id.btn_patient_allergy_delete);
        }

        public void fill(Allergy allergy) {
            this.textName.setText(allergy.getName());

            final String reaction = allergy.getReaction();
            // Visibility is set in both branches because a recycled row may still carry the state
            // of an earlier allergy. TextUtils.isEmpty hides the reaction for both a null and an
            // empty string.
            if (TextUtils.isEmpty(reaction)) {
                this.textReaction.setVisibility(View.GONE);
            } else {
                this.textReaction.setVisibility(View.VISIBLE);
                this.textReaction.setText(reaction);
            }

            final Allergy.Severity severity = allergy.getSeverity();
            if (severity == null) {
                this.textSeverity.setVisibility(View.GONE);
            } else {
                this.textSeverity.setVisibility(View.VISIBLE);
                this.textSeverity.setText(severity.label);
            }
        }
    }

    /**
     * Receives the Allergy under a tapped row, or under the row whose delete button was tapped.
     */
    public interface Listener {
        void onAllergyClicked(Allergy allergy);
        void onAllergyDelete(Allergy allergy);
    }

}
