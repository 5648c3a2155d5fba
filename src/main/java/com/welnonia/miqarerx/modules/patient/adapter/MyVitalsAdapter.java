/*
 * Supplies vital readings to a list view, one row per reading with its value and unit, date and
 * type. Callers hand over the list with setModels and may then call useFilter. useFilter reads
 * per-type on/off flags from the "filter" preferences and narrows the held list to the enabled
 * types. Rows are recycled through a view holder.
 */
package com.welnonia.miqarerx.modules.patient.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.modules.patient.model.Vital;
import com.welnonia.miqarerx.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyVitalsAdapter extends BaseAdapter {

    /**
     * After useFilter this holds only the filtered readings. A reading dropped once cannot return
     * until setModels supplies the full list again.
     */
    private List<Vital> vitals;

    private LayoutInflater layoutInflater;

    private List<Vital> filtered;

    /**
     * These are the last flags read by useFilter. Each defaults to true when its preference key is
     * absent, so with no saved filter every type is shown.
     */
    private boolean weight;
    private boolean pressure;
    private boolean sugar;
    private boolean pt;

    private SharedPreferences sharedPreferences;

    public MyVitalsAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        sharedPreferences = context.getSharedPreferences("filter", Context.MODE_PRIVATE);
    }


    /**
     * setModels must have been called with a non-null list first, since the loop iterates vitals
     * directly. Example: with "pressure" false and readings typed Weight, Blood pressure and
     * Temperature, the result keeps Weight and Temperature.
     */
    public void useFilter(){
        filtered = new ArrayList<>();
        weight = sharedPreferences.getBoolean("weight",true);
        pressure = sharedPreferences.getBoolean("pressure",true);
        sugar = sharedPreferences.getBoolean("sugar",true);
        pt = sharedPreferences.getBoolean("pt_inr",true);

        // Skip vitals whose type is switched off; unknown types are always kept
        for(Vital vital: vitals){
            if(vital.getParam().equals("Blood pressure")){
                if(!pressure){
                    continue;
                }
            } else if (vital.getParam().equals("PT / INR")){
                if(!pt){
                    continue;
                }
            } else if (vital.getParam().equals("Weight")){
                if(!weight){
                    continue;
                }
            } else if (vital.getParam().equals("Blood glucose")){
                if(!sugar){
                    continue;
                }
            }
            filtered.add(vital);
        }

        vitals = filtered;

        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return vitals == null ? 0 : vitals.size();
    }

    @Override
    public Object getItem(int position) {
        return vitals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setModels(List<Vital> models) {
        this.vitals = models;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.vital_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            Vital vitalModel = (Vital) getItem(position);

            // Value and unit are joined by one space, so a value 120/80 with unit mmHg displays as
            // "120/80 mmHg".
            holder.value.setText(vitalModel.getValue() + " " + vitalModel.getUnit());
            // getCreatedAt is treated as epoch milliseconds when wrapped in a Date.
            holder.date.setText(Utils.date(new Date(vitalModel.getCreatedAt())));
            holder.type.setText(vitalModel.getParam());
        } catch (Throwable t) {
        }

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty both when no list has been set and when filtering left nothing, so an
        // attached empty view can show in either case.
        return vitals == null ? true : vitals.isEmpty();
    }

    private static class ViewHolder {

        TextView date;
        TextView value;
        TextView type;

        public ViewHolder(View convertView) {
            date = (TextView) convertView.findViewById(R.id.date_text_view);
            value = (TextView) convertView.findViewById(R.id.value_text_view);
            type = (TextView) convertView.findViewById(R.id.type_text_view);
        }
    }
}
