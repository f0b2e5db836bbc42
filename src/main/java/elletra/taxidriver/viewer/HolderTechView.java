/*
 * Drives a step-by-step vehicle inspection photo panel. It finds the panel, its seven step labels
 * and three buttons in the given root view, then hides the panel. drawSteps works out the current
 * step from which numbered JPEG files exist in a folder chosen by the car and tech ids. It saves
 * that step and the step title in settings and updates the labels and buttons to match. The shot
 * button stores the next photo's name and type in settings before asking ActivityMain for camera
 * permissions. Once all seven photos exist, the send button emits the inspection state through
 * NotificationService.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

import java.io.File;

public class HolderTechView {

    /**
     * Set by show and cleared by both hide overloads; show reads it to decide whether a call opens
     * or closes the panel.
     */
    private boolean is_show=false;
    private View rootView;
    private FrameLayout view;
    private Button btn_quit;
    private Button btn_send;
    private Button btn_shot;
    private TextView step_title;
    private TextView step_1,step_2,step_3,step_4;
    private TextView step_5,step_6,step_7;

    public HolderTechView(View rootView) {
        init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        view = (FrameLayout)rootView.findViewById(R.id.view_tech);

        btn_quit = (Button) this.rootView.findViewById(R.id.btn_tech_quit);
        btn_shot = (Button) this.rootView.findViewById(R.id.btn_shot);
        btn_send = (Button) this.rootView.findViewById(R.id.btn_send);

        step_title = (TextView) this.rootView.findViewById(R.id.step_title);

        step_1 = (TextView) this.rootView.findViewById(R.id.step_1);
        step_2 = (TextView) this.rootView.findViewById(R.id.step_2);
        step_3 = (TextView) this.rootView.findViewById(R.id.step_3);
        step_4 = (TextView) this.rootView.findViewById(R.id.step_4);

        step_5 = (TextView) this.rootView.findViewById(R.id.step_5);
        step_6 = (TextView) this.rootView.findViewById(R.id.step_6);
        step_7 = (TextView) this.rootView.findViewById(R.id.step_7);

        // The width is overridden only when a positive screen_x is stored; with the fallback 0 the
        // layout's own width stays.
        if(VarApplication.ds_main_settings.getConf("screen_x", 0)>0){
            ViewGroup.LayoutParams p = view.getLayoutParams();
            p.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
            view.setLayoutParams(p);
        }

        // The panel starts hidden; show makes it visible and refreshes the steps first.
        view.setVisibility(View.GONE);

        // Starting state before any drawSteps call; drawSteps resets both buttons on every run.
        btn_send.setVisibility(View.GONE);
        btn_shot.setVisibility(View.VISIBLE);

        // Quit hides the panel with animation, then reports the inspection state through
        // BaseActivity using the application context.
        btn_quit.setOnClickListener((View v) -> {
            hide();
            BaseActivity.sendTechState(VarApplication.context);
        });
        // drawSteps runs first so that tech_step matches the files on disk before it is read back.
        // With 1.jpg and 2.jpg present it stores step 3, and the photo name is built from that
        // step.
        btn_shot.setOnClickListener((View v) -> {
            drawSteps();
            //Камера
            String step_text = VarApplication.ds_main_settings.getConf("tech_step", "1");
            // Name and type are left in settings for the capture flow to read; startImageCapture
            // itself only asks ActivityMain for camera permissions.
            VarApplication.ds_main_settings.saveStr("photo_name", step_text + ".jpg");
            VarApplication.ds_main_settings.saveStr("photo_type", "tech");
            startImageCapture();
        });
        // After emitting, the button hides itself so it cannot be pressed again until drawSteps
        // shows it, and the title changes to a waiting text.
        btn_send.setOnClickListener((View v) -> {
            NotificationService.emit_tech_state();
            btn_send.setVisibility(View.GONE);
            step_title.setText("Запрос...");
        });
    }

    //Автоматом показываем шаг съемки
    public void drawSteps(){
        // Each existence check overwrites step, so step ends one past the highest numbered photo
        // present, whatever the gaps. With none present it is 1, with only 3.jpg it is 4, and with
        // 7.jpg present it is 8.
        int step=1;

        // The folder is <filesDir>/elletra/c<car_id>/<tech_id>/. With car_id 12 and tech_id 5 that
        // is .../elletra/c12/5/. A missing id falls back to "0".
        String mROOT = VarApplication.context.getFilesDir().getAbsolutePath() + "/elletra/";
        String mPath = "c" + VarApplication.ds_main_settings.getConf("car_id", "0") + "/" + VarApplication.ds_main_settings.getConf("tech_id", "0") + "/";

        if (new File(mROOT + mPath + "1.jpg").exists()) {
            step=2;
        }
        if (new File(mROOT + mPath + "2.jpg").exists()) {
            step=3;
        }
        if (new File(mROOT + mPath + "3.jpg").exists()) {
            step=4;
        }
        if (new File(mROOT + mPath + "4.jpg").exists()) {
            step=5;
        }
        if (new File(mROOT + mPath + "5.jpg").exists()) {
            step=6;
        }
        if (new File(mROOT + mPath + "6.jpg").exists()) {
            step=7;
        }
        if (new File(mROOT + mPath + "7.jpg").exists()) {
            step=8;
        }

        // Persisted so the shot button can name the next photo after its own drawSteps call.
        VarApplication.ds_main_settings.saveStr("tech_step",step);

        // All labels are cleared first; the switch then enables steps 1 up to the current one (at
        // most 7) and activates only the current step.
        step_1.setActivated(false);
        step_2.setActivated(false);
        step_3.setActivated(false);
        step_4.setActivated(false);
        step_5.setActivated(false);
        step_6.setActivated(false);
        step_7.setActivated(false);

        step_1.setEnabled(false);
        step_2.setEnabled(false);
        step_3.setEnabled(false);
        step_4.setEnabled(false);
        step_5.setEnabled(false);
        step_6.setEnabled(false);
        step_7.setEnabled(false);

        // Default button state for steps 1 to 7; only case 8 swaps shot for send.
        btn_shot.setVisibility(View.VISIBLE);
        btn_send.setVisibility(View.GONE);

        String title="";

        // step is always between 1 and 8, so exactly one case matches and title is never left
        // empty.
        switch(step) {
            case 1:
                step_1.setEnabled(true);
                step_1.setActivated(true);
                title="1. Фото спереди";
                break;
            case 2:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_2.setActivated(true);
                title="2. Фото слева";
                break;
            case 3:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_3.setEnabled(true);
                step_3.setActivated(true);
                title="3. Фото сзади";
                break;
            case 4:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_3.setEnabled(true);
                step_4.setEnabled(true);
                step_4.setActivated(true);
                title="4. Фото справа";
                break;
            case 5:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_3.setEnabled(true);
                step_4.setEnabled(true);
                step_5.setEnabled(true);
                step_5.setActivated(true);
                title="5. Фото багажника";
                break;
            case 6:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_3.setEnabled(true);
                step_4.setEnabled(true);
                step_5.setEnabled(true);
                step_6.setEnabled(true);
                step_6.setActivated(true);
                title="6. Фото пассажирского кресла";
                break;

            case 7:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_3.setEnabled(true);
                step_4.setEnabled(true);
                step_5.setEnabled(true);
                step_6.setEnabled(true);
                step_7.setEnabled(true);
                step_7.setActivated(true);
                title="7. Фото салона сзади";
                break;

            // All seven photos exist: every label is enabled but none is activated, and the send
            // button replaces the shot button.
            case 8:
                step_1.setEnabled(true);
                step_2.setEnabled(true);
                step_3.setEnabled(true);
                step_4.setEnabled(true);
                step_5.setEnabled(true);
                step_6.setEnabled(true);
                step_7.setEnabled(true);
                btn_send.setVisibility(View.VISIBLE);
                btn_shot.setVisibility(View.GONE);
                title="Все готово к проверке";
                break;
        }
        // The title is also saved as photo_title, so it is available from settings as well as on
        // screen.
        step_title.setText(title);
        VarApplication.ds_main_settings.saveStr("photo_title",title);
    }
    public boolean isShow(){
        return is_show;
    }

    /**
     * A second call while shown closes the panel without animation instead of reopening it.
     * Otherwise other views are hidden through ActivityMain and the steps are redrawn before the
     * slide-up animation starts.
     */
    public void show() {
        if(is_show){
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show=true;

        drawSteps();
        Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(an);
    }

    /**
     * Removes the seven photo files for the current car and tech ids, then the folder. File.delete
     * on a directory succeeds only if it is empty, so any other file left there keeps the folder.
     * Delete results are not checked, and the panel then hides with animation.
     */
    public void deletePhoto(){
        String mROOT = VarApplication.context.getFilesDir().getAbsolutePath() + "/elletra/";
        String mPath = "c"+VarApplication.ds_main_settings.getConf("car_id", "0")+"/"+VarApplication.ds_main_settings.getConf("tech_id", "0")+"/";
        File file1 = new File(mROOT + mPath + "1.jpg");
        File file2 = new File(mROOT + mPath + "2.jpg");
        File file3 = new File(mROOT + mPath + "3.jpg");
        File file4 = new File(mROOT + mPath + "4.jpg");
        File file5 = new File(mROOT + mPath + "5.jpg");
        File file6 = new File(mROOT + mPath + "6.jpg");
        File file7 = new File(mROOT + mPath + "7.jpg");
        File folder = new File(mROOT + mPath);
        if(file1.exists())file1.delete();
        if(file2.exists())file2.delete();
        if(file3.exists())file3.delete();
        if(file4.exists())file4.delete();
        if(file5.exists())file5.delete();
        if(file6.exists())file6.delete();
        if(file7.exists())file7.delete();
        if(folder.exists())folder.delete();

        hide();
    }

    public void hide() {
        hide(true);
    }
    /**
     * is_show is cleared on every call. The slide-down animation is optional, and the view is set
     * to GONE right after the animation starts.
     */
    public void hide(boolean animation) {
        is_show=false;
        if(animation){
            Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(an);
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Capture goes through the ActivityMain singleton's permission request.
     */
    private void startImageCapture() {
        ActivityMain.getInstance().requestCameraPermissions();
    }

}
