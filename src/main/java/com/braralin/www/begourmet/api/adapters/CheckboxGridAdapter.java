/*
 * Serves a list of CheckBox views built by the caller to an AdapterView, returning each CheckBox
 * itself as its row's view and raising the public changed flag whenever any box is checked or
 * unchecked.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class CheckboxGridAdapter extends android.widget.BaseAdapter {

	private Context context;
	private ArrayList<CheckBox> listItems;
	/**
	 * Set to true by any checked-state change; this class never clears it.
	 */
	public boolean changed;

	private Resources res;
	public CheckboxGridAdapter(){
	}

	public CheckboxGridAdapter( Context context, ArrayList<CheckBox> listItems) {
		this.listItems = listItems;
		this.context = context;
		res = context.getResources();
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int i) {
		return listItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// All rows report the same id, 0.
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		final CheckBox item = (CheckBox)getItem(i);
		ViewPlaceHolder viewHolder;

		// The returned view is always the list's own CheckBox for position i. A recycled convertView
		// is reused only when it already is that CheckBox.
		if (convertView != item) {
			viewHolder = new ViewPlaceHolder();
			viewHolder.cb = item;
			// The listener is attached when the CheckBox is first handed out as a row view, and
			// again whenever it replaces a convertView that was a different view.
			viewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					changed = true;
				}
			});
			convertView = viewHolder.cb;
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewPlaceHolder)convertView.getTag();
		}
		return convertView;
	}
	class ViewPlaceHolder {
		CheckBox cb;
	}
}
