/*
 * Key-value model over one JSONObject, with typed getters that return the given default instead of
 * throwing. The double and float getters read the value as a string and turn a comma into a dot,
 * so "12,5" becomes 12.5. get_json re-serializes json_data on every call, so it reflects set_data
 * calls made since loading. toString returns the "adres" value.
 */
package elletra.taxidriver.objects;

import elletra.taxidriver.main.VarApplication;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectModel
{

	private String json_string = null;

	private JSONObject json_data = null;

	/**
	 * Creates the object on first use; returns the stored value as read back, or "" after logging
	 * the key on a JSON error.
	 */
	public String set_data( String key_name, String value )
	{

		if ( json_data == null )
			json_data = new JSONObject();

		try {
			json_data.put( key_name, value );
			return json_data.getString( key_name );
		} catch ( JSONException e ) {
			VarApplication.log( "ObjectModel :: set_data ERROR! key = " + key_name );
			return "";
		}
	}

	/**
	 * Like the String version, but returns 0 on a JSON error.
	 */
	public int set_data( String key_name, int value )
	{

		if ( json_data == null )
			json_data = new JSONObject();

		try {
			json_data.put( key_name, value );
			return json_data.getInt( key_name );
		} catch ( JSONException e ) {
			VarApplication.log( "ObjectModel :: set_data ERROR! key = " + key_name );
			return 0;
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

	public int get_data( String key_name, int default_int )
	{

		if ( this.json_data == null ) {
			return default_int;
		}

		int value = default_int;

		try {
			if ( this.json_data.has( key_name ) )
				value = this.json_data.getInt( key_name );
		} catch ( JSONException e1 ) {
			e1.printStackTrace();
			value = default_int;
		}
		return value;
	}

	/**
	 * A read or parse failure yields default_double; for example "3,75" parses as 3.75.
	 */
	public double get_data( String key_name, double default_double )
	{

		if ( this.json_data == null ) {
			return default_double;
		}

		double value = default_double;

		try {
			if ( this.json_data.has( key_name ) )
				value = Double.parseDouble( json_data.getString( key_name ).replace( ",", "." ) );
		} catch ( JSONException | NumberFormatException e1 ) {
			e1.printStackTrace();
			value = default_double;
		}
		return value;
	}

	/**
	 * Same comma-to-dot handling as the double getter; a failure yields default_float.
	 */
	public float get_data( String key_name, float default_float )
	{
		if ( this.json_data == null ) {
			return default_float;
		}
		float value = default_float;
		try {
			if ( this.json_data.has( key_name ) )
				value = Float.parseFloat( this.json_data.getString( key_name ).replace( ",", "." ) );
		} catch ( JSONException | NumberFormatException e1 ) {
			e1.printStackTrace();
			value = default_float;
		}
		return value;
	}

	public boolean get_data( String key_name, boolean default_boolean )
	{
		if ( this.json_data == null ) {
			return default_boolean;
		}
		boolean value = default_boolean;
		try {
			if ( this.json_data.has( key_name ) )
				value = this.json_data.getBoolean( key_name );
		} catch ( JSONException e1 ) {
			e1.printStackTrace();
			value = default_boolean;
		}
		return value;
	}

	/**
	 * Returns null while nothing has been loaded or set.
	 */
	public String get_json()
	{

		if ( json_data != null )
			json_string = json_data.toString();

		return json_string;
	}

	/**
	 * Keeps the given object itself as the live data, so later set_data calls edit that same
	 * object.
	 */
	public void add_json( JSONObject json )
	{
		json_string = json.toString();
		json_data = json;

	}

	/**
	 * json_string takes the input before parsing. On null or invalid JSON it returns false and
	 * json_data keeps its previous object, and the next get_json overwrites json_string from that
	 * object if there is one.
	 */
	public boolean add_json_str( String json_str )
	{
		json_string = json_str;
		try {
			VarApplication.log( "ObjectModel :: add_json: " + json_str );
			if ( json_str == null )
				return false;

			json_string = json_str;
			json_data = new JSONObject( json_str );
		} catch ( JSONException e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return get_data( "adres" );
	}

	/**
	 * Builds one "key = value" line per key, in keys() order. Any exception ends the loop and
	 * returns the lines gathered so far; with no data loaded it returns "".
	 */
	public String get_list()
	{
		VarApplication.log( "DataSourceMainSettings: get_list()" );
		String list = "";
		try {

			Iterator<String> temp = json_data.keys();
			while ( temp.hasNext() ) {
				String key = temp.next();
				list += key + " = " + json_data.getString( key ) + "\n";
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return list;
	}

}
