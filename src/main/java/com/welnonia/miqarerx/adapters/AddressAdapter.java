/*
 * Backs an autocomplete-style address list. Typed text goes to AddressFilter, which asks the
 * current Provider for matching Address objects and hands them back to the adapter for display.
 * performFiltering runs the provider call off the UI thread, and publishResults swaps the
 * adapter's list and refreshes the rows on the UI thread. The default provider does a general
 * address search. Provider.SignUp searches within a sign-up session instead and can replace it
 * through setProvider. A null list means no rows.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Address;
import com.welnonia.miqarerx.models.SignUpSession;

import java.util.List;

public class AddressAdapter extends BaseAdapter implements Filterable {
	private final LayoutInflater layoutInflater;
	/**
	 * Created once and reused, so getFilter always returns the same filter bound to this adapter.
	 */
	private final AddressFilter filter = new AddressFilter(this);
	private List<Address> addresses;
	/**
	 * Read by the filter each time a query runs, so a provider set later takes effect on the next
	 * query.
	 */
	private Provider provider;
	
	public AddressAdapter(final Context context) {
		layoutInflater = LayoutInflater.from(context);
		setProvider(new Provider() {
			@Override
			public List<Address> provide(final String query) {
				return App.content.addressSearch(query);
			}
		});
	}
	
	public void setProvider(final Provider provider) {
		this.provider = provider;
	}
	
	/**
	 * Bypasses the filter and the provider; a null list shows zero rows.
	 */
	public void setModels(final List<Address> addresses) {
		this.addresses = addresses;
		notifyDataSetChanged();
	}

	@Override
    public int getCount() {
	    return addresses == null ? 0 : addresses.size();
    }

	@Override
    public Address getItem(final int position) {
	    return addresses.get(position);
    }

	@Override
    public long getItemId(final int position) {
	    return position;
    }

	@Override
    public View getView(final int position, View row, final ViewGroup parent) {
		Holder holder;
		if (row == null) {
			row = layoutInflater.inflate(R.layout.row_text_black_on_white, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		final Address address = addresses.get(position);
		holder.address.setText(address.description);
		return row;
    }

	@Override
    public Filter getFilter() {
	    return filter;
    }

	private static final class AddressFilter extends Filter {
		private final AddressAdapter adapter;
		
		private AddressFilter(final AddressAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
        protected FilterResults performFiltering(final CharSequence query) {
			final FilterResults filterResults = new Filter.FilterResults();
			// An empty or null query skips the provider call, so clearing the text empties the
			// list instead of searching for everything.
			if (TextUtils.isEmpty(query)) {
				filterResults.values = null;
			} else {
				filterResults.values = adapter.provider.provide(query.toString());
			}
			return filterResults;
        }

		@SuppressWarnings("unchecked")
		@Override
        protected void publishResults(final CharSequence query, final FilterResults filterResults) {
			// A null result clears the rows, and getCount then returns 0.
			if (filterResults.values == null) {
				adapter.addresses = null;
			} else {
				adapter.addresses = (List<Address>) filterResults.values;
			}
	        adapter.notifyDataSetChanged();
        }
	}
	
	public static interface Provider {
		List<Address> provide(String query);
		
		/**
		 * Sends every query together with the sign-up session given at construction.
		 */
		public static class SignUp implements Provider {
			private final SignUpSession signUpSession;

			public SignUp(final SignUpSession signUpSession) {
	            this.signUpSession = signUpSession;
            }

			@Override
            public List<Address> provide(final String query) {
	            return App.content.signUpAddressSearch(query, signUpSession);
            }
		}
	}
	
	private static final class Holder {
		public final TextView address;

		private Holder(final View row) {
			address = (TextView) row.findViewById(android.R.id.text1);
		}
	}
}
