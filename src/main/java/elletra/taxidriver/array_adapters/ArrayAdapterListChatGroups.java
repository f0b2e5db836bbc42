/*
 * Shows chat groups in the same row_chat_group layout the message list uses, switching off the
 * parts meant for messages. Each row takes name, fixed, last_message_time and unread from the
 * group's ObjectModel.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.objects.ObjectModel;

import java.util.List;

/**
 * Chat groups on R.layout.row_chat_group: the name (bold for a pinned group, fixed 1), the time of
 * the last message and the unread count, hidden at 0. HolderChat handles the taps.
 */
public class ArrayAdapterListChatGroups extends ArrayAdapter<ObjectModel> {
	private final Context context;
	private final List<ObjectModel> entries;

	public ArrayAdapterListChatGroups(Context context, int textViewResourceId, List<ObjectModel> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_chat_group, parent, false);
		}
		ObjectModel group = entries.get(position);
		TextView name = (TextView) v.findViewById(R.id.chat_name);
		name.setText(group.get_data("name", ""));
		// The typeface is set both ways because a recycled row may come from a pinned group. A
		// missing fixed reads as 0, which gives normal text.
		name.setTypeface(null, group.get_data("fixed", 0) == 1 ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) v.findViewById(R.id.chat_text)).setText("");
		v.findViewById(R.id.chat_image).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.chat_datetime)).setText(Utils.getShortDateTime(group.get_data("last_message_time", "")));
		TextView unread = (TextView) v.findViewById(R.id.chat_unread);
		// The "" + turns the int into text; setText(int) would be taken as a string resource id.
		unread.setText("" + group.get_data("unread", 0));
		// For example, unread 3 shows "3", while 0 or a missing value hides the badge.
		unread.setVisibility(group.get_data("unread", 0) > 0 ? View.VISIBLE : View.GONE);
		return v;
	}
}
