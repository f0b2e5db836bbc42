/*
 * Slide-up panel that lists the order zones from VarApplication.order_zones. init fills the list
 * with plain name labels. update clears it and rebuilds one styled row per zone, with the name, a
 * "+" surcharge and the currency. show and hide toggle visibility with roll animations and keep
 * is_show in step.
 */
package elletra.taxidriver.viewer;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Enumeration;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectZone;

public class HolderZones {

    private boolean is_show=false;
    private View rootView;
    private FrameLayout view;
    private LinearLayout zones_list_auto;

    public HolderZones(View rootView) {
        init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        view = (FrameLayout)rootView.findViewById(R.id.view_zones);
        zones_list_auto = (LinearLayout) this.rootView.findViewById(R.id.zones_list_auto);

        // The enumeration advances in step with the size-bounded loop, adding one unstyled name
        // label per zone; update later replaces these rows.
        Enumeration<ObjectZone> zones = VarApplication.order_zones.elements();
        for(int i = 0; i< VarApplication.order_zones.size(); i++){
            TextView mTextView = new TextView(VarApplication.context);
            mTextView.setText(zones.nextElement().getName());
            zones_list_auto.addView(mTextView);
        }

    }

    public boolean isShow(){
        return is_show;
    }

    /**
     * Calling show while the panel is shown closes it without animation instead of reopening it.
     */
    public void show() {
        if(is_show){
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show=true;
        Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(an);
    }

    public void hide() {
        hide(true);
    }

    /**
     * is_show is cleared on every call, and the view becomes GONE right after the optional
     * slide-down animation starts.
     */
    public void hide(boolean animation) {
        is_show=false;
        if(animation){
            Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(an);
        }
        view.setVisibility(View.GONE);
    }

    public void update() {
        // Clearing first keeps repeated updates from stacking duplicate rows; an empty zone list
        // leaves the container empty.
        zones_list_auto.removeAllViews();
        for(int i = 0; i< VarApplication.order_zones.size(); i++){
            zones_list_auto.addView(createZoneLinearLayout(i));
        }
    }
    /**
     * Builds one horizontal row by index: the zone name at 12sp white, " +<add_summ> " at 16sp
     * green, and the currency at 12sp grey. A zone with add_summ 50 shows " +50 " between name and
     * currency.
     */
    LinearLayout createZoneLinearLayout(int zone_index) {
        LinearLayout line = new LinearLayout(VarApplication.context);
        line.setBackgroundResource(R.drawable.d_row_zones);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.addView(createZoneTextView(VarApplication.order_zones.get(zone_index).getName(),12,"#FFFFFF"));
        line.addView(createZoneTextView(" +"+VarApplication.order_zones.get(zone_index).getAdd_summ()+" ",16,"#55FF55"));//Summa
        line.addView(createZoneTextView(VarApplication.ds_main_settings.getConf("currency",""),12,"#999999"));
        return line;
    }
    /**
     * Text size is in scaled pixels, while the margins and padding of 2 are raw pixels.
     * Color.parseColor throws IllegalArgumentException on an unrecognised string, and this file
     * only passes literal hex colours.
     */
    TextView createZoneTextView(String text,int size_text,String color_text) {
        TextView mTextView = new TextView(VarApplication.context);
        RelativeLayout.LayoutParams mTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mTextViewParams.setMargins(2, 2, 2, 2);
        mTextViewParams.addRule(RelativeLayout.BELOW);
        mTextView.setLayoutParams(mTextViewParams);
        mTextView.setText(text);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size_text);
        mTextView.setTextColor(Color.parseColor(color_text));
        mTextView.setPadding(2, 2, 2, 2);
        return mTextView;
    }
}
