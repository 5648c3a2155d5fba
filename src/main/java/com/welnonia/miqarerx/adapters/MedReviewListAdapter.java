/*
 * Turns a MedReviewContext into a sectioned list for a PinnedSectionListView: an "OPEN" header
 * followed by reviews not yet sent to the pharmacy, then a "COMPLETE" header followed by those
 * that were. setModels rebuilds the flat items list, where each entry is a Header or a ListItem
 * that knows its own view type and how to build its row. The view-type, enabled and pinned
 * callbacks all read that list, so headers stay pinned while scrolling and cannot be selected.
 * getView hands row building to the item itself.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.MedReviewContext;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MedReviewListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Lets each entry inflate or rebind its own row and report which RowType ordinal it uses.
	 */
	public static interface Item {
		int getViewType();
		View getView(LayoutInflater inflater ,View convertView);
	}
	
	private final LayoutInflater layoutInflater;
	private MedReviewContext medReviewContext;
	private List<Item> items;
	
	public MedReviewListAdapter(final Context context) {
		layoutInflater = LayoutInflater.from(context);
	}
	
	public void setModels(final MedReviewContext context) {
		// A null context is ignored, keeping the rows already shown.
		if (context != null) {
			medReviewContext = context;
			getItemsFromContext();
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isEnabled(final int position) {
		final boolean enabled;
		Item item = items.get(position);
		// Only review rows respond to taps; headers are disabled.
		if (item instanceof ListItem) {
			enabled = true;
			Log.v("enabled!", position + " ");
		} else {
			enabled = false;
			Log.v("disabled!", position + " ");
		}
		return enabled;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, one per RowType, so the list recycles header rows only into headers and
		// review rows only into review rows.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(final int position) {
		return getItem(position).getViewType();
	}

	@Override
	public boolean isItemViewTypePinned(final int viewType) {
		// HEADER_ITEM has ordinal 1, so only header rows stick to the top while scrolling.
		return viewType == RowType.HEADER_ITEM.ordinal();
	}

	@Override
	public int getCount() {
		// Checks the context instead of items, because items is created only once a context has
		// been set.
		return medReviewContext == null ? 0: items.size();
	}

	@Override
	public Item getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return getItem(position).getView(layoutInflater, convertView);
	}
	
	private void getItemsFromContext() {
		items = new ArrayList<Item>();
		final List<MedReview> completed = new ArrayList<MedReview>();
		final List<MedReview> opened = new ArrayList<MedReview>();
		final List<MedReview> reviews = Arrays.asList(medReviewContext.list);
		for (final MedReview review : reviews) {
			// sent_to_pharmacy is the only status counted as complete. For example, three reviews
			// where only the second was sent give five items: OPEN, review 1, review 3, COMPLETE,
			// review 2.
			if (review.status == MedReview.Status.sent_to_pharmacy) {
				completed.add(review);
			} else {
				opened.add(review);
			}
		}
		// A header is added only when its group has at least one review.
		if (opened.size() > 0) {
			items.add(new Header("OPEN"));
			for (MedReview review : opened) {
				// Names are resolved here and stored in the item, so rows keep the names as they
				// were when setModels ran.
				String patientName = medReviewContext.findPatientById(review.patientId).getDisplayedName();
				String pharmacyName = medReviewContext.findPharmacyById(review.pharmacyId).getDisplayedName();
				// The Date constructor reads createdAt as milliseconds since the epoch.
				items.add(new ListItem(patientName, pharmacyName, Utils.date(new Date(review.createdAt)), review));
			}
		}
		
		if (completed.size() > 0) {
			items.add(new Header("COMPLETE"));
			for (MedReview review : completed) {
				String patientName = medReviewContext.findPatientById(review.patientId).getDisplayedName();
				String pharmacyName = medReviewContext.findPharmacyById(review.pharmacyId).getDisplayedName();
				items.add(new ListItem(patientName, pharmacyName, Utils.date(new Date(review.createdAt)), review));
			}
		}
	}
	
	/**
	 * Ordinals serve as view type ids, so their order must stay in step with getViewTypeCount and
	 * isItemViewTypePinned.
	 */
	public static enum RowType {
		LIST_ITEM, HEADER_ITEM
	}
	
	public class ListItem implements Item {
		private final String patientName;
		private final String pharmacyName;
		private final String date;
		private final MedReview medReview;
		
		public ListItem(final String patientName, final String pharmacyName, final String date, final MedReview medReview) {
			this.patientName = patientName;
			this.pharmacyName = pharmacyName;
			this.date = date;
			this.medReview = medReview;
		}
		
		public MedReview getMedReview() {
			return medReview;
		}
		
		@Override
		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		@Override
		public View getView(final LayoutInflater inflater, final View convertView) {
			final View view;
			// A given convertView came from a row of the same view type, so it already has the
			// review layout.
			if (convertView == null) {
				view = inflater.inflate(R.layout.medication_review_item, null);
			} else {
				view = convertView;
			}
			final TextView patientNameTextView = (TextView) view.findViewById(R.id.patient_name_text_view);
			final TextView pharmacyNameTextView = (TextView) view.findViewById(R.id.pharmacy_name_text_view);
			final TextView dateTextView = (TextView) view.findViewById(R.id.date_text_view);
			final TextView statusTextView = (TextView) view.findViewById(R.id.status);
			// Result text appears only for complete reviews; GONE removes the status line's space
			// for open ones.
			if (medReview.status == MedReview.Status.sent_to_pharmacy) {
				statusTextView.setVisibility(View.VISIBLE);
				statusTextView.setText(Utils.getStatusDisplayedName(medReview.result));
			} else {
				statusTextView.setVisibility(View.GONE);
			}
			patientNameTextView.setText(patientName);
			pharmacyNameTextView.setText(pharmacyName);
			dateTextView.setText(date);
			return view;
		}
	}
	
	public class Header implements Item {
		private final String name;
		
		public Header(final String name) {
			this.name = name;
		}

		@Override
		public int getViewType() {
			return RowType.HEADER_ITEM.ordinal();
		}

		@Override
		public View getView(final LayoutInflater inflater, final View convertView) {
			final View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.review_separator_item, null);
				// Set only on first inflation; a recycled header view keeps its disabled state.
				view.setEnabled(false);
			} else {
				view = convertView;
			}
			final TextView text = (TextView) view.findViewById(R.id.review_separator_item);
			text.setText(name);
			return view;
		}
	}
}
