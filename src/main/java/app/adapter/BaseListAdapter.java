/*
 * Base for list adapters over an owned list of model items; subclasses supply row views, and
 * setItems replaces the contents and refreshes the view.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import app.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<M extends BaseModel> extends BaseAdapter {
	
	protected final LayoutInflater inflater;
	protected final Context context;
	protected List<M> items = new ArrayList<>();
	
	public BaseListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * The items are copied into the adapter's own list, so later changes to the caller's list
	 * don't show up here.
	 */
	public void setItems(List<M> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	} 
	
	public int getCount() {
		return this.items.size();
	}

	public M getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

}
