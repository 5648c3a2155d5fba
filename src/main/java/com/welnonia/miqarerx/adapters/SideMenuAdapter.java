/*
 * Shows side menu entries as rows and highlights the entry whose title resource id equals the
 * stored active id. setActive stores that id and triggers a redraw, and getView compares each
 * item's title against it. Because matching is by title id rather than by object, items that share
 * a title highlight together. ActivityItem adds an activity class to an entry, and Holder caches
 * each row's background and title views in the row's tag.
 */
package com.welnonia.miqarerx.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonia.miqarerx.R;

import java.util.List;

public class SideMenuAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final Resources resources;
	private final List<Item> items;
	/**
	 * Title resource id of the highlighted entry; stays 0 until setActive is first called.
	 */
	private int active;

	public SideMenuAdapter(Context context, List<Item> items)
	{
		super();
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.resources = context.getResources();
	}

	public void setActive(Item item)
	{
		// Only the title id is kept, not the Item itself, so getView can match by a plain int
		// comparison.
		this.active = item.title;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Item getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_side_menu, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}

		Item item = getItem(position);

		int bgColor;
		int textColor;
		// The active row gets a gray background with white text, and every other row gets a white
		// background with black text.
		if (item.title == active)
		{
			bgColor = Color.GRAY;
			textColor = resources.getColor(android.R.color.white);
		}
		else
		{
			bgColor = resources.getColor(android.R.color.white);
			textColor = resources.getColor(android.R.color.black);
		}

		holder.bg.setBackgroundColor(bgColor);
		// title is a string resource id, so setText resolves it from resources.
		holder.title.setText(item.title);
		holder.title.setTextColor(textColor);
		return convertView;
	}

	public static final class ActivityItem extends Item
	{
		public final Class<? extends Activity> activityClass;

		public ActivityItem(int title, Class<? extends Activity> activityClass)
		{
			super(title);
			this.activityClass = activityClass;
		}
	}

	public static class Item
	{
		public final int title;

		public Item(int title)
		{
			this.title = title;
		}
	}

	private static class Holder
	{
		public final RelativeLayout bg;
		public final TextView title;

		private Holder(View convertView)
		{
			bg = (RelativeLayout) convertView.findViewById(R.id.rl_side_menu_bg);
			title = (TextView) convertView.findViewById(R.id.text_side_menu_title);
		}
	}
}
