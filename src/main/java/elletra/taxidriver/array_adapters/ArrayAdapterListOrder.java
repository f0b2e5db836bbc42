package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elletra.economk.viewer.R;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.HolderOrderItem;

import java.util.List;

/**
 * Rows of the orders-on-offer panel (HolderOrdersOnline), drawn by HolderOrderItem on
 * R.layout.fragment_order. A tap on the row of an order on offer (status_id 1 or 3, the orders
 * HolderOrderItem offers to accept) opens the accept dialog with its ETA buttons.
 */
public class ArrayAdapterListOrder extends ArrayAdapter<ObjectModel> {
	private final Context context;
	private final List<ObjectModel> entries;

	public ArrayAdapterListOrder(Context context, List<ObjectModel> entries) {
		super(context, R.layout.fragment_order, entries);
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
		final ObjectModel order = entries.get(position);
		holder.draw_order(order);
		v.setOnClickListener(row -> {
			if (order.get_data("status_id", 0) == 1 || order.get_data("status_id", 0) == 3) {
				ActivityMain.holderOrdersOnline.show_accept_dialog(order);
			}
		});
		return v;
	}
}
