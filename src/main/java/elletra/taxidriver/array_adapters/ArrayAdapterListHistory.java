package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elletra.economk.viewer.R;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.HolderOrderItem;

import java.util.List;

/**
 * Order rows (history and the own queue) drawn by HolderOrderItem on R.layout.fragment_order. The
 * HolderOrderItem is kept in the row's tag; draw_order resets every optional widget, so a reused
 * row shows nothing of the order drawn before.
 */
public class ArrayAdapterListHistory extends ArrayAdapter<ObjectModel> {
	private final Context context;
	private final List<ObjectModel> entries;

	public ArrayAdapterListHistory(Context context, int textViewResourceId, List<ObjectModel> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HolderOrderItem holder;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.fragment_order, parent, false);
			holder = new HolderOrderItem(v);
			v.setTag(holder);
		} else {
			holder = (HolderOrderItem) v.getTag();
		}
		holder.draw_order(entries.get(position));
		return v;
	}
}
