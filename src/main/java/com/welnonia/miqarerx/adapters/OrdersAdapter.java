/*
 * Shows orders as rows with date, name and status, kept in Order's natural sort order. setModels
 * sorts the given array and refreshes. The constructor goes through setModels too, so the first
 * data is sorted the same way.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Order;

import java.util.Arrays;

public class OrdersAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private Order[] items;
	
	public OrdersAdapter(final Context context, final Order[] models) {
		inflater = LayoutInflater.from(context);
		setModels(models);
    }
	
	public void setModels(final Order[] items) {
		this.items = items;
		if (items != null)
			Arrays.sort(items);
		notifyDataSetChanged();
	}

	@Override
    public int getCount() {
    	// A null array gives an empty list.
	    return items == null ? 0 : items.length;
    }

	@Override
    public Order getItem(final int position) {
	    return items[position];
    }

	@Override
    public long getItemId(final int position) {
	    return position;
    }

	@Override
    public View getView(final int position, View row, final ViewGroup parent) {
	    Holder holder;
		if (row == null) {
			row = inflater.inflate(R.layout.row_order, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		final Order order = getItem(position);
		holder.textDate.setText(order.getFormattedDate());
		holder.textName.setText(order.getDisplayedName());
		holder.textState.setText(order.status.label);
		return row;
    }
	
	/**
	 * Caches the three text views per inflated row, so recycled rows rebind without lookups.
	 */
	public static class Holder {
		public final TextView textDate;
		public final TextView textName;
		public final TextView textState;

		private Holder(final View root) {
			textDate = (TextView) root.findViewById(R.id.txt_order_date);
			textName = (TextView) root.findViewById(R.id.txt_order_name);
			textState = (TextView) root.findViewById(R.id.txt_order_state);
		}
	}
}
