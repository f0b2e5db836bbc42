package elletra.taxidriver.main;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import elletra.economk.viewer.R;

/**
 * Formatters and small helpers shared by the screens. The number formats are built from a
 * pattern only, so the default locale's separator applies (callers that send numbers replace
 * commas themselves); formatgpssend always uses a dot.
 */
public class Utils {

	public static DecimalFormat formatmoney = new DecimalFormat("######0.00");
	public static DecimalFormat formatshortmoney = new DecimalFormat("######0");
	public static DecimalFormat formatdist = new DecimalFormat("#####0.0");
	public static DecimalFormat formatdist_short = new DecimalFormat("#0.#");
	public static DecimalFormat formatgpssend = new DecimalFormat("#0.000000", new DecimalFormatSymbols(Locale.US));

	private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
			"Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

	/**
	 * Linear map of x from inMin..inMax onto outMin..outMax, e.g. 30 of 0..100 onto 10..30 gives 16.
	 */
	public static float map(float x, float inMin, float inMax, float outMin, float outMax) {
		return (x - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
	}

	/**
	 * MD5 of the UTF-8 text as 32 lowercase hex digits, the form the request signatures use.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Seconds as "MM:SS", or "H:MM:SS" from one hour on.
	 */
	public static String formatSeconds(long seconds) {
		if (seconds < 0) seconds = 0;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0)
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/**
	 * Seconds in words: "45 сек", "2 мин 5 сек", "1 ч 3 мин".
	 */
	public static String secondsToString(long seconds) {
		if (seconds < 0) seconds = 0;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0)
			return h + " ч " + m + " мин";
		if (m > 0)
			return m + " мин " + s + " сек";
		return s + " сек";
	}

	/**
	 * Minutes in words: "7 мин", "1 ч 5 мин".
	 */
	public static String minToStr(int minutes) {
		if (minutes < 0) minutes = 0;
		if (minutes >= 60)
			return (minutes / 60) + " ч " + (minutes % 60) + " мин";
		return minutes + " мин";
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" (or without seconds or time) and plain epoch numbers (seconds up
	 * to ten digits, milliseconds above). Null when the text is neither.
	 */
	private static Date parse(String datetime) {
		if (datetime == null) return null;
		String t = datetime.trim();
		if (t.length() == 0) return null;
		if (t.matches("\\d+")) {
			long v = Long.parseLong(t);
			return new Date(t.length() <= 10 ? v * 1000L : v);
		}
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
				f.setLenient(false);
				return f.parse(t);
			} catch (Exception e) {
				// next pattern
			}
		}
		return null;
	}

	private static String format(String datetime, String pattern) {
		Date d = parse(datetime);
		if (d == null) return datetime == null ? "" : datetime;
		return new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	/**
	 * Epoch milliseconds of a date-time text; 0 when it cannot be read.
	 */
	public static long getMillisecond(String datetime) {
		Date d = parse(datetime);
		return d == null ? 0 : d.getTime();
	}

	public static String getShortDate(String datetime) {
		return format(datetime, "dd.MM.yyyy");
	}

	public static String getShortTime(String datetime) {
		return format(datetime, "HH:mm");
	}

	public static String getShortDateTime(String datetime) {
		return format(datetime, "dd.MM HH:mm");
	}

	/**
	 * Name of the month of a date, e.g. "2026-12-01" gives "Декабрь".
	 */
	public static String getMonth(String date) {
		Date d = parse(date);
		if (d == null) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return MONTHS[c.get(Calendar.MONTH)];
	}

	/**
	 * Epoch milliseconds as "dd.MM.yyyy HH:mm".
	 */
	public static String formatDateTime(long epochMs) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(epochMs));
	}

	/**
	 * Current date and time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Byte count in readable units: "512 B", "1.5 KB", "2.3 MB".
	 */
	public static String getFileSize(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double v = bytes;
		int i = -1;
		while (v >= 1024 && i < units.length - 1) {
			v = v / 1024;
			i++;
		}
		return new DecimalFormat("#0.0").format(v) + " " + units[i];
	}

	/**
	 * Picks the night theme while the stored night_mode is "1", the day theme otherwise. It runs
	 * after the content view is set, so it reaches what is inflated later (dialogs, lists).
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		if (VarApplication.ds_main_settings.getConf("night_mode", "0").equals("1"))
			activity.setTheme(R.style.Theme_Night);
		else
			activity.setTheme(R.style.Theme_Day);
	}

	/**
	 * True when the system setting that allows mock locations is on.
	 */
	public static boolean isMockSettingsON(Context context) {
		String allow = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		return allow != null && !allow.equals("0");
	}

	/**
	 * Whether location updates were requested, kept in the default preferences under the key
	 * ActivityMain listens to.
	 */
	public static boolean requestingLocationUpdates(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("requesting_locaction_updates", false);
	}
}
