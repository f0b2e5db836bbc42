/*
 * Pops up the newest chat message as a banner that slides in from the side and hides itself after
 * a configurable delay. show() reads the last entry of VarApplication.chatMessages and looks up
 * the sender nickname for group messages. It then fills the text views and restarts a main-looper
 * timer that runs hide_chat_msg. Tapping the banner opens the matching chat group through
 * ActivityMain.holderChat.
 */
package elletra.taxidriver.viewer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

public class HolderChatMsg {
    private View rootView;
    private FrameLayout view;

    private ImageView cris;
    private TextView name;
    private TextView datetime;
    private TextView sender;
    private TextView text;

    private boolean is_show = false;

    /**
     * Bound to the main looper, so the delayed hide always runs on the UI thread.
     */
    final Handler show_handler = new Handler(Looper.getMainLooper());

    public HolderChatMsg(View pane) {
        init(pane);
    }

    private void init(View pane) {
        rootView = pane;
        view = (FrameLayout) pane.findViewById(R.id.view_chat_msg);
        name = (TextView) rootView.findViewById(R.id.name);
        cris = (ImageView) rootView.findViewById(R.id.cris);
        sender = (TextView) rootView.findViewById(R.id.sender);
        datetime = (TextView) rootView.findViewById(R.id.datetime);
        text = (TextView) rootView.findViewById(R.id.text);

        // The cris image is shown or hidden once, from the stored setting at construction; later
        // changes to that setting are not applied by this holder.
        if (VarApplication.ds_main_settings.getConf("cris", false)) {
            cris.setVisibility(View.VISIBLE);
        } else {
            cris.setVisibility(View.GONE);
        }

        view.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        // Unlike the other panels, a second show() does not toggle: it hides the current banner
        // and falls through to show the newest message.
        if (is_show) {
            hide(false);
        }

        is_show = true;

        // Requires at least one chat message; an empty list makes get(size-1) throw
        // IndexOutOfBoundsException.
        final ObjectModel model=VarApplication.chatMessages.get(VarApplication.chatMessages.size()-1);
        int groupid=model.get_data("group_id", 0);
        String s_name="";
        // Only group messages (group_id above 0) get a name: the nickname falls back to "?" when
        // the client is found without one, and the name stays empty when no client matches.
        if (groupid>0) {
            ObjectModel mClient= VarApplication.getModelBy(VarApplication.chatClients, "client_id", model.get_data("client_id", "0"),false);
            if (mClient!=null) {
                s_name=mClient.get_data("nickname", "?");
            }

        }

        Animation slide_show = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_left_right);

        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide_show);
        view.setOnClickListener(view -> {
            ObjectModel mGroup=VarApplication.getModelBy(VarApplication.chatGroups, "id",model.get_data("group_id", ""),false);
            if (mGroup!=null) {
                ActivityMain.holderChat.show();
                ActivityMain.holderChat.openGroup(mGroup);
            }
        });
        name.setText(s_name);
        sender.setText(model.get_data("ch", "")+"-"+model.get_data("poz", ""));
        datetime.setText(Utils.getShortDateTime(model.get_data("datetime", "")));
        text.setText(model.get_data("message", ""));
        text.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("chat_font_size", 30), 0f, 100f, 14f, 30f));

        // Removing the pending hide first restarts the timer, so an older message's timeout cannot
        // close a newer banner early; the setting is in seconds, so the default 5 gives 5000 ms.
        show_handler.removeCallbacks(hide_chat_msg);
        show_handler.postDelayed(hide_chat_msg, VarApplication.ds_main_settings.getConf("hide_chat_msg_timeout", 5)*1000);
    }

    public void hide() {
        // A manual hide skips the slide-out animation; only the timer in hide_chat_msg hides with
        // animation.
        hide(false);
    }

    public void hide(boolean animation) {
        is_show = false;

        if (animation) {
            Animation slide_hide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_left_left);
            view.startAnimation(slide_hide);
        }

        view.setVisibility(View.GONE);
    }

    private Runnable hide_chat_msg = new Runnable() {
        @Override
        public void run() {
            hide(true);
        }
    };
}
