/*
 * Lists a patient's medication reviews, one row per MedReview showing a status label and the
 * creation date. The list comes from the constructor or from setModels, may be null, and is used
 * as given. Rows are reused through a ViewHolder stored in the view tag.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PatientRelatedMedReviewAdapter extends BaseAdapter{

    private final LayoutInflater layoutInflater;
    private List<MedReview> medReviews;

    public PatientRelatedMedReviewAdapter(Context context, List<MedReview> medReviews){
        layoutInflater = LayoutInflater.from(context);
        this.medReviews = medReviews;
    }

    /**
     * Leaves medReviews null until setModels is called, so the list shows no rows until then.
     */
    public PatientRelatedMedReviewAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setModels(List<MedReview> medReviews) {
        this.medReviews = medReviews;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return medReviews == null ? 0 : medReviews.size();
    }

    @Override
    public MedReview getItem(int position) {
        return medReviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_list_patient_related_review, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MedReview medReview = getItem(position);

        // A null status shows no status, also on a recycled row.
        if (medReview.status != null) {
            // For a review sent to the pharmacy, the label comes from the review's result;
            // otherwise it comes from the status enum's name. Both pass through
            // Utils.getStatusDisplayedName.
            if (medReview.status == MedReview.Status.sent_to_pharmacy) {
                holder.status.setText(Utils.getStatusDisplayedName(medReview.result));
            } else {
                holder.status.setText(Utils.getStatusDisplayedName(medReview.status.name()));
            }
        } else {
            // Clearing the text stops a recycled row from keeping the previous review's status.
            holder.status.setText(null);
        }

        // Date reads createdAt as milliseconds since the epoch, and the pattern prints it as
        // year-month-day in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        holder.date.setText(formatter.format(new Date(medReview.createdAt)));

        return convertView;
    }

    private static class ViewHolder {
        public TextView date;
        public TextView doctorName;
        public TextView status;

        public ViewHolder(View view) {
            this.date = (TextView) view.findViewById(R.id.review_date);
            this.doctorName = (TextView) view.findViewById(R.id.dr_name);
            this.status = (TextView) view.findViewById(R.id.status);
        }
    }
}
