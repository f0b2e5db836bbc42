/*
 * Base list screen that refreshes a custom title bar from shared static state on each resume: the
 * account title, server status icon, GPS status and an unread-mail icon. onCreate registers a
 * receiver for BaseActivity.FINISH_ACTION, so that broadcast closes every open instance, and
 * onDestroy unregisters it. Every finish() call is routed through onBackPressed, which sets
 * inBackPress before the close reaches the framework.
 */
package elletra.taxidriver.main;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.network.NotificationService;

public class BaseListActivity extends ListActivity {
	protected Context context;
	protected BaseListActivity activity;
	/**
	 * Set by onBackPressed; while it is false, finish() redirects to onBackPressed instead of
	 * closing.
	 */
	boolean inBackPress = false;	
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		// The custom title feature has to be requested before the superclass sets up the window
		// and before any content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();		
		activity = this;		
		startReciver();
	}
	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	@Override
	protected void onStop() {		
		super.onStop();	
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The title is only updated once settings exist; the second argument is the fallback shown
		// when no account title is stored.
		if(VarApplication.ds_main_settings != null){
			setTitle(" "+VarApplication.ds_main_settings.getConf("account_title", "Войдите в систему..."));
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			if (textTitle != null)
				textTitle.setText(getTitle());	
		}

		try{
			TextView textGPS = (TextView)findViewById(R.id.textGPS);
			ImageView imageGPS = (ImageView)findViewById(R.id.imageGPS);
			ImageView imageMail = (ImageView)findViewById(R.id.imageMail);
			ImageView titleServer = (ImageView)findViewById(R.id.imageTitle);
			
			// A subclass layout may lack any of these views, so each lookup is null-checked; a
			// status value outside the listed cases leaves the previous icon in place.
			if(titleServer!=null){
				switch (VarApplication.SERVER){
					case 0:
						titleServer.setImageResource(R.drawable.offline);
						break;
					case 1:
						titleServer.setImageResource(R.drawable.online);
						break;
				}
			} 
			
			if (textGPS != null && imageGPS != null){		
				switch (NotificationService.GPS) {
					case 0:
						textGPS.setText("GPS выкл");
						imageGPS.setImageResource(R.drawable.gps_off);
						break;
					case 1:
						textGPS.setText("GPS вкл");
						imageGPS.setImageResource(R.drawable.gps_on);
						break;
					case 2:
						// State 2 shows the accuracy with a metres suffix, so 12 is displayed as
						// "12м".
						textGPS.setText(NotificationService.gpsAccuracy+"м");
						imageGPS.setImageResource(R.drawable.gps_fix);
						break;
				}
			}		
			if (imageMail != null){				
				if (VarApplication.new_message_count > 0)
					imageMail.setVisibility(View.VISIBLE);
				else 
					imageMail.setVisibility(View.GONE);
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void runActivity(Class<?> c){
		Intent intent = new Intent(this, c);
		// Starts the target without a transition animation; the current screen is not finished and
		// stays on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	/************************** BroadcastReceiver ****************************/
	private void startReciver(){
		IntentFilter intFilt = new IntentFilter();
		intFilt.addAction(BaseActivity.FINISH_ACTION);
		
		receiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				if ( intent.getAction().equals(BaseActivity.FINISH_ACTION)){
					// Subclasses can override FinishActionBroadcastReceiver to change what this
					// broadcast does; by default it calls finish().
					FinishActionBroadcastReceiver(context, intent);
				}
			}
		};
		registerReceiver(receiver, intFilt);	
	}
	private void stopReciver(){
		unregisterReceiver(receiver);
	}

	public void FinishActionBroadcastReceiver(final Context _context, final Intent intent) {
		finish();
	}
	
	/********************* Изменение конфигурации экрана ************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		Log.d("TAG", "onConfigurationChanged");
	}
	
	@Override
	public void finish(){
		// finish() and onBackPressed call each other. The first pass sets inBackPress, and the
		// second reaches super.finish, so onBackPressed runs on every close.
		if(inBackPress)
			super.finish();
		else
			onBackPressed();
	}	
	
	@Override	
	public void onBackPressed(){
		inBackPress = true;
		finish();
	}
	
	public void btBack(View view){
		onBackPressed();
	}
	
	/************************ Удаление активити ********************************/	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so each instance unregisters the receiver it
		// registered.
		stopReciver();
	}

}
