package elletra.taxidriver.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a dispatcher's chat message (extra "text") while the main screen is hidden. A tap brings
 * the main screen back.
 */
public class ActivityChatDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_dialog);

        ((TextView) findViewById(R.id.chat_dialog_text)).setText(getIntent().getStringExtra("text"));

        findViewById(R.id.view_chat_dialog).setOnClickListener(v -> {
            Intent main = new Intent(this, ActivityMain.class);
            main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(main);
            finish();
        });
    }
}
