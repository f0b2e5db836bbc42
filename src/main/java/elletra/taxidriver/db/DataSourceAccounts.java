/*
 * Wraps the "accounts" SQLite table opened through DBHelperAccounts and maps its rows to
 * ObjectAccount objects. open() has to run before any other call, because the database field is
 * only set there. Rows are created with just an id and title, then filled in with updateAccount,
 * which rewrites every other column. setDefault and getDefAccounts share the "def" column to mark
 * one account as the default. cursorToAccount turns each row into an object by column position, so
 * it depends on the order of allColumns.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elletra.taxidriver.objects.ObjectAccount;

import java.util.ArrayList;
import java.util.List;

public class DataSourceAccounts {

	// Database fields
	private SQLiteDatabase database;
	private DBHelperAccounts dbHelper;
	/**
	 * The order here is part of the contract: cursorToAccount reads values by index 0 to 19, so
	 * adding, removing or reordering a column means changing those indices too.
	 */
	private String[] allColumns = { "_id", "title", "name", "phone", "email", "valuta", "login", "password", "city", "def", "tarifgroup", "tarif", "balance",
			"rating", "ip", "port", "lastlogin", "driver", "carid", "country" };

	public DataSourceAccounts(Context context) {
		dbHelper = new DBHelperAccounts(context);
	}

	public void open() throws SQLException {
		// Until this runs, database is null and every query or update method fails, so open() must
		// come before any other call.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Only _id and title are written. The row is then read back by the given id, so every other
	 * field comes back with the table's default, or an existing row with that id comes back as is.
	 */
	public ObjectAccount createAccount(String id, String title) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("title", title);
		database.insert("accounts", null, values);
		// The id string is bound as a selection argument and the first matching row is mapped.
		Cursor cursor = database.query("accounts", allColumns, "_id = ?", new String[]{id}, null, null, null);
		cursor.moveToFirst();
		ObjectAccount newAccounts = cursorToAccount(cursor);
		cursor.close();
		return newAccounts;
	}

	public void deleteAccount(ObjectAccount account) {
		long id = account.getId();
		Log.i("DB_ACCOUNT", "Account deleted with id: " + id);
		// The numeric id goes straight into the where clause. The number of deleted rows is
		// neither checked nor logged.
		database.delete("accounts", "_id = " + id, null);
	}

	public void deleteAllAccounts() {
		Log.i("DB_ACCOUNT", "All Account deleted");
		// A null where clause removes every row in the table.
		database.delete("accounts", null, null);
	}

	/**
	 * Every column except _id is written from the object's getters, so the stored row is replaced
	 * as a whole rather than merged; a field left unset on the object overwrites what was stored.
	 */
	public void updateAccount(ObjectAccount table) {
		ContentValues values = new ContentValues();
		String rowIDS = String.valueOf(table.getId());
		values.put("title", table.getTitle());
		values.put("name", table.getName());
		values.put("phone", table.getPhone());
		values.put("email", table.getEmail());
		values.put("valuta", table.getValuta());
		values.put("login", table.getLogin());
		values.put("password", table.getPassword());
		values.put("city", table.getCity());
		values.put("def", table.getDef());
		values.put("tarifgroup", table.getTarifgroup());
		values.put("tarif", table.getTarif());
		values.put("balance", table.getBalance());
		values.put("rating", table.getRating());
		values.put("ip", table.getIp());
		values.put("port", table.getPort());
		values.put("lastlogin", table.getLastlogin());
		values.put("driver", table.getDriver());
		values.put("carid", table.getCarId());
		values.put("country", table.getCountry());
		// update returns how many rows changed. A result of 0 means no row had that _id, and this
		// is only logged; nothing is thrown.
		int i = database.update("accounts", values, "_id=?", new String[] { rowIDS });
		if (i == 0) {
			Log.i("DB_ACCOUNT", "AC_ID = " + rowIDS + " Update ERROR");

		} else {
			Log.i("DB_ACCOUNT", "AC_ID = " + rowIDS + " Update OK");
		}
	}

	public void setDefault(ObjectAccount def) { // устанавливаем - аккаунт по умолчанию
		ContentValues values = new ContentValues();
		String rowIDS = String.valueOf(def.getId());

		// Two separate updates run one after the other: first def is set to "0" on every row, then
		// to "1" on the matching row. If the id matches no row, every row ends up with def 0 and
		// getDefAccounts returns null.
		values.put("def", "0"); // убеждаемся, что нулевое поле "по умолчанию" у всех
		database.update("accounts", values, null, null);

		values.clear();
		values.put("def", "1");
		int i = database.update("accounts", values, "_id=?", new String[] { rowIDS });
		if (i == 0) {
			Log.i("DB_ACCOUNT", "AC_ID = " + rowIDS + " setDefault ERROR");

		} else {
			Log.i("DB_ACCOUNT", "AC_ID = " + rowIDS + " setDefault OK");
		}
	}

	public List<ObjectAccount> getAllAccounts() {
		List<ObjectAccount> tables = new ArrayList<ObjectAccount>();

		// With no ORDER BY, the list follows whatever order SQLite returns, and an empty table
		// gives an empty list.
		Cursor cursor = database.query("accounts", allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ObjectAccount account = cursorToAccount(cursor);
			tables.add(account);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return tables;
	}

	public ObjectAccount getDefAccounts() {
		ObjectAccount account = null;
		// The loop returns on its first pass, so if several rows carry def '1' only the first one
		// returned is used. If none does, the result is null.
		Cursor cursor = database.query("accounts", allColumns, "def='1'", null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			account = cursorToAccount(cursor);
			cursor.close();
			return account;
		}
		// Make sure to close the cursor
		cursor.close();
		return account;
	}

	/**
	 * The indices follow allColumns: _id is read as long, def and port as int, and everything else
	 * as strings.
	 */
	private ObjectAccount cursorToAccount(Cursor cursor) {
		ObjectAccount account = new ObjectAccount();
		account.setId(cursor.getLong(0));
		account.setTitle(cursor.getString(1));
		account.setName(cursor.getString(2));
		account.setPhone(cursor.getString(3));
		account.setEmail(cursor.getString(4));
		account.setValuta(cursor.getString(5));
		account.setLogin(cursor.getString(6));
		account.setPassword(cursor.getString(7));
		account.setCity(cursor.getString(8));
		account.setDef(cursor.getInt(9));
		account.setTarifgroup(cursor.getString(10));
		account.setTarif(cursor.getString(11));
		account.setBalance(cursor.getString(12));
		account.setRating(cursor.getString(13));
		account.setIp(cursor.getString(14));
		account.setPort(cursor.getInt(15));
		account.setLastlogin(cursor.getString(16));
		account.setDriver(cursor.getString(17));
		account.setCarId(cursor.getString(18));
		account.setCountry(cursor.getString(19));
		return account;
	}
}
