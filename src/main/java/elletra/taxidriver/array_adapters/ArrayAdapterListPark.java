/*
 * Turns ObjectPark entries into park_layout rows showing the name, the counter and a colour that
 * depends on VarApplication.gps_park_id. The click handler stores the tapped park in
 * VarApplication.temp_park and only then calls ActivityMain.holderPark.show.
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
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.viewer.ActivityMain;

import java.util.List;

/**
 * Parkings on R.layout.park_layout: name and the number of cars queued there; the parking GPS
 * places the car in is shown in green. A tap opens that parking (HolderPark shows
 * VarApplication.temp_park).
 */
public class ArrayAdapterListPark extends ArrayAdapter<ObjectPark> {
	private final Context context;
	private final List<ObjectPark> entries;

	public ArrayAdapterListPark(Context context, int textViewResourceId, List<ObjectPark> entries) {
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
		final ObjectPark park = entries.get(position);
		TextView name = (TextView) v.findViewById(R.id.park_name);
		name.setText(park.getName());
		// Both branches set a colour because a recycled row keeps its last one. The comparison
		// runs only at bind time, so a change of gps_park_id shows once the list is drawn again.
		if (park.getPark_id() == VarApplication.gps_park_id) {
			name.setTextColor(getContext().getResources().getColor(R.color.green2));
		} else {
			name.setTextColor(getContext().getResources().getColor(R.color.silver_gray));
		}
		((TextView) v.findViewById(R.id.park_counter)).setText(String.valueOf(park.getCounter()));
		// The listener is rebound on each bind, so a reused row always opens the park it currently
		// shows.
		v.setOnClickListener(row -> {
			// temp_park is written before show is called.
			VarApplication.temp_park = park;
			ActivityMain.holderPark.show();
		});
		return v;
	}
}
