/*
 * Binds chat messages to reused rows of row_chat_group. For each message, getView fills in the
 * name, the ch-poz pair, the text and the short time, then sets extra row behaviour from
 * payload_type. A geoposition row broadcasts its payload through BaseActivity.sendGeoPosition when
 * tapped. An image row starts a DownloadImageTask on the thread pool, and an audio row plays its
 * payload with a fresh MediaPlayer when tapped. The list passed in is read by index, so the
 * adapter shows whatever that list holds at draw time.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadImageTask;
import elletra.taxidriver.objects.ObjectModel;

import java.util.List;

/**
 * Messages of the open chat group on R.layout.row_chat_group, as HolderChat shows its pinned
 * message: sender name and ch-poz, time, text. By payload_type a tap shows the location on the
 * map (geoposition) or plays the recording (audio); an image is loaded into the row. The adapter
 * keeps the list it was given (VarApplication.chat_messages), which is refilled in place.
 */
public class ArrayAdapterListChat extends ArrayAdapter<ObjectModel> {
	private final Context context;
	private final List<ObjectModel> entries;

	public ArrayAdapterListChat(Context context, int textViewResourceId, List<ObjectModel> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row still carries the widgets of the message it showed last, so every part
		// used below is reset on each bind.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_chat_group, parent, false);
		}
		final ObjectModel msg = entries.get(position);
		((TextView) v.findViewById(R.id.chat_name)).setText(msg.get_data("name", "") + " " + msg.get_data("ch", "") + "-" + msg.get_data("poz", ""));
		((TextView) v.findViewById(R.id.chat_text)).setText(msg.get_data("message", ""));
		((TextView) v.findViewById(R.id.chat_datetime)).setText(Utils.getShortDateTime(msg.get_data("datetime", "")));
		// The unread badge belongs to the group list that shares this layout; a message row always
		// hides it.
		v.findViewById(R.id.chat_unread).setVisibility(View.GONE);
		ImageView image = (ImageView) v.findViewById(R.id.chat_image);
		// The image is hidden and the listener cleared before the switch, so a reused row keeps no
		// picture or tap action from its previous message. Only the matching case below turns one
		// of them back on.
		image.setVisibility(View.GONE);
		v.setOnClickListener(null);
		// Any other payload_type, including a missing one, leaves a plain text row with no tap
		// action.
		switch (msg.get_data("payload_type", "")) {
			case "geoposition":
				v.setOnClickListener(row -> BaseActivity.sendGeoPosition(VarApplication.context, msg.get_data("payload", "")));
				break;
			case "image":
				image.setVisibility(View.VISIBLE);
				// executeOnExecutor with THREAD_POOL_EXECUTOR lets several image rows load at once
				// instead of waiting in the serial default queue.
				new DownloadImageTask(image, false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.get_data("payload", ""));
				break;
			case "audio":
				v.setOnClickListener(row -> {
					try {
						// Each tap builds its own player; a player started by an earlier tap is
						// left running.
						MediaPlayer mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setDataSource(msg.get_data("payload", ""));
						VarApplication.log("Play " + msg.get_data("payload", ""));
						// prepare is the synchronous form, so start is reached only after the data
						// source is ready. If setDataSource, prepare or start throws, the catch
						// only prints the trace.
						mediaPlayer.prepare();
						mediaPlayer.start();
						// The player releases itself when playback ends.
						mediaPlayer.setOnCompletionListener(MediaPlayer::release);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				break;
		}
		return v;
	}
}
