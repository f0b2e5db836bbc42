/*
 * Adapts ObjectHistoryStatistics periods to rows of fragment_history_statistics. A
 * HolderHistoryStatisticsItem is made once per inflated row and kept in the row's tag, and each
 * bind passes the period to its draw_order.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import elletra.economk.viewer.R;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.viewer.HolderHistoryStatisticsItem;

import java.util.List;

/**
 * One row per statistics period, drawn by HolderHistoryStatisticsItem on
 * R.layout.fragment_history_statistics (its button loads that period's orders).
 */
public class ArrayAdapterListHistoryStatistics extends ArrayAdapter<ObjectHistoryStatistics> {
	private final Context context;
	private final List<ObjectHistoryStatistics> entries;

	public ArrayAdapterListHistoryStatistics(Context context, int textViewResourceId, List<ObjectHistoryStatistics> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HolderHistoryStatisticsItem holder;
		// A new row gets its holder when it is inflated. A recycled row returns the holder stored
		// in its tag, so the row's views are not looked up again.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.fragment_history_statistics, parent, false);
			holder = new HolderHistoryStatisticsItem(v);
			v.setTag(holder);
		} else {
			holder = (HolderHistoryStatisticsItem) v.getTag();
		}
		// draw_order runs on every bind, for new and recycled rows alike, so the row always shows
		// the period at this position.
		holder.draw_order(entries.get(position));
		return v;
	}
}
