package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectTarif;

import java.util.List;

/**
 * Tariff rows on R.layout.list_item_tarif (the layout id passed in goes only to super, as in the
 * other adapters): the car-class picture, the name, the fare from and the rates. The row of
 * VarApplication.current_tariff is marked.
 */
public class ArrayAdapterTarif extends ArrayAdapter<ObjectTarif> {
	private final Context context;
	private final List<ObjectTarif> entries;

	public ArrayAdapterTarif(Context context, int textViewResourceId, List<ObjectTarif> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	private static class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView cost;
		public TextView info;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.list_item_tarif, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.tarif_image);
			holder.name = (TextView) v.findViewById(R.id.tarif_name);
			holder.cost = (TextView) v.findViewById(R.id.tarif_cost);
			holder.info = (TextView) v.findViewById(R.id.tarif_info);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		ObjectTarif tarif = entries.get(position);
		holder.image.setImageResource(tarif.getImageResource());
		holder.name.setText(tarif.getName());
		holder.cost.setText(tarif.toStringTarifFrom());
		holder.info.setText(tarif.toStringTarifAll().trim());
		// The current tariff is told by its id, as the setting "current_tariff" stores it.
		if (VarApplication.current_tariff != null && VarApplication.current_tariff.getId() == tarif.getId()) {
			v.setBackgroundColor(Color.parseColor("#5577EE77"));
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		return v;
	}
}
