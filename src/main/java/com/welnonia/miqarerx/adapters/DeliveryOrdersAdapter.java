/*
 * Shows the orders of a DeliveryOrdersContext as list rows with a date window, recipient, name and
 * status. The whole context is kept, not just its orders array, because each row's recipient text
 * is resolved through it. Rows are recycled through a Holder stored in the view's tag.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.DeliveryOrder;
import com.welnonia.miqarerx.models.DeliveryOrdersContext;
import com.welnonia.miqarerx.utils.Utils;

public class DeliveryOrdersAdapter extends BaseAdapter {
	private final LayoutInflater layoutInflater;
	private DeliveryOrdersContext ordersContext;
	
    public DeliveryOrdersAdapter(final Context context) {
		layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the whole context at once and redraws every row from it.
	 */
	public void setModels(final DeliveryOrdersContext ordersContext) {
		this.ordersContext = ordersContext;
		notifyDataSetChanged();
	}

	@Override
    public int getCount() {
    	// Zero rows until setModels gives a non-null context.
	    return ordersContext == null ? 0 : ordersContext.orders.length;
    }

	@Override
    public DeliveryOrder getItem(final int position) {
	    return ordersContext.orders[position];
    }

	@Override
    public long getItemId(final int position) {
	    return position;
    }

	@Override
    public View getView(final int position, View row, final ViewGroup parent) {
		Holder holder;
		if (row == null) {
			row = layoutInflater.inflate(R.layout.row_delivery_order, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		final DeliveryOrder deliveryOrder = getItem(position);
		// Builds the short date of timeFrom, three spaces, then both times through Utils.shortTime
		// joined by " to ", so a window spanning midnight shows only the start date.
		holder.textDate.setText(Utils.shortDate(deliveryOrder.timeFrom) + "   " + Utils.shortTime(deliveryOrder.timeFrom)  + " to "+ Utils.shortTime(deliveryOrder.timeTo));
		// Passes the context so the order can resolve its recipient from the related data it
		// holds.
		holder.textRecipient.setText(deliveryOrder.getDisplayedRecipient(ordersContext));
		holder.textName.setText(deliveryOrder.getDisplayedName());
		holder.textState.setText(deliveryOrder.status.label);
		return row;
    }
	
	/**
	 * Looks up the four text views once per inflated row, so rebinding a recycled row skips
	 * findViewById.
	 */
	public static class Holder {
		public final TextView textDate;
		public final TextView textRecipient;
		public final TextView textName;
		public final TextView textState;

		private Holder(final View root) {
			textDate = (TextView) root.findViewById(R.id.txt_delivery_order_date);
			textRecipient = (TextView) root.findViewById(R.id.txt_delivery_order_recipient);
			textName = (TextView) root.findViewById(R.id.txt_delivery_order_name);
			textState = (TextView) root.findViewById(R.id.txt_delivery_order_state);
		}
	}
}
