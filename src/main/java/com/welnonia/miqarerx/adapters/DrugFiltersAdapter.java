/*
 * Lists formularies by display name and marks the one whose id equals the selected id with a
 * visible image. select changes the mark and refreshes the rows only when the id actually differs,
 * so repeated taps on the same filter cause no redraw.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Formulary;

import java.util.ArrayList;
import java.util.List;

public class DrugFiltersAdapter extends BaseAdapter {
	private final LayoutInflater layoutInflater;
	private final List<Formulary> formularies;
	/**
	 * Starts at 0, so no row is marked before select is called unless a formulary has id 0.
	 */
	private int selectedId;
	
	public DrugFiltersAdapter(final Context context, final List<Formulary> formularies) {
		layoutInflater = LayoutInflater.from(context);
		// Copies the list, so later changes to the caller's list do not alter the rows.
		this.formularies = new ArrayList<Formulary>(formularies);
	}
	
	public void select(final int id) {
		if (selectedId != id) {
			selectedId = id;
			notifyDataSetChanged();
		}
	}

	@Override
    public int getCount() {
	    return formularies.size();
    }

	@Override
    public Formulary getItem(final int position) {
	    return formularies.get(position);
    }

	@Override
    public long getItemId(final int position) {
	    return position;
    }

	@Override
    public View getView(final int position, View row, final ViewGroup parent) {
		Holder holder;
		if (row == null) {
			row = layoutInflater.inflate(R.layout.row_drug_filter, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		final Formulary formulary = getItem(position);
		holder.textName.setText(formulary.getDisplayedName());
		// getId() returns a boxed number; intValue() compares by value and not by reference.
		if (formulary.getId().intValue() == selectedId) {
			holder.imageFavourite.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE instead of GONE keeps the image's space, so names line up on every row.
			holder.imageFavourite.setVisibility(View.INVISIBLE);
		}
	    return row;
    }
	
	private static class Holder {
		public final TextView textName;
		public final ImageView imageFavourite;

		private Holder(final View row) {
			textName = (TextView) row.findViewById(android.R.id.text1);
			imageFavourite = (ImageView) row.findViewById(R.id.image_drug_filter);
		}
	}
	
}
