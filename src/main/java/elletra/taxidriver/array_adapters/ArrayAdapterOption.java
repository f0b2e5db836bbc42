/*
 * Shows each ObjectOption as a list_item_option row, with the option's name and its cost followed
 * by the currency from the main settings.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectOption;

import java.util.List;

/**
 * The car's order options on R.layout.list_item_option: name and cost with the currency.
 */
public class ArrayAdapterOption extends ArrayAdapter<ObjectOption> {
	private final Context context;
	private final List<ObjectOption> entries;

	public ArrayAdapterOption(Context context, int textViewResourceId, List<ObjectOption> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused without a holder, so findViewById runs again on every bind.
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_option, parent, false);
		}
		ObjectOption option = entries.get(position);
		((TextView) v.findViewById(R.id.option_name)).setText(option.getName());
		((TextView) v.findViewById(R.id.option_cost)).setText(option.getCost() + " " + VarApplication.ds_main_settings.getConf("currency", ""));
		return v;
	}
}
