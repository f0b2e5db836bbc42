/*
 * Builds rows for a list or dropdown of ObjectBalance entries, with both paths going through
 * getCustomView. Each row shows a date, the amount text and a comment, coloured green or red by
 * whether the entry is a credit.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.objects.ObjectBalance;

import java.util.List;

public class ArrayAdapterBalance extends ArrayAdapter<ObjectBalance> {
	private final Context context;
	private List<ObjectBalance> objects;

	public ArrayAdapterBalance(Context context, int textViewResourceId, List<ObjectBalance> objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	/**
	 * A new row is inflated on every call and convertView is never reused.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		int minus_color=Color.parseColor("#EE5555");
		int plus_color=Color.parseColor("#77EE77");
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.list_balance_item, parent, false);
		
		ImageView imageView = (ImageView) row.findViewById(R.id.imageBalanceItem);
		
		TextView textSumTime = (TextView) row.findViewById(R.id.spItem);
		TextView textCost = (TextView) row.findViewById(R.id.spItemCost);

		textSumTime.setText(objects.get(position).toStringDate());
		textCost.setText(objects.get(position).toString());
		// The amount turns green only when getPlusF is strictly above zero, so a value of 0.00
		// shows red.
		if(objects.get(position).getPlusF()>0.00f) {
			textCost.setTextColor(plus_color);
		}else {
			textCost.setTextColor(minus_color);
		}
		
		TextView textDate = (TextView) row.findViewById(R.id.spItemComment);
		
		if (position == getCount()) {
			textDate.setText("");
		} else {
			textDate.setText(objects.get(position).toStringAdres());
			// Any minus text other than exactly "0.00" marks a debit, giving a red comment and the
			// minus icon. For example, "0" counts as a debit.
			if(!objects.get(position).getMinus().equals("0.00"))
			{
				textDate.setTextColor(minus_color);
				imageView.setImageResource(R.drawable.minus1);
			}else {
				textDate.setTextColor(plus_color);
				imageView.setImageResource(R.drawable.plus);
			}
		}
		
		return row;
	}

}
