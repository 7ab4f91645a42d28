/*
 * List adapter that shows test records newest first. Each two-line row gives the test name from
 * the IqTestManager singleton, the player's name, the score and the date. Position 0 maps to the
 * last element of the list.
 */
package com.garsaro.androidiqtest.free;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {
	private Context context = null;
    protected ArrayList<Record> records;
    
    public RecordAdapter(Context context, ArrayList<Record> records) {
        super();
        
        this.context = context;
        this.records = records;
    }

	@Override
	public int getCount() {
		// A null list shows as an empty list rather than failing.
		return (this.records != null) ? this.records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Reverses the index: with 5 records, position 0 returns index 4, the most recently added.
		return this.records.get(this.records.size() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The id is the display position, so it changes whenever a record is added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Text colors are set only when a row is first inflated; recycled rows keep the colors
		// they already have.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_list_item_2, null);
			
			TextView text1 = (TextView)view.findViewById(android.R.id.text1);
			Resources resources = this.context.getResources();
			text1.setTextColor(resources.getColor(android.R.color.black));
			TextView text2 = (TextView)view.findViewById(android.R.id.text2);
			text2.setTextColor(resources.getColor(android.R.color.darker_gray));
		}
		
		Record record = this.records.get(this.records.size() - position - 1);
		
		TextView text1 = (TextView)view.findViewById(android.R.id.text1);
		// Needs IqTestManager's context to be set, because getTestName reads resources through it.
		text1.setText(IqTestManager.getInstance().getTestName(record.getType()) + " - " + record.getName() + " - IQ: " + record.getScore());
		TextView text2 = (TextView)view.findViewById(android.R.id.text2);
		text2.setText(record.getDate().toString());
		
		return view;
	}
}
