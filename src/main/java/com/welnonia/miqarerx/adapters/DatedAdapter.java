package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.DatedModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists dated models in the given order, each row showing its date above its name. The rows are
 * the ones BaseActivity.previewDated shows.
 */
public class DatedAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private List<? extends DatedModel> models;

    public DatedAdapter(final Context context, final List<? extends DatedModel> models) {
        layoutInflater = LayoutInflater.from(context);
        this.models = models;
    }

    /**
     * A null array shows an empty list.
     */
    public void setModels(final DatedModel[] models) {
        this.models = models == null ? Collections.<DatedModel>emptyList() : Arrays.asList(models);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public DatedModel getItem(final int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        if (row == null) {
            row = layoutInflater.inflate(R.layout.row_dated, parent, false);
        }
        bind(row, getItem(position));
        return row;
    }

    /**
     * Fills a row_dated row with the model and tags the row with it, so click listeners can read
     * the model back.
     */
    public static void bind(final View row, final DatedModel model) {
        ((TextView) row.findViewById(R.id.txt_dated_date)).setText(model.getFormattedDate());
        ((TextView) row.findViewById(R.id.txt_dated_content)).setText(model.getDisplayedName());
        row.setTag(model);
    }
}
