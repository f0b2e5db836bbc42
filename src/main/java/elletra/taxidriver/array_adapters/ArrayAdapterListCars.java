/*
 * Shows ObjectCar entries as list rows and reuses recycled views through a ViewHolder kept in each
 * row's tag. Each row gets status text and colour, a channel-position label, an online or offline
 * icon, a cause, the plate, and the make with model. The constructor reads "selected_car_id" and
 * "sock_authorized" from settings once, so later changes to them show only in a newly built
 * adapter. getParkStatus and getParkColor both map status codes "1" to "10" to a label and a
 * colour.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectCar;

import java.util.ArrayList;

public class ArrayAdapterListCars extends ArrayAdapter<ObjectCar> {
    private final Context activity;
    private final ArrayList<ObjectCar> entries;
    /**
     * This is a snapshot taken at construction and compared against each car's id in getView.
     */
    private String selected_car_id;
    /**
     * A value of "1" means the socket is authorized and turns the selected car's icon to online.
     */
    private String sock_authorized;

    public ArrayAdapterListCars(final Context a, final int textViewResourceId,
            final ArrayList<ObjectCar> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
        this.entries = entries;
        selected_car_id = VarApplication.ds_main_settings.getConf("selected_car_id", "0");
        sock_authorized = VarApplication.ds_main_settings.getConf("sock_authorized", "0");
    }

    private static class ViewHolder {
        public TextView status;
        public TextView cause;
        public TextView carnr;
        public TextView mark;
        public ImageView selected_car_id_icon;
        public TextView poz;
        public LinearLayout layout;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View v = convertView;
        final ViewHolder holder;
        final ObjectCar sObjectCar;

        // A row is inflated and its child views cached only when no recycled view is passed in.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_car, parent, false);
            holder = new ViewHolder();
            holder.layout = (LinearLayout) v.findViewById(R.id.layout);
            holder.status = (TextView) v.findViewById(R.id.status);
            holder.cause = (TextView) v.findViewById(R.id.cause);
            holder.carnr = (TextView) v.findViewById(R.id.carnr);
            holder.mark = (TextView) v.findViewById(R.id.mark);
            holder.poz = (TextView) v.findViewById(R.id.poz);
            holder.selected_car_id_icon = (ImageView) v.findViewById(R.id.selected_car_id_icon);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        sObjectCar = entries.get(position);
        if (sObjectCar != null) {
            // Ch "0" means the car awaits activation. Its row shows no online/offline icon.
            if (sObjectCar.getCh().equals("0")) {
                // Clearing the drawable stops a recycled row from keeping an icon it showed for an
                // earlier car.
                holder.selected_car_id_icon.setImageDrawable(null);
                holder.status.setText("Ожидает активации...");
                holder.poz.setText("-");
                holder.status.setTextColor(getContext().getResources().getColor(
                        R.color.orange));
            } else {
                holder.status.setText(getParkStatus(sObjectCar.getStatus()));
                // The label joins the two values with a dash, so ch "3" and poz "7" show as "3-7".
                holder.poz.setText(sObjectCar.getCh()
                        + "-" + sObjectCar.getPoz());
                holder.status.setTextColor(getParkColor(sObjectCar.getStatus()));
                // Only the selected car can show online, and only while the socket is authorized;
                // every other active car shows offline.
                if (selected_car_id.equals(sObjectCar.getId())) {
                    if (sock_authorized.equals("1")) {
                        holder.selected_car_id_icon.setImageResource(R.drawable.online);
                    } else {
                        holder.selected_car_id_icon
                                .setImageResource(R.drawable.offline);
                    }
                } else {
                    holder.selected_car_id_icon.setImageResource(R.drawable.offline);
                }
            }
            // A cause appears only for status "4" (fined). Other statuses clear it so that
            // recycled rows lose an old cause.
            if (sObjectCar.getStatus().equals("4")) {
                holder.cause.setText(sObjectCar.getCause());
            } else {
                holder.cause.setText("");
            }
            holder.carnr.setText(sObjectCar.getCarnr());
            // The make is checked against the literal text "null". Otherwise a placeholder saying
            // no make is chosen is shown, without the model.
            if (!sObjectCar.getMark().equals("null")) {
                holder.mark.setText(sObjectCar.getMark() + " "
                        + sObjectCar.getModel());
            } else {
                holder.mark.setText("Марка не выбрана");
            }
        }
        return v;
    }

    /**
     * Codes "1" and "6" both read as free. Any unknown code is shown as is, so "11" displays "11".
     */
    private String getParkStatus(final String park_status) {
        if (park_status.equals("1")) {
            return "Свободен";
        } else if (park_status.equals("2")) {
            return "Кофе";
        } else if (park_status.equals("3")) {
            return "Дома";
        } else if (park_status.equals("4")) {
            return "Оштрафован";
        } else if (park_status.equals("5")) {
            return "Занят";
        } else if (park_status.equals("6")) {
            return "Свободен";
        } else if (park_status.equals("7")) {
            return "Пополните счет";
        } else if (park_status.equals("8")) {
            return "Требуется фото-отчет";
        } else if (park_status.equals("9")) {
            return "Работа по графику";
        } else if (park_status.equals("10")) {
            return "Первый в очереди";
        } else {
            return park_status;
        }

    }

    /**
     * This follows the same codes as getParkStatus: free and first-in-queue are green, fined, busy
     * and top-up-needed are red, and photo-report and schedule are orange. Codes "2", "3" and any
     * unknown code are silver gray.
     */
    private int getParkColor(final String park_status) {
        if (park_status.equals("1")) {
            return getContext().getResources().getColor(R.color.green2);
        } else if (park_status.equals("2")) {
            return getContext().getResources().getColor(R.color.silver_gray);
        } else if (park_status.equals("3")) {
            return getContext().getResources().getColor(R.color.silver_gray);
        } else if (park_status.equals("4")) {
            return getContext().getResources().getColor(R.color.red);
        } else if (park_status.equals("5")) {
            return getContext().getResources().getColor(R.color.red);
        } else if (park_status.equals("6")) {
            return getContext().getResources().getColor(R.color.green2);
        } else if (park_status.equals("7")) {
            return getContext().getResources().getColor(R.color.red);
        } else if (park_status.equals("8")) {
            return getContext().getResources().getColor(R.color.orange);
        } else if (park_status.equals("9")) {
            return getContext().getResources().getColor(R.color.orange);
        } else if (park_status.equals("10")) {
            return getContext().getResources().getColor(R.color.green2);
        } else {
            return getContext().getResources().getColor(R.color.silver_gray);
        }

    }
}
