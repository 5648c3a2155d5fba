/*
 * Lists IDisplayable models by display name, optionally narrowed by a ModelFilter and optionally
 * indexed by letter sections a to z for fast scrolling. The overridden notifyDataSetChanged is
 * where derived state is rebuilt. It first rebuilds filtered from origin through the filter, then
 * recomputes section positions from filtered when sections are on, so setModels and setModelFilter
 * both go through it. Row and drop-down views read only filtered.
 */
package com.welnonia.miqarerx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.IDisplayable;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NamedAdapter extends BaseAdapter implements SectionIndexer {
	private final int layoutRes;
	private final int dropDownRes;
	private final boolean neededSections;
	private static final char SYMBOL_FIRST = 'a';
	private static final char SYMBOL_LAST = 'z';
	private final LayoutInflater layoutInflater;
	/**
	 * 26 slots, one per letter from 'a' to 'z', filled only when sections are needed.
	 */
	private final Section[] sections = new Section[SYMBOL_LAST - SYMBOL_FIRST + 1];
	private List<? extends IDisplayable> origin;
	private List<IDisplayable> filtered;
	private ModelFilter filter;

	public NamedAdapter(final Context context, final boolean neededSections) {
		this(context, Collections.<IDisplayable>emptyList(), neededSections);
	}

	public NamedAdapter(final Context context, final List<? extends IDisplayable> items) {
		this(context, items, false);
	}

	public NamedAdapter(final Context context, final List<? extends IDisplayable> items, final boolean neededSections) {
		this(context, items, R.layout.row_named, R.layout.row_named, neededSections);
	}

	public NamedAdapter(final Context context, final List<? extends IDisplayable> items, final int layoutRes) {
		this(context, items, layoutRes, layoutRes);
	}

	public NamedAdapter(final Context context, final List<? extends IDisplayable> items, final int layoutRes, final int dropDownRes) {
		this(context, items, layoutRes, dropDownRes, false);
	}

	public NamedAdapter(final Context context, final List<? extends IDisplayable> items, final int layoutRes,
			final int dropDownRes, final boolean neededSections) {
		origin = items;
		// Shares the caller's list as the first filtered view until a refresh applies a filter.
		filtered = (List<IDisplayable>) items;
		layoutInflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.dropDownRes = dropDownRes;
		this.neededSections = neededSections;
		// Each Section is created once with its letter; buildSections later only updates the
		// positions.
		if (neededSections) {
			char symbol = SYMBOL_FIRST;
			for (int i = 0; i < sections.length; i++) {
				sections[i] = new Section(String.valueOf(symbol++));
			}
			buildSections();
		}
	}

	public void setModelFilter(final ModelFilter<? extends IDisplayable> filter) {
		// Compares by reference, so setting the same filter object again does not refresh.
		if (this.filter != filter) {
			this.filter = filter;
			notifyDataSetChanged();
		}
	}

	/**
	 * Rows and sections update because notifyDataSetChanged is overridden below.
	 */
	public void setModels(final List<? extends Model> values) {
		origin = values;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filtered == null ? 0 : filtered.size();
	}

	@Override
	public IDisplayable getItem(final int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View row, final ViewGroup parent) {
		Holder holder;
		if (row == null) {
			row = layoutInflater.inflate(layoutRes, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		IDisplayable model = filtered.get(position);
		holder.name.setText(model.getDisplayedName());
		return row;
	}

	@Override
	public View getDropDownView(final int position, View row, final ViewGroup parent) {
		Holder holder;
		if (row == null) {
			row = layoutInflater.inflate(dropDownRes, null);
			holder = new Holder(row);
			row.setTag(holder);
		} else {
			holder = Holder.fromView(row);
		}
		IDisplayable model = filtered.get(position);
		holder.name.setText(model.getDisplayedName());
		return row;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(final int sectionIndex) {
		return sections[sectionIndex].position;
	}

	@Override
	public int getSectionForPosition(final int position) {
		// Scans from the last letter down and returns the highest section that starts at or before
		// the position. When sections were never built, every slot is null and the call ends in
		// Utils.wtf().
		for (int i = sections.length - 1; i >= 0; i--) {
			if (sections[i] != null && position >= sections[i].position) {
				return i;
			}
		}
		throw Utils.wtf();
	}

	@Override
	public void notifyDataSetChanged() {
		if (filter == null) {
			// With no filter the adapter shows origin itself, not a copy.
			filtered = (List<IDisplayable>)origin;
		} else {
			// A fresh list on each refresh, keeping origin's order.
			filtered = new ArrayList<IDisplayable>();
			for (IDisplayable model : origin) {
				if (filter.accept(model)) {
					filtered.add(model);
				}
			}
		}
		if (neededSections) {
			buildSections();
		}
		super.notifyDataSetChanged();
	}

	// Each letter section points at the first item whose name starts with that letter or a later one
	private void buildSections() {
		// Starts one below 'a', so the first name fills every section up to its letter. For
		// example, "apple", "dog" set a to 0, then b, c and d to 1, because 'd' passes three
		// unfilled letters.
		char lastChecked = SYMBOL_FIRST - 1;
		int position = 0;
		for (IDisplayable model : filtered) {
			final char firstLetter = Character.toLowerCase(model.getDisplayedName().charAt(0));
			// The SYMBOL_LAST guard stops at 'z'. A name starting before 'a', such as a digit,
			// fills nothing but still advances the position.
			while (firstLetter > lastChecked && lastChecked < SYMBOL_LAST) {
				sections[++lastChecked - SYMBOL_FIRST].position = position;
			}
			position++;
		}
		// Letters after the last name point at the end of the list.
		while (lastChecked < SYMBOL_LAST) {
			sections[++lastChecked - SYMBOL_FIRST].position = position;
		}
	}

	private static final class Section {
		public final String symbol;
		public int position;

		private Section(final String symbol) {
			this.symbol = symbol;
		}

		@Override
		public String toString() {
			return symbol;
		}
	}

	public static final class Holder {
		public final TextView name;

		private Holder(final View row) {
			name = (TextView) row.findViewById(android.R.id.text1);
		}

		/**
		 * Reads the Holder that getView or getDropDownView stored in the row's tag.
		 */
		public static Holder fromView(final View view) {
			return (Holder) view.getTag();
		}
	}

	public static interface ModelFilter<M extends IDisplayable> {
		boolean accept(M model);
	}
}
