/*
 * Binds a list of Pharmacy models to list rows, inflating row_pharmacy once per new row and
 * caching its three text views in a Holder set as the row's tag, so recycled rows skip the view
 * lookups. setModels swaps in a new list and asks the list view to redraw. DistancedPharmacy pairs
 * a pharmacy with a distance and sorts in ascending order of that distance.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Pharmacy;

import java.util.Collections;
import java.util.List;

public class PharmaciesAdapter extends BaseAdapter
{
	public static class DistancedPharmacy implements Comparable<DistancedPharmacy>
	{
		public final Pharmacy pharmacy;
		public final float distance;

		public DistancedPharmacy(Pharmacy pharmacy, float distance)
		{
			this.pharmacy = pharmacy;
			this.distance = distance;
		}

		@Override
		public int compareTo(DistancedPharmacy another)
		{
			// Ascending by distance: 1.5 against 2.0 returns -1, so nearer pharmacies sort first.
			return distance < another.distance ? -1
					: distance > another.distance ? 1
					: 0;
		}
	}

	private final LayoutInflater inflater;
	private List<Pharmacy> origin;

	public PharmaciesAdapter(Context context)
	{
		super();
		inflater = LayoutInflater.from(context);
		// Starts empty so getCount returns 0 before any setModels call.
		origin = Collections.emptyList();
	}

	public void setModels(List<Pharmacy> models)
	{
		// A null or empty list is ignored and the rows already shown stay, so this call cannot
		// clear the adapter.
		if (models != null && !models.isEmpty())
		{
			this.origin = models;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return origin.size();
	}

	@Override
	public Pharmacy getItem(int position)
	{
		return origin.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it does not follow a pharmacy across a setModels call.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.row_pharmacy, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		Pharmacy pharmacy = getItem(position);
		holder.textName.setText(pharmacy.getDisplayedName());
		holder.textAddress.setText(pharmacy.address.description);
		// Two decimals in the default locale, so 3.456 shows as "3.46 km".
		holder.textDistance.setText(String.format("%.02f km", pharmacy.distance));
		return convertView;
	}

	private static class Holder
	{
		public final TextView textName;
		public final TextView textAddress;
		public final TextView textDistance;

		private Holder(View root)
		{
			textName = (TextView) root.findViewById(R.id.text_pharmacy_name);
			textAddress = (TextView) root.findViewById(R.id.text_pharmacy_address);
			textDistance = (TextView) root.findViewById(R.id.text_pharmacy_distance);
		}
	}
}
