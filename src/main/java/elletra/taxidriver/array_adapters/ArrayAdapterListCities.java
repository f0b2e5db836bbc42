/*
 * Lists cities as rows of city_layout that show only the name. The tap listener writes the city id
 * into ActivityMain.holderParks.current_city_id and then calls update, so the parkings panel
 * redraws for that city.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;

import java.util.List;

/**
 * Cities (id, name, la, lo from driver_get) on R.layout.city_layout, shown in the parkings list.
 * A tap makes that city the parkings panel's city and lists its parkings.
 */
public class ArrayAdapterListCities extends ArrayAdapter<ObjectModel> {
	private final Context context;
	private final List<ObjectModel> entries;

	public ArrayAdapterListCities(Context context, int textViewResourceId, List<ObjectModel> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.city_layout, parent, false);
		}
		final ObjectModel city = entries.get(position);
		((TextView) v.findViewById(R.id.city_name)).setText(city.get_data("name", ""));
		// The listener is replaced on every bind, so a recycled row always acts for the city it
		// now shows.
		v.setOnClickListener(row -> {
			// The id is stored before update is called. A city without an id stores 0.
			ActivityMain.holderParks.current_city_id = city.get_data("id", 0);
			ActivityMain.holderParks.update();
		});
		return v;
	}
}
