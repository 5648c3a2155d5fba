/*
 * Shows drugs by name with a favourite star whose image depends on membership in a separate
 * favourites list, and reports star taps to a Listener. setModels replaces the rows; setFavourites
 * only changes which stars are lit. One click listener serves every row and finds the tapped drug
 * through the Holder attached to the star.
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
import com.welnonia.miqarerx.models.Drug;

import java.util.List;

public class DrugsAdapter extends BaseAdapter {
	private final Listener listener;
	private final LayoutInflater layoutInflater;
	private List<Drug> origin;
	private List<Drug> favourites;
	
	public DrugsAdapter(final Context context, final Listener listener) {
		layoutInflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	
	public void setModels(final List<Drug> drugs) {
		origin = drugs;
		notifyDataSetChanged();
	}
	
	public void setFavourites(final List<Drug> favourites) {
		this.favourites = favourites;
		super.notifyDataSetChanged();
	}

	@Override
    public int getCount() {
	    return origin == null ? 0 : origin.size();
    }

	@Override
    public Drug getItem(final int position) {
	    return origin.get(position);
    }

	@Override
    public long getItemId(final int position) {
	    return position;
    }

	@Override
    public View getView(final int position, View row, final ViewGroup parent) {
		Holder holder;
		if (row == null) {
			row = layoutInflater.inflate(R.layout.row_drug, null);
			holder = new Holder(row);
			row.setTag(holder);
			// The star carries the same Holder as its row, so the shared click listener can reach
			// the row's current position from the clicked view alone.
			holder.imageFavourite.setTag(holder);
			holder.imageFavourite.setOnClickListener(onClickListener);
		} else {
			holder = (Holder) row.getTag();
		}
		final Drug drug = getItem(position);
		holder.textName.setText(drug.getDisplayedName());
		// Membership uses the list's contains, so it depends on how Drug defines equality.
		if (favourites != null && favourites.contains(drug)) {
			holder.imageFavourite.setImageResource(R.drawable.favourite_on);
		} else {
			holder.imageFavourite.setImageResource(R.drawable.favourite_off);
		}
		// Updated on every bind, because a recycled row may now show a different position than
		// when it was inflated.
		holder.position = position;
	    return row;
    }
	
	private static class Holder {
		public final TextView textName;
		public final ImageView imageFavourite;
		private int position;

		private Holder(final View row) {
			textName = (TextView) row.findViewById(android.R.id.text1);
			imageFavourite = (ImageView) row.findViewById(R.id.image_drug_favourite);
		}
	}
	
	public static interface Listener {
		void onClickFavourite(Drug drug);
	}

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(final View v) {
        	final Holder holder = (Holder) v.getTag();
        	// Resolves the drug at click time from the latest bound position, which follows
        	// whatever list setModels last supplied.
        	final Drug drug = getItem(holder.position);
        	listener.onClickFavourite(drug);
        }
    };
}
