/*
 * Draws plain queue lines in park_layout rows, reusing the parking row layout: the line goes into
 * the name view and the counter view is blanked. The colour marks the driver's own line.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elletra.economk.viewer.R;

import java.util.List;

/**
 * The queue of one parking on R.layout.park_layout, one line per car ("1: 3-12 (5 мин)"). The
 * own car's line, which HolderPark ends with " - Вы", is shown in green.
 */
public class ArrayAdapterListStock extends ArrayAdapter<String> {
	private final Context context;
	private final List<String> entries;

	public ArrayAdapterListStock(Context context, int textViewResourceId, List<String> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.park_layout, parent, false);
		}
		String line = entries.get(position);
		TextView name = (TextView) v.findViewById(R.id.park_name);
		name.setText(line);
		// Only the exact suffix " - Вы", with its spaces, marks the own line. For example, "2:
		// 3-12 (5 мин) - Вы" is green and "2: 3-12 (5 мин)" is silver-grey.
		if (line.endsWith(" - Вы")) {
			name.setTextColor(getContext().getResources().getColor(R.color.green2));
		} else {
			name.setTextColor(getContext().getResources().getColor(R.color.silver_gray));
		}
		((TextView) v.findViewById(R.id.park_counter)).setText("");
		return v;
	}
}
