package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Log lines, one per row of the single-TextView layout given (simple_list_item_1).
 */
public class ArrayAdapterLogs extends ArrayAdapter<String> {

	public ArrayAdapterLogs(Context context, int textViewResourceId, List<String> entries) {
		super(context, textViewResourceId, entries);
	}
}
