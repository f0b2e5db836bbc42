/*
 * Shows ObjectAccount entries as list rows and reuses recycled row views through a ViewHolder kept
 * in each row's tag. Each row gets an icon chosen by the def flag, the title, a "country, city"
 * line and the login split after its first character.
 */
package elletra.taxidriver.array_adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.objects.ObjectAccount;

import java.util.ArrayList;

public class ArrayAdapterListAccounts extends ArrayAdapter<ObjectAccount> {

	private final Activity activity;
	private final ArrayList<ObjectAccount> entries;

	public ArrayAdapterListAccounts(final Activity a, final int textViewResourceId, final ArrayList<ObjectAccount> entries) {
		super(a, textViewResourceId, entries);
		this.activity = a;
		this.entries = entries;
	}

	/**
	 * Holds the child views found once at inflation, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView taxiName;
		public TextView cityName;
		public TextView poz;
		public ImageView icon;
	}

	@Override public View getView(final int position, final View convertView, final ViewGroup parent) {

		View v = convertView;
		final ViewHolder holder;
		final ObjectAccount sObjectAccount;
	
		// A row is inflated only when the list has no recycled view to offer.
		if (v == null) {
			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_system, parent, false);
			holder = new ViewHolder();
			holder.taxiName = (TextView) v.findViewById(R.id.taxiName);
			holder.cityName = (TextView) v.findViewById(R.id.cityName);
			holder.poz = (TextView) v.findViewById(R.id.poz);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		sObjectAccount = entries.get(position);
		if(sObjectAccount != null){
			// Def values other than 0 or 1 set no icon, so a recycled row keeps the previous
			// account's icon.
			if(sObjectAccount.getDef() == 0) {
				holder.icon.setImageResource(R.drawable.server);
			}else if(sObjectAccount.getDef() == 1){
				holder.icon.setImageResource(R.drawable.server_ok);
			}
			holder.taxiName.setText(sObjectAccount.getTitle());
			holder.cityName.setTextSize(20.f);
			holder.cityName.setText(sObjectAccount.getCountry()+", "+sObjectAccount.getCity());
			// The login is split after its first character, so "12345" shows as "1-2345"; an empty
			// login throws from substring.
			holder.poz.setText(sObjectAccount.getLogin().substring(0, 1)+"-"+sObjectAccount.getLogin().substring(1));
		}
		return v;

	}

}
