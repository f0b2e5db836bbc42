package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import elletra.taxidriver.objects.ObjectChatType;

import java.util.List;

/**
 * The chat's attach menu: each entry's title (ObjectChatType.toString) in the single-TextView
 * layout given (select_dialog_item). HolderChat handles the taps.
 */
public class ArrayAdapterListChatTypes extends ArrayAdapter<ObjectChatType> {

	public ArrayAdapterListChatTypes(Context context, int textViewResourceId, List<ObjectChatType> entries) {
		super(context, textViewResourceId, entries);
	}
}
