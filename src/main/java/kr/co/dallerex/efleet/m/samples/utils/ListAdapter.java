/*
 * Base ArrayAdapter that keeps the context and row resource id it was built with, so subclasses
 * can build rows in getView; setResourceId changes only this class's copy, not the id ArrayAdapter
 * itself holds.
 */
package kr.co.dallerex.efleet.m.samples.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class ListAdapter<T> extends ArrayAdapter<T> {
	private Context mContext = null;
	private int mResourceId = 0;
	
	public ListAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		
		this.mContext = context;
		this.mResourceId = textViewResourceId;
	}
	
	public ListAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);	
		
		this.mContext = context;
		this.mResourceId = textViewResourceId;

	}
	
	/**
	 * Subclasses must build every row, so ArrayAdapter's default text binding is never used.
	 */
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	public T getItem(int position) {
		return super.getItem(position);
	}
	
	public int getResourceId() {
		return mResourceId;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void setResourceId(int id) {
		mResourceId = id;
	}
	
}
