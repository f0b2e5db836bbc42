/*
 * Runs a step-by-step login panel whose current step lives in the persisted "login_step" setting,
 * not in this object. The button listeners write the step, then show() reads it and sets which
 * controls and texts are visible. The steps are: 0 terms, 1 background location, 2 geodata, 3 call
 * permission, 4 driver-code entry, 5 connecting. The "agree" setting gates the begin button and
 * picks the first step at startup. beginLogin sends the entered code to the server through
 * NetworkDCU.
 */
package elletra.taxidriver.viewer;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCU;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HolderLogin {
    private View rootView;
    private FrameLayout view;
    /**
     * Tracks whether the panel is on screen. show() animates only while this is false, and every
     * hide clears it.
     */
    private boolean is_show = false;
    public Button btn_begin;
    public Button btn_next;
    public Button btn_login;
    public Button btn_quit;
    private TextView login_title;

    private ImageView logo_icon;
    private TextView load_logo_text;

    private TextView welcome_text;
    private EditText editElletraCode;
    private LinearLayout view_policy;
    private TextView policy;
    private CheckBox agree;

    public HolderLogin(View rootView) {
        this.init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        this.view = (FrameLayout)rootView.findViewById(R.id.login);
        this.view_policy = (LinearLayout)this.rootView.findViewById(R.id.view_policy);
        this.policy = (TextView)this.rootView.findViewById(R.id.policy);
        this.agree = (CheckBox)this.rootView.findViewById(R.id.agree);
        this.editElletraCode = (EditText)this.rootView.findViewById(R.id.editElletraCode);
        this.btn_begin = (Button)this.rootView.findViewById(R.id.btn_begin);
        this.btn_next = (Button)this.rootView.findViewById(R.id.btn_next);
        this.btn_login = (Button)this.rootView.findViewById(R.id.btn_login);
        this.btn_quit = (Button)this.rootView.findViewById(R.id.btn_quit);
        // The panel width is taken from the "screen_x" setting, so that value must be stored
        // before this holder is built. Otherwise the width becomes 0.
        ViewGroup.LayoutParams params = this.view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        this.view.setLayoutParams(params);

        this.logo_icon = (ImageView)rootView.findViewById(R.id.logo_icon);
        this.logo_icon.setBackgroundResource(VarApplication.getIcon());
        this.load_logo_text = (TextView)rootView.findViewById(R.id.load_logo_text);
        this.load_logo_text.setText(VarApplication.ds_main_settings.getConf("taxi_name", ""));

        this.welcome_text = (TextView)this.rootView.findViewById(R.id.welcome_text);
        this.login_title = (TextView)this.rootView.findViewById(R.id.login_title);

        // The panel starts hidden. Nothing shows until a caller invokes show().
        this.view.setVisibility(View.GONE);

        // дефолтное состояние кнопки
        this.btn_begin.setEnabled(false);

        // Each change stores "agree" as 1 or 0 and mirrors it in btn_begin's enabled state, so the
        // begin button works only while the box is checked.
        this.agree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                VarApplication.ds_main_settings.saveStr("agree", 1);
                this.btn_begin.setEnabled(true);
            }else{
                VarApplication.ds_main_settings.saveStr("agree", 0);
                this.btn_begin.setEnabled(false);
            }
        });


        // Tapping the title hides the panel with the roll-down animation.
        this.login_title.setOnClickListener(view -> {
            hide();
        });


        // INVISIBLE keeps the button's space in the layout. Step 1 is saved before show() so that
        // show() reads the new step.
        this.btn_begin.setOnClickListener(view -> {
            this.btn_begin.setVisibility(View.INVISIBLE);
            VarApplication.ds_main_settings.saveStr("login_step", 1);
            this.show("btn_begin");
        });

        // The button is hidden before the permission request, so a second tap cannot ask twice. At
        // step 0, 4 or 5 the tap only hides the button.
        this.btn_next.setOnClickListener(view -> {
            this.btn_next.setVisibility(View.INVISIBLE);
            int login_step = VarApplication.ds_main_settings.getConf("login_step", 0);
            // Each step asks for its permission; the answer leads on (ActivityMain.onRequestPermissionsResult).
            if (login_step == 1) ActivityMain.getInstance().requestLocationPermissions2();
            else if (login_step == 2) ActivityMain.getInstance().requestForegroundPermissions();
            else if (login_step == 3) ActivityMain.getInstance().requestCALLPermissions();
        });

        this.btn_login.setOnClickListener(view -> {
            // вход водителя
            beginLogin();
        });


        // Quit sends the app's finish action instead of only hiding this panel.
        this.btn_quit.setOnClickListener(view -> {
            // quit
            BaseActivity.sendFinishAction(VarApplication.context);
        });

        // Returns true for every action, so the keyboard's default action never runs. Login starts
        // here with more than 7 characters, as beginLogin takes them.
        this.editElletraCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                int len = textView.getText().length();

                if (len > 7) {
                    beginLogin();
                }

                return true;
            }
        });

        this.policy.setOnClickListener(view -> {
            // Opens the driver policy page in the web panel with a back label.
            ActivityMain.holderWeb.show("НАЗАД", "https://taxi-app.example/index/policy_driver");
        });

        // Runs after all listeners are set. The first show() opens at code entry (step 4), or at the
        // terms (step 0) while they are not agreed, unless login_step changes in between.
        VarApplication.ds_main_settings.saveStr("login_step", VarApplication.ds_main_settings.getConf("agree", 0) == 1 ? 4 : 0);
    }

    public boolean isShow() {
        return this.is_show;
    }

    /**
     * "from" is only written to the log. Other views and the taximeter are hidden first, so the
     * login panel is the only one shown.
     */
    public void show(String from) {
        VarApplication.log("!!! show " + VarApplication.ds_main_settings.getConf("login_step", "?") + " from " + from);
        ActivityMain.hideViews();
        ActivityMain.holderTaxometer.hide();
        // Roll-up is the default and stays only for step 0. Steps 1 to 5 replace it with a
        // roll-left animation.
        Animation anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);

        int login_step = VarApplication.ds_main_settings.getConf("login_step", 0);

        // A step outside 0 to 5 matches no case, so the controls keep their last visibility while
        // the panel is still shown.
        switch (login_step) {
            case 0:
                this.logo_icon.setVisibility(View.GONE);
                this.load_logo_text.setVisibility(View.GONE);
                this.btn_begin.setVisibility(View.VISIBLE);
                this.btn_quit.setVisibility(View.VISIBLE);
                this.btn_login.setVisibility(View.GONE);
                this.btn_next.setVisibility(View.GONE);
                this.view_policy.setVisibility(View.VISIBLE);
                this.editElletraCode.setVisibility(View.GONE);
                this.login_title.setText("Добро пожаловать!");
                this.welcome_text.setText("Прочитайте и примите условия конфиденциальности. Обратите внимание, что программа работает в фоновом режиме и передает Ваши координаты на сервер!");
                break;

            case 1:
                this.logo_icon.setVisibility(View.GONE);
                this.load_logo_text.setVisibility(View.GONE);
                this.btn_begin.setVisibility(View.GONE);
                this.btn_quit.setVisibility(View.VISIBLE);
                this.btn_next.setVisibility(View.VISIBLE);
                this.btn_login.setVisibility(View.GONE);
                this.view_policy.setVisibility(View.GONE);
                this.editElletraCode.setVisibility(View.GONE);
                this.login_title.setText("Определение координат в фоне");
                this.welcome_text.setText("Для дальнейшей работы с программой, требуется разрешить определение координат в фоновом режиме. Приложение использует определение местоположения по GPS и передаёт Вашу геолокацию на сервер. Если Вы не согласны с этими условиями, удалите данное приложение.");
                anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_left);
                break;

            case 2:
                this.logo_icon.setVisibility(View.GONE);
                this.load_logo_text.setVisibility(View.GONE);
                this.btn_begin.setVisibility(View.GONE);
                this.btn_quit.setVisibility(View.VISIBLE);
                this.btn_next.setVisibility(View.VISIBLE);
                this.btn_login.setVisibility(View.GONE);
                this.view_policy.setVisibility(View.GONE);
                this.editElletraCode.setVisibility(View.GONE);
                this.login_title.setText("Геоданные");
                this.welcome_text.setText("Разрешите работу с местоположением GPS и интернетом");
                anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_left);
                break;

            case 3:
                this.logo_icon.setVisibility(View.GONE);
                this.load_logo_text.setVisibility(View.GONE);
                this.btn_begin.setVisibility(View.GONE);
                this.btn_quit.setVisibility(View.VISIBLE);
                this.btn_next.setVisibility(View.VISIBLE);
                this.btn_login.setVisibility(View.GONE);
                this.view_policy.setVisibility(View.GONE);
                this.editElletraCode.setVisibility(View.GONE);
                this.login_title.setText("Исходящий звонок");
                this.welcome_text.setText("Для набора номера, необходимо разрешение!");
                anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_left);
                break;

            case 4:
                this.logo_icon.setVisibility(View.VISIBLE);
                this.load_logo_text.setVisibility(View.VISIBLE);
                this.btn_begin.setVisibility(View.GONE);
                this.btn_quit.setVisibility(View.VISIBLE);
                this.btn_login.setVisibility(View.VISIBLE);
                this.btn_next.setVisibility(View.GONE);
                this.view_policy.setVisibility(View.GONE);
                this.editElletraCode.setVisibility(View.VISIBLE);
                this.load_logo_text.setText("Водитель");
                this.login_title.setText("Авторизация");
                this.welcome_text.setText("Код водителя выдает администрация " + VarApplication.ds_main_settings.getConf("taxi_name", "автопарка") + ". Пожалуйста, не ставьте плохую оценку просто потому, что у Вас нет кода!");
                anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_left);

                // The keyboard is opened only when the code field actually takes focus.
                if(this.editElletraCode.requestFocus()) {
                    this.showKeyboard(this.editElletraCode);
                }
                break;

            case 5:
                this.logo_icon.setVisibility(View.VISIBLE);
                this.load_logo_text.setVisibility(View.VISIBLE);
                this.btn_begin.setVisibility(View.GONE);
                this.btn_quit.setVisibility(View.VISIBLE);
                this.btn_login.setVisibility(View.GONE);
                this.btn_next.setVisibility(View.GONE);
                this.view_policy.setVisibility(View.GONE);
                this.editElletraCode.setVisibility(View.GONE);
                this.load_logo_text.setText("Водитель");
                this.login_title.setText("Вход");
                this.welcome_text.setText("Соединение...");
                anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_left);
                break;

        }

        // The panel is made visible on every call, but it is animated only on the switch from
        // hidden to shown. Later calls while it is showing just swap the content for the new step.
        this.view.setVisibility(View.VISIBLE);
        if(!is_show) {
            this.view.startAnimation(anim);
            is_show = true;
        }
    }

    public void hide() {
        this.hide(true);
    }

    /**
     * is_show is cleared first, so the next show() animates again. The view goes GONE right after
     * the animation is started.
     */
    public void hide(boolean animation) {
        this.is_show = false;

        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            this.view.startAnimation(anim);
        }

        this.view.setVisibility(View.GONE);
    }

    /**
     * A code must have at least 8 characters. For example, "1234567" (7) gives the "Код не
     * верный!" message, while "12345678" is sent.
     */
    private void beginLogin() {
        // вход водителя
        int len = editElletraCode.getText().length();

        if (len > 7) {
            InputMethodManager imm = (InputMethodManager) VarApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<NameValuePair> list = new ArrayList<>(1);
            // The code is copied into the request before the field is cleared. Step 5 is saved
            // before show(), so the "Соединение..." screen appears while the server lookup runs.
            list.add(new BasicNameValuePair("driver_code", editElletraCode.getText().toString()));
            editElletraCode.setText("");
            hideSoftKeyboard(editElletraCode);

            VarApplication.ds_main_settings.saveStr("login_step", 5);
            this.show("beginLogin");
            NetworkDCU.api("detect_server_by_driver_code", list);
        } else {
            BaseActivity.sendInfoMsg(VarApplication.context, "Код не верный!", "");
        }
    }

    /**
     * The keyboard request is posted 100 ms later on the field's handler and is skipped if the
     * input service is null.
     */
    public void showKeyboard(final EditText ettext) {
        VarApplication.log("HolderLogin -> showKeyboard()");
        ettext.requestFocus();

        ettext.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager) ActivityMain.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.showSoftInput(ettext, 0);
            }
        }, 100);
    }

    /**
     * Hides the keyboard using the field's window token.
     */
    private void hideSoftKeyboard(EditText ettext) {
        VarApplication.log("HolderLogin -> hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) ActivityMain.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ettext.getWindowToken(), 0);
    }

}
