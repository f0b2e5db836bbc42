/*
 * Drives a slide-up connection statistics panel. It shows the socket state, traffic totals,
 * command and URL counters and the reconnect count kept in VarApplication. The constructor finds
 * the views, wires three buttons that open the settings, queue and log debug panels through
 * ActivityMain, sets the initial status, sizes the panel to the stored screen width and hides it.
 * show() toggles the panel and shows the debug buttons only when debug_screen is on. update() must
 * be called to refresh the figures, because nothing in this class refreshes them on its own.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

public class HolderSock {

    private View rootView;
    private FrameLayout view;
    /**
     * These fields are public so that other classes can reach the views directly.
     */
    public TextView btn_logs, btn_sets, btn_queue, sock_status, sock_cmd_rx_count, sock_cmd_tx_count, sock_rx, sock_tx, sock_url_count, sock_url_errors, sock_reconnect;
    private boolean is_show = false;

    public HolderSock(View rootView){
        super();
        init(rootView);
    }

    private void init(View rootView){
        this.rootView = rootView;
        view = (FrameLayout) this.rootView.findViewById(R.id.sock);

        btn_logs = (TextView) this.rootView.findViewById(R.id.btn_logs);
        btn_sets = (TextView) this.rootView.findViewById(R.id.btn_sets);
        btn_queue = (TextView) this.rootView.findViewById(R.id.btn_queue);

        sock_status = (TextView) this.rootView.findViewById(R.id.sock_status);

        sock_rx = (TextView) this.rootView.findViewById(R.id.sock_rx);
        sock_tx = (TextView) this.rootView.findViewById(R.id.sock_tx);

        sock_cmd_rx_count = (TextView) this.rootView.findViewById(R.id.sock_cmd_rx_count);
        sock_cmd_tx_count = (TextView) this.rootView.findViewById(R.id.sock_cmd_tx_count);

        sock_url_count = (TextView) this.rootView.findViewById(R.id.sock_url_count);
        sock_url_errors = (TextView) this.rootView.findViewById(R.id.sock_url_errors);
        sock_reconnect = (TextView) this.rootView.findViewById(R.id.sock_reconnect);
        // Each of these three buttons opens a separate debug panel held as a static field on
        // ActivityMain.
        btn_sets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityMain.holderDebug.show();
            }
        });

        btn_queue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityMain.holderDebugQueue.show();
            }
        });

        btn_logs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityMain.holderLogs.show();
            }
        });

        // The status shows the disconnected text when VarApplication.MENU is 0 and the connected
        // text for any other value. update() repeats this check.
        if(VarApplication.MENU==0){
            sock_status.setText("Отключен");
        }else{
            sock_status.setText("Подключен");
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x",0);
        view.setLayoutParams(params);
        view.setVisibility(View.GONE);
    }
    public boolean isShow(){
        return is_show;
    }
    /**
     * A call while open closes the panel without animation. A call while closed opens it with the
     * slide-up animation.
     */
    public void show(){
        if(is_show) {
            hide(false);
        }else {
            ActivityMain.hideViews();
            is_show = true;
            // The three debug buttons are shown only when the debug_screen setting is above 0, and
            // this is checked again on every open.
            if(VarApplication.ds_main_settings.getConf("debug_screen",0)>0){
                btn_sets.setVisibility(View.VISIBLE);
                btn_queue.setVisibility(View.VISIBLE);
                btn_logs.setVisibility(View.VISIBLE);
            }else{
                btn_sets.setVisibility(View.GONE);
                btn_queue.setVisibility(View.GONE);
                btn_logs.setVisibility(View.GONE);
            }
            Animation slideUp = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(slideUp);
        }
    }
    public void hide(){
        hide(true);
    }
    /**
     * The flag decides only whether the slide-down animation plays; the panel is hidden in both
     * cases.
     */
    public void hide(boolean animation){
        is_show = false;
        if(animation) {
            Animation slideDown = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slideDown);
        }
        view.setVisibility(View.GONE);
    }
    public void update(){
        if(VarApplication.MENU==0){
            sock_status.setText("Отключен");
        }else{
            sock_status.setText("Подключен");
        }
        // The rx and tx byte totals are formatted as readable sizes by Utils.getFileSize. The
        // counters below are written as plain numbers.
        sock_rx.setText(Utils.getFileSize(VarApplication.sock_rx));
        sock_tx.setText(Utils.getFileSize(VarApplication.sock_tx));

        sock_cmd_rx_count.setText(String.valueOf(VarApplication.cmd_count_rx));
        sock_cmd_tx_count.setText(String.valueOf(VarApplication.cmd_count_tx));

        sock_url_count.setText(String.valueOf(VarApplication.url_count));
        sock_url_errors.setText(String.valueOf(VarApplication.url_errors));
        sock_reconnect.setText(String.valueOf(VarApplication.sock_connect_count));
    }
}
