/*
 * Slide-up panel that hosts a WebView under a title. show loads the given URL, and the close
 * control hides the panel with animation. When a shown panel is hidden and settings say the user
 * is not authorized, the login panel is opened.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;

public class HolderWeb {

    private boolean is_show=false;
    private View rootView;
    private FrameLayout view;
    private LinearLayout close_web;
    private TextView web_title;
    private WebView web;

    public HolderWeb(View rootView) {
        init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        view = (FrameLayout)rootView.findViewById(R.id.view_web);
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(p);

        close_web = (LinearLayout) this.rootView.findViewById(R.id.close_web);

        web_title = (TextView) this.rootView.findViewById(R.id.web_title);
        web = (WebView) this.rootView.findViewById(R.id.web);

        view.setVisibility(View.GONE);

        close_web.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hide();
            }
        });
    }

    public boolean isShow(){
        return is_show;
    }

    /**
     * If the panel is already shown, this call only closes it without animation, and the title and
     * URL are ignored.
     */
    public void show(String title, String url) {
        if(is_show){
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show=true;

        web_title.setText(title);
        web.loadUrl(url);

        Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(an);
    }

    public void hide() {
        hide(true);
    }

    /**
     * The login check runs only on a change from shown to hidden, so repeated hides do not reopen
     * login. A missing authorized value falls back to 0 and counts as not authorized.
     */
    public void hide(boolean animation) {
        if(is_show){
            is_show=false;
            if(VarApplication.ds_main_settings.getConf("authorized",0)==0 ){
                ActivityMain.holderLogin.show("HolderWeb hide");
            }
        }
        if(animation){
            Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(an);
        }
        view.setVisibility(View.GONE);
    }

}
