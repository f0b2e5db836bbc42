/*
 * Runs the in-app chat panel: a list of groups that, once one is picked, gives way to that group's
 * messages, a pinned-message strip, a text input and an attachment menu. Outgoing messages are
 * JSON strings handed to NotificationService.emit_chat_send, whether they carry typed text, the
 * current geoposition or the URL of an uploaded voice recording. Text typed in a group whose id is
 * zero or below runs as a console command and is not sent. Voice notes go through startRec,
 * stopRec and upload_audio, which share recorder, the file-name fields, rec_sec and the static
 * rec_timer. openGroup sets group and in_group, and update, show and hide branch on that state.
 */
package elletra.taxidriver.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.api.AsyncTaskChatFixedMessage;
import elletra.taxidriver.array_adapters.ArrayAdapterListChat;
import elletra.taxidriver.array_adapters.ArrayAdapterListChatGroups;
import elletra.taxidriver.array_adapters.ArrayAdapterListChatTypes;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadImageTask;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectChatType;
import elletra.taxidriver.objects.ObjectModel;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance wraps the chat views found under the root view given to the constructor; other
 * handlers reach it through ActivityMain.holderChat, as the mail icon does.
 */
public class HolderChat {

    private FrameLayout view;
    private View rootView;

    /**
     * Seconds counted by rec_timer since startRec reset it; stopRec rejects values under 1,
     * upload_audio writes it into the audio message text and then resets it to 0.
     */
    public  int rec_sec = 0;
    public  int play_sec = 0;
    private MediaRecorder recorder;
    /**
     * Static, so it is shared by every instance; startRec only creates a timer when this is null,
     * so notRec and upload_audio must cancel and null it before the next recording can get a fresh
     * ticking timer.
     */
    public  static Timer rec_timer;
    /**
     * Ticks play_sec once a second while a pinned audio message plays; it is cancelled on pause,
     * on completion and before a new playback starts.
     */
    public  Timer play_timer;

    /**
     * Set by startRec and read later on the stopRec timer thread: the local recording path, plus
     * the server folder and file name that upload_audio sends and also uses to build the audio
     * URL.
     */
    private String audioFileName;
    private String remotePath;
    private String remoteFileName;
    /**
     * Player for the pinned audio message; each play click releases the previous player before
     * making a new one.
     */
    private MediaPlayer mediaPlayer;

    /**
     * True from openGroup until hide steps back to the group list; group is non-null only while
     * this is true.
     */
    private boolean in_group = false;
    private ObjectModel group;

    private LinearLayout  lay_rec;
    private TextView label_rec;
    private ImageView image_rec;

    private LinearLayout chat_options;
    private ListView chat_types;

    private TextView chatInput;
    private LinearLayout lay_chat_input;
    private ImageView chat_back;

    private LinearLayout  close_chat;
    private ImageView image_send;
    private TextView chat_title;

    private ImageView image_type;
    private ImageButton btn_rec;

    private ListView chat_list_groups;
    private ListAdapter chat_groups_adapter;

    private ListView chat_list;
    private ArrayAdapter chat_messages_adapter;

    private ImageView    below;
    /**
     * First visible position seen at the previous scroll-state change, used to tell the scroll
     * direction; mIsScrollingUp records the result.
     */
    private int mLastFirstVisibleItem = 0;
    private boolean mIsScrollingUp = false;

    private String message_type;

    protected AlertDialog.Builder carsDialogBuilder;
    protected AlertDialog         carsAlertDialog;

    /**
     * Logs the chosen index and shows a long toast; it performs no other action.
     */
    protected DialogInterface.OnClickListener clickCarMessageListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            VarApplication.log("clickCarMessageListener" + which);
            VarApplication.toast_long("Функция в разработке");
        }
    };

    /**
     * True while the panel is on screen; show uses it to toggle between opening and closing.
     */
    private boolean is_show = false;

    /**
     * Positions read from chat_list in the scroll listener to decide whether the jump-to-bottom
     * arrow is shown.
     */
    private int currentFirstVisibleItem = 0 ;
    private int currentLastVisibleItem = 0;

    private FrameLayout lay_fixed;
    private LinearLayout lay_chat_fixed;
    private ImageView fixed_icon;
    private ImageView fixed_image;
    private ImageView fixed_geo_marker;
    private ImageView fixed_audio_play;
    private ImageView fixed_audio_pause;
    private TextView fixed_name;
    private TextView fixed_sender;
    private TextView fixed_datetime;
    TextView fixed_text;

    public HolderChat(View rView) {
        init(rView);
    }

    /**
     * Finds every view and wires its listeners. Some views used inside listeners, such as
     * chatInput, lay_rec and label_rec, are looked up further down this method, which works
     * because listeners only run after init has returned.
     */
    private void init(View rView) {

        rootView= rView;
        view = rootView.findViewById(R.id.view_chat);

        lay_fixed = rootView.findViewById(R.id.lay_fixed);
        lay_chat_fixed = rootView.findViewById(R.id.lay_chat_fixed);
        fixed_text = rootView.findViewById(R.id.fixed_text);
        fixed_name = rootView.findViewById(R.id.fixed_name);
        fixed_sender = rootView.findViewById(R.id.fixed_sender);
        fixed_datetime = rootView.findViewById(R.id.fixed_datetime);
        fixed_icon = rootView.findViewById(R.id.fixed_icon);
        fixed_image = rootView.findViewById(R.id.fixed_image);
        fixed_geo_marker = rootView.findViewById(R.id.fixed_geo_marker);
        fixed_audio_play = rootView.findViewById(R.id.fixed_audio_play);
        fixed_audio_pause = rootView.findViewById(R.id.fixed_audio_pause);
        // The pinned strip stays hidden until setFixedMassage fills it and makes it visible.
        lay_fixed.setVisibility(View.GONE);
        // The pause icon is only made visible by the audio play handler in setFixedMassage, so a
        // player has been created by then; stopping, releasing and cancelling the tick timer ends
        // that playback and restores the play icon.
        fixed_audio_pause.setOnClickListener((View arg0) -> {
            fixed_audio_play.setVisibility(View.VISIBLE);
            fixed_audio_pause.setVisibility(View.GONE);
            mediaPlayer.stop();
            mediaPlayer.release();
            if(play_timer != null) play_timer.cancel();
            play_timer = null;
        });

        chat_title  = rootView.findViewById(R.id.chat_title);
        close_chat  = rootView.findViewById(R.id.close_chat);
        lay_chat_input = rootView.findViewById(R.id.lay_chat_input);
        // The input row is shown only while a group is open; openGroup shows it and hide hides it
        // again.
        lay_chat_input.setVisibility(View.GONE);

        close_chat.setOnClickListener((View arg0) -> {
            hide();
        });

        // Список групп
        chat_list_groups = rootView.findViewById(R.id.chat_groups);
        // Starts on the unsorted VarApplication.chatGroups; update later swaps in a new adapter
        // over the sorted list.
        chat_groups_adapter = new ArrayAdapterListChatGroups(
                VarApplication.context,
                R.layout.row_chat_group,
                VarApplication.chatGroups);

        chat_list_groups.setAdapter(chat_groups_adapter);
        chat_list = rootView.findViewById(R.id.chat_list);
        // Backed by the shared VarApplication.chat_messages list, which update refreshes before
        // calling notifyDataSetChanged.
        chat_messages_adapter = new ArrayAdapterListChat(
                VarApplication.context,
                R.layout.row_chat_group,
                VarApplication.chat_messages);
        chat_list.setAdapter(chat_messages_adapter);
        chat_list.setOnScrollListener(new AbsListView.OnScrollListener () {
            @Override
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

            }

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState) {

                // Direction is found by comparing first visible positions between state changes:
                // moving from 10 to 14 means scrolling down, and from 14 to 10 means scrolling up.
                // Either way the arrow is shown.
                if(view.getId() == chat_list.getId()) {

                    currentFirstVisibleItem  = chat_list.getFirstVisiblePosition();
                    currentLastVisibleItem = chat_list.getLastVisiblePosition();

                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        mIsScrollingUp = false;
                        below.setVisibility(View.VISIBLE);
                        VarApplication.log("scrolling down...");
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        mIsScrollingUp = true;
                        below.setVisibility(View.VISIBLE);
                        VarApplication.log("scrolling up...");
                    }
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                    VarApplication.log("current chat VisibleItem: " + mLastFirstVisibleItem+" "+currentLastVisibleItem);

                }

                    // This check sits outside the id test. When scrolling stops, the arrow is
                    // hidden only if the last visible row is the final item: with 30 items, a last
                    // visible position of 29 hides it and 27 keeps it.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        VarApplication.log("scrolling stopped...");
                        currentFirstVisibleItem = chat_list.getFirstVisiblePosition();
                        currentLastVisibleItem = chat_list.getLastVisiblePosition();
                        if(!(currentLastVisibleItem == chat_list.getCount()-1)) {
                            below.setVisibility(View.VISIBLE);
                        } else {
                            below.setVisibility(View.GONE);
                        }
                    }
            }
        });
        // Tapping a group row opens that group's messages in the same panel.
        chat_list_groups.setOnItemClickListener((parent,itemView,position,id) ->{
            ObjectModel rw = (ObjectModel) parent.getItemAtPosition(position);
            openGroup(rw);
        });
        chat_list.setVisibility(View.GONE);
        ImageView image_mail = rootView.findViewById(R.id.imageMail);
        // Goes through the shared holder, so a second tap closes the panel, because show hides it
        // when is_show is already true.
        image_mail.setOnClickListener((View arg0) -> {
            ActivityMain.holderChat.show();
        });
        // Типы сообщений

        ArrayList<ObjectChatType> listChatTypes = new ArrayList<>();
        // The ids 0 to 2 and the insertion order match the positions handled by the chat_types
        // click switch below; reordering these breaks that mapping.
        ObjectChatType chatTypeText  = new ObjectChatType();
        ObjectChatType chatTypeImage = new ObjectChatType();
        ObjectChatType chatTypeGPS   = new ObjectChatType();
        chatTypeText.setId(0);
        chatTypeImage.setId(1);
        chatTypeGPS.setId(2);
        chatTypeText.setTitle("Текстовое сообщение");
        chatTypeImage.setTitle("Снять фото");
        chatTypeGPS.setTitle("Отправить местоположение");
        listChatTypes.add(chatTypeText);
        listChatTypes.add(chatTypeImage);
        listChatTypes.add(chatTypeGPS);

        btn_rec = rootView.findViewById(R.id.btn_rec);

        // Pressing the button asks ActivityMain for audio permission and swaps the text input for
        // the recording strip with its label reset. Releasing it calls stopRec and swaps them
        // back.
        btn_rec.setOnTouchListener((View v, MotionEvent ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    ActivityMain.getInstance().requestAudioPermissions();

                    chatInput.setVisibility(View.GONE);
                    label_rec.setText(R.string.zero_sec2);
                    image_rec.setVisibility(View.VISIBLE);
                    lay_rec.setVisibility(View.VISIBLE);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    stopRec();
                    lay_rec.setVisibility(View.GONE);
                    chatInput.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Returning false leaves the touch event unconsumed, so the button's own default
            // handling still runs.
            return false;
        });

        lay_rec = rootView.findViewById(R.id.lay_rec);
        label_rec = rootView.findViewById(R.id.label_rec);
        image_rec = rootView.findViewById(R.id.image_rec);
        lay_rec.setVisibility(View.GONE);
        chat_options = rootView.findViewById(R.id.chat_options);
        chat_types   = rootView.findViewById(R.id.chat_types);

        chat_types.setAdapter(new ArrayAdapterListChatTypes(VarApplication.context,
                android.R.layout.select_dialog_item, listChatTypes));

        // Position selects the attachment kind. Every branch closes the menu, including the text
        // entry, which only closes it.
        chat_types.setOnItemClickListener((parent,itemView,position,id) -> {
            VarApplication.log("chatTypeClickListener"+position);
            switch (position) {
                case 0 :  // Текстовое сообщение
                    hideChatTypesDialog();
                    break;
                case 1 :  // Сделать фото и отправить
                    // Stores a title, a fresh UUID-based .jpg name and the type chat in the main
                    // settings before asking for camera permission.
                    String chatPhotoId = UUID.randomUUID().toString();
                    VarApplication.ds_main_settings.saveStr("photo_title","Сделайте фотографию");
                    VarApplication.ds_main_settings.saveStr("photo_name",chatPhotoId+".jpg");
                    VarApplication.ds_main_settings.saveStr("photo_type","chat");
                    startImageCapture();
                    hideChatTypesDialog();
                    break;
                case 2 : // Текущее местоположение
                    // Sends the current location as a message at once. The payload is "lat,lon"
                    // from NotificationService's last GPS fields, and the text uses the ch and poz
                    // settings, with "?" when either is unset. group must be set, which holds
                    // because the attachment menu is only reachable from the input row shown
                    // inside a group.
                    JSONObject message = new JSONObject();
                    // A random number from 0 to 999999, sent as rnd with every outgoing message
                    // built in this class.
                    String rnd = "" + (new Random()).nextInt(1000000);

                    try {
                        message.put("datetime", String.valueOf(new Date().getTime()))
                                .put("client_id", VarApplication.ds_main_settings.getConf("client_id", "0") )
                                .put("name",  VarApplication.ds_main_settings.getConf("nickname", "0"))
                                .put("group_id", group.get_data("id", 0))
                                .put("message", "Местоположение "+ VarApplication.ds_main_settings.getConf("ch","?")+ "-" +
                                        VarApplication.ds_main_settings.getConf("poz","?"))
                                .put("payload", NotificationService.gpsLastLocationLa+","+NotificationService.gpsLastLocationLo)
                                .put("rnd", rnd)
                                .put("payload_type", "geoposition");

                        NotificationService.emit_chat_send(message.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    hideChatTypesDialog();
                    break;

                default :
                    hideChatTypesDialog();
                    break;
            }
        });

        chatInput  = rootView.findViewById(R.id.chatInput);
        chatInput.clearFocus();
        chat_back  = rootView.findViewById(R.id.chat_back);
        chat_back.setVisibility(View.GONE);

        image_send   = rootView.findViewById(R.id.image_send);
        // Takes the trimmed text, clears the field and hides the keyboard before deciding where
        // the text goes, so the input is emptied even if sending then fails.
        image_send.setOnClickListener((View arg0) -> {

                    try {
                        String message_text = chatInput.getText().toString().trim();
                        chatInput.setText("");

                        InputMethodManager inputManager = (InputMethodManager) VarApplication.context.
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);

                        // Group ids of zero or below are the service groups handled by
                        // parseConsole, so text typed there is treated as a command and never sent
                        // to the server.
                        if (group.get_data("id", 0) <= 0) {
                            parseConsole(message_text);
                        } else {
                            JSONObject message = new JSONObject();
                            String rnd = "" + (new Random()).nextInt(1000000);
                            message.put("datetime", String.valueOf(new Date().getTime()))
                                    .put("client_id", VarApplication.ds_main_settings.getConf("client_id", "0"))
                                    .put("name", VarApplication.ds_main_settings.getConf("nickname", "0"))
                                    .put("group_id", group.get_data("id", 0))
                                    .put("message", message_text)
                                    .put("payload", "")
                                    .put("rnd", rnd)
                                    .put("payload_type", "text");
                            NotificationService.emit_chat_send(message.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        });

        below    = rootView.findViewById(R.id.below);
        below.setVisibility(View.GONE);
        // The arrow hides itself and scrolls the list to its end, using the item count as the
        // position.
        below.setOnClickListener((View arg0) -> {
            below.setVisibility(View.GONE);
            chat_list.setSelection(chat_list.getCount());
        });

        image_type   = rootView.findViewById(R.id.image_type);
        image_type.setImageResource(R.drawable.attach);

        image_type.setOnClickListener((View arg0) -> {
            showChatTypesDialog();
        });

        // The panel is sized to the screen_x setting, which is 0 when unset, and starts hidden.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);
        view.setVisibility(View.GONE);

    }

    /**
     * Marks the group read by setting unread to 0 and read to 1, writes it back into chatGroups by
     * id, and saves its id as chat_group_id, which parseConsole, startRec and upload_audio read.
     * It then swaps the group list for the message views, refreshes, and loads the pinned message.
     */
    public void openGroup(ObjectModel rw) {
        group = rw;
        group.set_data("unread",0);
        group.set_data("read", 1);
        VarApplication.setModelBy(
                VarApplication.chatGroups,"id",
                group.get_data("id", "0"),
                group);

        in_group = true;
        VarApplication.ds_main_settings.saveStr("chat_group_id",group.get_data("id",""));
        chat_list_groups.setVisibility(View.GONE);
        chat_list.setVisibility(View.VISIBLE);
        lay_chat_input.setVisibility(View.VISIBLE);
        chat_back.setVisibility(View.VISIBLE);
        update();
        getFixedMassage(group.get_data("id",0));
    }

    /**
     * Only exact matches count; any other text leaves result as "cmd error". The "connected",
     * "deltrack" and "config" branches also leave that default, so the routing below still writes
     * "cmd error" after acting.
     */
    private void parseConsole(String text) {
        String result = "cmd error";
        if(text.equals("help")) {
            result = "HELP\n\non - enable debug\noff - disable debug\n" +
                    "debug_gps - enable GPS debug\ndebug_gps_off - disable GPS debug\nconfig - settings list\n";
        } else if(text.equals("connected")) {

        } else if(text.equals("deltrack")) {
            VarApplication.ds_track.deleteAllTracks();
        } else if(text.equals("on")) {
            VarApplication.ds_main_settings.saveStr("debug_screen", "1");
            result = "Режим отладки включен";
        } else if(text.equals("off")) {
            VarApplication.ds_main_settings.saveStr("debug_screen", "0");
            result = "Режим отладки выключен";
        } else if(text.equals("debug_gps")) {
            VarApplication.ds_main_settings.saveStr("debug_gps", "1");
            result = "Режим отладки GPS включен";
        } else if(text.equals("debug_gps_off")) {
            VarApplication.ds_main_settings.saveStr("debug_gps", "0");
            result = "Режим отладки GPS выключен";
        } else if(text.equals("config")) {
            ActivityMain.holderDebug.show();

        }else if(text.equals("about")) {
            // The current year is formatted with the pattern yyyy and placed in the about text
            // with VarApplication.MainVer.
            String strDate = new SimpleDateFormat("yyyy").format(new Date());
            result="ABOUT\n\nExamplesoft Taxi Driver v"+VarApplication.MainVer +"\n" +
                    "Development by Ivan Examplov\nExamplesoft 2006-"+strDate+"\n";
        }
        // служебные группы: -2 GPS, -1 SIO, 0 TAX
        int chatGroupId = VarApplication.ds_main_settings.getConf("chat_group_id", 0);
        if(chatGroupId == -2){
            VarApplication.debug_gps(result);
        } else if(chatGroupId == -1){
            VarApplication.debug_sio(result);
        } else if(chatGroupId == 0){
            VarApplication.debug_tax(result);
        }
    }
    // Запуск камеры телефона для захвата фотографии
    private void startImageCapture() {
        // Only asks ActivityMain for camera permission; the photo settings were stored by the
        // caller first.
        ActivityMain.getInstance().requestCameraPermissions();
    }

    public boolean isShow(){
        return is_show;
    }

    /**
     * With the chat setting at 0 the panel is hidden without animation and a notice is shown.
     * Otherwise the call toggles: an open panel is hidden, and a closed one hides other views,
     * resets the new-message count, closes the attachment menu, sets the title and slides in.
     */
    public void show(){
        if(VarApplication.ds_main_settings.getConf("chat",0) == 0) {
            NotificationService.show_message("Чат отключен","Чат заблокирован или отключен в настройках",true);
            hide(false,false);
            return;
        }
        if (is_show) {
            hide(false,false);
        } else {
            ActivityMain.hideViews();
            is_show = true;
            VarApplication.new_message_count = 0;
            hideChatTypesDialog();
            if(in_group){
                chat_title.setText("Чат "+group.get_data("name",""));
            } else {
                chat_title.setText("Чат "+
                        VarApplication.ds_main_settings.getConf("account_title",""));
            }
            Animation slide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(slide);
        }
    }

    public void hide(){
        hide(true,false);
    }

    /**
     * Two-step close: inside a group the first call only returns to the group list and refreshes
     * it, unless hideall is true. From a group, the close button therefore needs two presses to
     * close the panel.
     */
    public void hide(boolean animation, boolean hideall){

        if(in_group){
            in_group = false;
            group = null;
            below.setVisibility(View.GONE);
            chat_list.setVisibility(View.GONE);
            chat_list_groups.setVisibility(View.VISIBLE);
            lay_chat_input.setVisibility(View.GONE);
            chat_back.setVisibility(View.GONE);
            hideChatTypesDialog();
            update();
            if(!hideall) return;
        }

        is_show = false;
        // The slide-out animation starts, and the view is set to GONE on the very next line rather
        // than when the animation ends.
        if(animation) {
            Animation slide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slide);
        }
        view.setVisibility(View.GONE);
    }

    public void invalidate() {
        chat_list.invalidate();
    }

    public void hideChatTypesDialog(){
        chat_options.setVisibility(View.GONE);
    }

    /**
     * Toggles the attachment menu, so pressing the attach icon twice closes it.
     */
    public void showChatTypesDialog(){
        if(chat_options.getVisibility()==View.VISIBLE) chat_options.setVisibility(View.GONE);
        else chat_options.setVisibility(View.VISIBLE);
    }

    public void showChatCarDialog(){
    }

    /**
     * Inside a group it refreshes messages for the group id, applies any cached pinned message for
     * that id, and redraws. Outside a group it clears the arrow and pinned strip, re-sorts the
     * groups and sets a new adapter, since sortGroups returns a new list object.
     */
    public void update() {
        if(in_group) {
            chat_title.setText("Чат "+group.get_data("name",""));
            VarApplication.refreshChatMessages(group.get_data("id"), false);
            // the pinned message fetched by AsyncTaskChatFixedMessage arrives with this update
            for (ObjectModel fm : VarApplication.chatFixedMessages) if (fm.get_data("group_id", 0) == group.get_data("id", 0)) setFixedMassage(fm);
            chat_messages_adapter.notifyDataSetChanged();
            // Auto-scrolls only when the arrow is hidden, meaning the user was already at the
            // bottom; someone reading older messages keeps their place.
            if(below.getVisibility()==View.GONE) {
                chat_list.setSelection(chat_list.getCount());
            }
        } else {
            below.setVisibility(View.GONE);
            lay_fixed.setVisibility(View.GONE);

            chat_title.setText("Чат " +  VarApplication.ds_main_settings.getConf("account_title", ""));
            VarApplication.chat_groups = sortGroups(VarApplication.chatGroups);

            chat_groups_adapter = new ArrayAdapterListChatGroups(
                            VarApplication.context,
                            R.layout.row_chat_group,
                            VarApplication.chat_groups);
            chat_list_groups.setAdapter(chat_groups_adapter);
        }
    }

    /**
     * For positive ids, every cached pinned message with that group id is applied in list order,
     * so the last match is what stays shown. When nothing matched, or the id is zero or below,
     * AsyncTaskChatFixedMessage is started for the id instead.
     */
    private void getFixedMassage(int groupId) {
        boolean flag = false;
        if(groupId>0) {
            for (int i = 0; i < VarApplication.chatFixedMessages.size(); i++) {
                ObjectModel fm = VarApplication.chatFixedMessages.get(i);
                if (fm.get_data("group_id", 0) == groupId) {
                    setFixedMassage(fm);
                    flag = true;
                }
            }
        }
        if(!flag) {
            AsyncTaskChatFixedMessage task = new AsyncTaskChatFixedMessage(groupId);
            task.execute();
        }
    }

    /**
     * Fills the pinned strip's texts, then hides all four payload icons and clears the click
     * handler, so nothing carries over from the previously pinned message before the payload type
     * is handled.
     */
    private void setFixedMassage(ObjectModel fm) {
        String dir = ActivityMain.getInstance().getFilesDir().getAbsolutePath()+"/elletra/";
        fixed_name.setText(fm.get_data("name",""));
        fixed_text.setText(fm.get_data("message",""));
        fixed_sender.setText(fm.get_data("ch","")+"-"+fm.get_data("poz",""));
        fixed_datetime.setText(Utils.getShortDateTime(fm.get_data("datetime","")));

        fixed_geo_marker.setVisibility(View.GONE);
        fixed_image.setVisibility(View.GONE);
        fixed_audio_pause.setVisibility(View.GONE);
        fixed_audio_play.setVisibility(View.GONE);
        lay_chat_fixed.setOnClickListener(null);

        // Payload types other than the three cases, such as text, leave every icon hidden and the
        // strip with no click action.
        switch (fm.get_data("payload_type","")) {
            case "geoposition" : {
                fixed_geo_marker.setVisibility(View.VISIBLE);
                // A tap hands the stored "lat,lon" payload to BaseActivity.sendGeoPosition.
                lay_chat_fixed.setOnClickListener((View v)->{
                    BaseActivity.sendGeoPosition(VarApplication.context, fm.get_data("payload",""));
                });
                break;
            }
            case "image" : {
                fixed_image.setVisibility(View.VISIBLE);
                break;
            }
            case "audio" : {
                fixed_audio_play.setVisibility(View.VISIBLE);

                // Each tap releases any earlier player and cancels its timer, then streams the
                // payload URL with a blocking prepare on the UI thread. While it plays, the
                // message text is replaced with the elapsed time.
                lay_chat_fixed.setOnClickListener( (View v)->{
                    fixed_audio_play.setVisibility(View.GONE);
                    fixed_audio_pause.setVisibility(View.VISIBLE);
                    String url = fm.get_data("payload");
                    if (mediaPlayer != null) mediaPlayer.release();
                    if (play_timer != null) play_timer.cancel();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(url);
                        VarApplication.log("Play "+url);
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                        play_sec = 0;
                        play_timer = new Timer();
                        // With a delay of 0 the first tick runs at once, so the label shows 1
                        // second right after playback starts and grows by one every 1000 ms,
                        // posted to the UI thread.
                        play_timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                play_sec++;
                                ActivityMain.getInstance().runOnUiThread(() -> {
                                    // updating UI from this block
                                    fixed_text.setText(Utils.secondsToString(play_sec));
                                });
                            }
                        }, 0, 1000);

                        // On completion the timer stops, the player is released and the strip
                        // returns to the message text and play icon.
                        mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> {
                            play_timer.cancel();
                            mp.release();
                            fixed_text.setText(fm.get_data("message"));
                            fixed_audio_play.setVisibility(View.VISIBLE);
                            fixed_audio_pause.setVisibility(View.GONE);
                        });
                    } catch (Exception e) {
                        e.printStackTrace(); // Print out any errors.
                    }
                });
                break;
            }
        }

        // Avatars are cached as files/elletra/users/ava_<client_id>.png. When the file is missing,
        // it is downloaded on the thread pool from the host's client image path with the client
        // id, type s and the start_random setting; otherwise it is loaded from disk.
        final String fileName = dir+"users/ava_"+fm.get_data("client_id","0")+".png";

        if(!(new File(fileName)).exists()) {
            new DownloadImageTask(fixed_icon, true, fileName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "https://" + VarApplication.ds_main_settings.getConf("host","") +
                            "/images/client.php?" +
                            "id=" + fm.get_data("client_id", "0") +
                            "&type=s" +
                            "&r=" + VarApplication.ds_main_settings.getConf("start_random", ""));
        } else {
            fixed_icon.setImageDrawable(Drawable.createFromPath(fileName));
        }

        lay_fixed.setVisibility(View.VISIBLE);

    }

    // сортировка - прикрепленные, затем основные (кроме созданных собой) по времени последнего сообщения
    private ArrayList<ObjectModel> sortGroups(ArrayList<ObjectModel> all_to_sort) {
        ArrayList<ObjectModel> sorted_list = new ArrayList<>();
        ArrayList<ObjectModel> result_list = new ArrayList<>();
        for (int i = 0; i < all_to_sort.size(); i++) {
            ObjectModel mo = all_to_sort.get(i);
            if(mo.get_data("fixed",0) == 1) sorted_list.add(mo);
        }
        for (int i = 0; i < all_to_sort.size(); i++) {
            ObjectModel mo = all_to_sort.get(i);
            if(mo.get_data("fixed",0) != 1 && mo.get_data("type","").equals("base") &&
                    !(mo.get_data("who_id_create","").equals(
                        VarApplication.ds_main_settings.getConf("client_id","")))) result_list.add(mo);
        }
        Collections.sort(result_list, (ObjectModel o1, ObjectModel o2)-> (o1.get_data("last_message_time")).compareTo( o2.get_data("last_message_time")));
        sorted_list.addAll(result_list);
        return sorted_list;
    }


    /**
     * Below one counted second it only shows a hint and leaves the recorder as it is. Otherwise,
     * after 500 ms on a new Timer thread, it stops and releases the recorder and uploads the file,
     * so the network work runs off the UI thread.
     */
    public void stopRec() {
        if(rec_sec < 1) {
            VarApplication.toast_short("Удерживайте для записи сообщения");
            return;
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (recorder != null) {
                    // Stopping writes the end of the MPEG-4 file; a recorder that never started throws here.
                    try {
                        recorder.stop();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    recorder.release();
                    recorder = null;
                    // Uses the path fields that startRec set for this recording.
                    upload_audio(audioFileName, remotePath,remoteFileName);
                }
            } }, 500
        );
    }

    /**
     * Creates the chat folder and a per-group folder, then points the recorder at a UUID-named
     * file in the chat folder. The server path uses the saved chat_group_id, or _bad_id when it is
     * unset.
     */
    public void startRec() {

        String chatAudioId = UUID.randomUUID().toString();

        String chat_dir = VarApplication.context.getFilesDir().getAbsolutePath()+"/elletra/chat/";
        File directory = new File(chat_dir);
        if(!directory.exists()) directory.mkdirs();

        String group_dir = VarApplication.context.getFilesDir().getAbsolutePath()+"/elletra/chat/"+VarApplication.ds_main_settings.getConf("chat_group_id","_bad_id");
        File directory2 = new File(group_dir);
        if(!directory2.exists()) directory2.mkdirs();

        remotePath      = "chat/"+VarApplication.ds_main_settings.getConf("chat_group_id","_bad_id") + "/";
        remoteFileName  = chatAudioId+".mp3";
        audioFileName   = chat_dir+"/"+chatAudioId+".mp3";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 16 * 10240 gives 163840 bits per second.
        recorder.setAudioEncodingBitRate(16 * 10240);
        recorder.setOutputFile(audioFileName);
        // MediaRecorder needs the source set before the output format and the format before the
        // encoder, with prepare only after the whole setup.
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            // A failed prepare releases and clears the recorder and returns before the timer
            // starts, so stopRec's task finds recorder null and uploads nothing.
            recorder.prepare();
        } catch (Exception e) {
            VarApplication.log(":startRecording() prepare() failed");
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return;
        }

        // A failed start is only logged; recorder stays set, so stopRec will still try to stop it,
        // catching the error, and upload whatever file exists.
        try {
            recorder.start();
        }catch (Exception e) {
            e.printStackTrace();
            VarApplication.log(":startRecording() start() failed");
        }

        // The counter restarts at 0, but a new timer is made only when none exists, because the
        // static rec_timer may still be running.
        rec_sec = 0;
        if(rec_timer == null){
            rec_timer = new Timer();
            rec_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    rec_sec++;
                    ActivityMain.getInstance().runOnUiThread(() -> {
                        // updating UI from this block
                        label_rec.setText(Utils.secondsToString(rec_sec));
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Shows the no-permission label in place of the recording indicator and cancels and clears the
     * static timer, so the next startRec creates one again.
     */
    public void notRec() {
        image_rec.setVisibility(View.GONE);
        label_rec.setText("Нет разрешения");
        if(rec_timer != null) {
            try {
                rec_timer.cancel();
                rec_timer = null;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the recorded file, posts it as multipart form data to a signed upload URL and logs the
     * reply, then sends an audio chat message pointing at the uploaded file. The recording timer
     * is reset whenever the file opened and a URL was built.
     */
    public void upload_audio(String path, String remotePath, String remoteFileName) {

        // permitAll lifts StrictMode checks on the calling thread, which lets the blocking network
        // calls below run even on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        VarApplication.log("upload_audio...");
        String  pathToOurFile = path;
        String  description   = remotePath;
        String  title = remoteFileName;

        String lineEnd      = "\r\n";
        String twoHyphens   = "--";
        String boundary     =  "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024;

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(pathToOurFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if(fileInputStream != null) {
            String urlString = "https://"   +
                    VarApplication.ds_main_settings.getConf("host", "");

            String rnd        =  "" + (new Random()).nextInt(1000000);
            String client_key = VarApplication.ds_main_settings.getConf("client_key", "");
            String api_method = "upload";

            // The signature is the MD5 of client_key=, method= and random= values run together
            // with the key setting, with no separators. The same client_key, method and rnd then
            // appear in the URL path next to the hash as sig.
            String paramsString =
                "client_key=" + client_key +
                "method=" + api_method +
                "random=" + rnd +
                VarApplication.ds_main_settings.getConf("key", "");

            paramsString = Utils.md5(paramsString);

            URL url;
            try

            {
                System.out.println("POST URL: " + urlString + "/api/client_key/" + client_key + "/method/" + api_method + "/random/" + rnd + "/sig/" + paramsString);
                url = new URL(urlString + "/api/client_key/" + client_key + "/method/" + api_method + "/random/" + rnd + "/sig/" + paramsString);
            } catch (MalformedURLException ex)

            {
                VarApplication.log("upload_photo error fileInputStream");
                ex.printStackTrace();
                return;
            }


            try {

                VarApplication.log("Starting Http File Sending to URL");


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // Each form part is written as --boundary CRLF, a Content-Disposition line, a
                // blank line, the value and CRLF; the final --boundary-- line closes the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                //-------------- type=audio ------

                outputStream.writeBytes("Content-Disposition: form-data; name=\"type\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes("audio");
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                //-------------- title=title ------

                outputStream.writeBytes("Content-Disposition: form-data; name=\"title\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(title);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                //-------------- description=description ------

                outputStream.writeBytes("Content-Disposition: form-data; name=\"description\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(description);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                //-------------- file uploaded_file ------

                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + title + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                VarApplication.log("Headers are written");

                // Copies in chunks of at most 1024 bytes sized from available(), and stops when a
                // read returns 0 or less. A 2500-byte file goes as 1024, 1024 and 452 bytes; an
                // empty file allocates a zero-length buffer and writes no data.
                bytesAvailable = fileInputStream.available();

                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // Ends the file part and closes the multipart body.
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // close streams
                fileInputStream.close();
                outputStream.flush();

                // getResponseCode sends the request and reads the status. For an error status,
                // getInputStream throws an IOException, which skips the chat message and goes to
                // the catch below.
                VarApplication.log("File Sent, Response: " + conn.getResponseCode());

                InputStream is = conn.getInputStream();
                //print result
                int ch;
                StringBuffer sb = new StringBuffer();
                while( ( ch = is.read() ) != -1 ){
                    sb.append( (char)ch );
                }
                VarApplication.log(sb.toString());
                is.close();
                conn.disconnect();
                outputStream.close();

                // Built only after the upload reply was read. The group id comes from settings,
                // and the payload URL joins host, port, /images/ and the remotePath and
                // remoteFileName fields, not the method parameters.
                JSONObject message = new JSONObject();
                String rnd_m = "" + (new Random()).nextInt(1000000);
                try {
                    message.put("datetime", String.valueOf(new Date().getTime()))
                            .put("client_id", VarApplication.ds_main_settings.getConf("client_id", "0") )
                            .put("name",  VarApplication.ds_main_settings.getConf("nickname", "0"))
                            .put("group_id", VarApplication.ds_main_settings.getConf("chat_group_id", 0))
                            .put("message", "Аудио "+ Utils.secondsToString(rec_sec))
                            .put("payload", "https://" +VarApplication.ds_main_settings.getConf("host", "") +":"+ VarApplication.ds_main_settings.getConf("port", "") +"/images/"+this.remotePath+this.remoteFileName)
                            .put("rnd", rnd_m)
                            .put("payload_type", "audio");

                    NotificationService.emit_chat_send(message.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (MalformedURLException ex) {

                VarApplication.log("URL error: " + ex.getMessage());

            } catch (IOException ioe) {

                VarApplication.log("IO error: " + ioe.getMessage());
            } catch (Exception e) {

                e.printStackTrace();

            }
            // Runs after both success and caught failures. It is skipped when the file could not
            // be opened or the URL was malformed, since those paths end earlier.
            try {
                if (rec_timer != null) {
                    rec_timer.cancel();
                }
                rec_timer = null;
                rec_sec = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The recording file could not be opened, so nothing is uploaded and the timer is left
            // running.
            VarApplication.log("upload_photo error fileInputStream");
        }
    }
}
