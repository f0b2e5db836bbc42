package elletra.taxidriver.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

/**
 * Shows the new online order VarApplication.dialogOrderId while the main screen is hidden, drawn
 * as an order row (HolderOrderItem), with the row's own accept and map actions. Once the row has
 * handled one of them, the main screen comes back, where the order (and its ETA buttons) is.
 */
public class ActivityDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        ObjectModel order = NotificationService.findOrder(VarApplication.dialogOrderId);
        if (order == null) {
            finish();
            return;
        }

        LinearLayout lay_order = findViewById(R.id.dialog_order);
        View row = getLayoutInflater().inflate(R.layout.fragment_order, lay_order, false);
        lay_order.addView(row);
        HolderOrderItem item = new HolderOrderItem(row);
        item.after_action = v -> openMain();
        item.draw_order(order);

        findViewById(R.id.btn_dialog_open).setOnClickListener(v -> openMain());
        findViewById(R.id.btn_dialog_close).setOnClickListener(v -> finish());
    }

    private void openMain() {
        Intent main = new Intent(this, ActivityMain.class);
        main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(main);
        finish();
    }
}
