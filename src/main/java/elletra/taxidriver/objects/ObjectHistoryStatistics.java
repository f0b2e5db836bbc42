/*
 * Wraps a JSONObject of history statistics with getters that return a default or fallback instead
 * of throwing. add_data replaces the object and keeps its text in json_string, which get_json
 * returns. set_data changes only json_data, so get_json does not show later set_data calls.
 */
package elletra.taxidriver.objects;

import elletra.taxidriver.main.VarApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectHistoryStatistics
{

	public String content = "";

	String json_string = null;

	JSONObject json_data = null;

	/**
	 * Creates the object on first use and returns the value read back after the put; on a JSON
	 * error it returns "".
	 */
	public String set_data( String key_name, String value )
	{
		if ( json_data == null )
			json_data = new JSONObject();

		try {
			this.json_data.put( key_name, value );
			VarApplication.log( "set_data " + key_name + "=" + this.json_data.getString( key_name ) );
			return this.json_data.getString( key_name );
		} catch ( JSONException e ) {
			e.printStackTrace();
			return "";
		}
	}

	public String get_data( String key_name )
	{
		if ( this.json_data == null ) {
			return "";
		}
		String value = "";
		try {
			if ( this.json_data.has( key_name ) )
				value = this.json_data.getString( key_name );
		} catch ( JSONException e1 ) {
			e1.printStackTrace();
			value = "";
		}
		return value;
	}

	/**
	 * A missing key yields default_str, but a read error yields "" rather than the default.
	 */
	public String get_data( String key_name, String default_str )
	{
		if ( this.json_data == null ) {
			return default_str;
		}
		String value = default_str;
		try {
			if ( this.json_data.has( key_name ) )
				value = this.json_data.getString( key_name );
		} catch ( JSONException e1 ) {
			e1.printStackTrace();
			value = "";
		}
		return value;
	}

	/**
	 * A missing key yields default_float, but a read error yields 0 rather than the default.
	 */
	public float get_data( String key_name, float default_float )
	{
		if ( this.json_data == null ) {
			return default_float;
		}
		float value = default_float;
		try {
			if ( this.json_data.has( key_name ) )
				value = ( float ) this.json_data.getDouble( key_name );
		} catch ( JSONException e1 ) {
			e1.printStackTrace();
			value = 0.00f;
		}
		return value;
	}

	public String get_json()
	{

		return json_string;
	}

	/**
	 * A null argument is ignored, so the previous data and json_string remain.
	 */
	public void add_data( JSONObject jobj )
	{
		VarApplication.log( "add_data " + jobj );
		if ( jobj == null )
			return;
		this.json_string = jobj.toString();
		this.json_data = jobj;
	}
}
