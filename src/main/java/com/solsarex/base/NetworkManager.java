/*
 * Builds the customer login request for one of several card apps, sends it through
 * NetworkConnection and logs each top-level field of the JSON reply. connect dispatches to login,
 * which assembles the query URL; performConnection then sends it and calls printLogs.
 * NetworkConnection throws NetworkManagerException without arguments on I/O or JSON failures, and
 * with the ERR object when its Number is not 0. getMessage turns the resulting ErrorCode into a
 * user-facing message.
 */
package com.solsarex.base;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager
{ 
	/**
	 * The value strings are the query parameter names; Birthday is sent under PIN.
	 */
	public enum ParameterInput {
		PAN("PAN"),
		Birthday("PIN"),
		PLZ("PLZ"),
		APP("APP");
		
		private final String value;
		ParameterInput(String s)
		{
			value = s;
		}
	}
	public enum ConnectionType {
		Login
	}
	/**
	 * value is the app code sent as the APP parameter; for example, HeinsbergCard adds APP=HSC.
	 */
	public enum App {
		HeinsbergCard("HSC"),
		BadHarzburgCard("BHG"),
		GuestrowCard("GUS"),
        SchatzkarteLennestadt("LEN");
		private final String value;
		App(String s)
		{
			value = s;
		}
	};
	
	// interface method
	public static JSONObject connect(App app, ConnectionType type, Map<ParameterInput, String> parameter) throws NetworkManagerException {
		
		JSONObject result = null;
		
		// Only Login is handled, so any other type leaves result null and callers get null without
		// an exception.
		switch (type)
		{
			case Login:			
				result = login(
						app, 
						parameter.get(ParameterInput.PAN), 
						parameter.get(ParameterInput.Birthday), 
						parameter.get(ParameterInput.PLZ));
				
				break;
			default:
				break;
		}
		
	    return result;
	}
	
	
	private static JSONObject login(App app, String PAN, String Birthday, String PLZ) throws NetworkManagerException {
		
		String query = "https://www.loyalty-service.example/app/kunde?"; 
		query += ParameterInput.APP.value + "=" + app.value + "&";
		query += ParameterInput.PAN.value + "=" + encode(PAN) + "&";
		query += ParameterInput.Birthday.value + "=" + encode(Birthday) + "&";
		query += ParameterInput.PLZ.value + "=" + encode(PLZ);

		return performConnection(query, ConnectionType.Login);
	}
	
	// URL-encode a user supplied query value
	private static String encode(String value)
	{
		try
		{
			// String.valueOf turns a null argument into the text "null", so a missing map entry is
			// sent as that word. For example, "a b" encodes to "a+b".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return String.valueOf(value);
		}
	}
	
	private static JSONObject performConnection(String query, ConnectionType type) throws NetworkManagerException
	{
		JSONObject result = NetworkConnection.performConnection(query);
		printLogs(result, type);
		
		return result;
	}
	
	private static void printLogs(JSONObject result, ConnectionType type)
	{
		// The type name is padded to 8 characters so the log columns line up; for example, Login
		// gets three trailing spaces.
		String query = type.toString();
		while (query.length() < 8) query += " ";

		// get max-length for alignment on standard output
		int maxLength = 0;

		// The first pass only finds the longest key, so that the second pass can pad every key to
		// that width.
		Iterator<String> itKeys = result.keys();
		while(itKeys.hasNext())
		{
			String key = itKeys.next();
			if (key.length() > maxLength) maxLength = key.length();
		}

		// print the stuff
		itKeys = result.keys();
		while(itKeys.hasNext())
		{
			String key = itKeys.next();
			String spaceKey = key;
			while (spaceKey.length() < maxLength) spaceKey += " ";

			try
			{	
				Log.i("BonusScan-Kundenapp", "# " + query + " > " + spaceKey + " - [" + classToShortString(result.get(key).getClass()) + "] " + result.getString(key));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private static String classToShortString(Class<?> classType)
	{
		// Compares exact classes, so any class not listed here prints as ?.
		if (classType == JSONObject.class)
			return "O";
		else if (classType == JSONArray.class)
			return "A";
		else if (classType == String.class)
			return "S";
		else if (classType == Double.class)
			return "D";
		else if (classType == Integer.class)
			return "I";
		else if (classType == Long.class)
			return "L";
		else if (classType == Boolean.class)
			return "B";
		else
			return "?";
	}
	
	private enum ErrorCode{
		ERR_NONE(0),
		ERR_INVPARA(1),
		ERR_CARD_NOTFOUND(2),
		ERR_INVPASS(3),
		APP_NO_INTERNET_CONNECTION(100);
		 
	    public final int value;
	    ErrorCode(int value){
	        this.value = value;
	    }
	    
	    @SuppressLint("UseSparseArrays")
	    private final static Map<Integer, ErrorCode> intToTypeMap = new HashMap<>();
	    static {
	        for (ErrorCode type : ErrorCode.values()) {
	            intToTypeMap.put(type.value, type);
	        }
	    }
	    /**
	     * Unknown numbers map to ERR_NONE, which shares the retry message with codes 1 and 100.
	     */
	    public static ErrorCode fromInt(int i) {
	    	ErrorCode type = intToTypeMap.get(Integer.valueOf(i));
	        if (type == null) 
	            return ErrorCode.ERR_NONE;
	        return type;
	    }
	    
	    public String toString() {
	    	// Codes 0, 1 and 100 ask the user to try again; codes 2 and 3 say the entered data
	    	// does not match.
	    	switch (this)
	    	{
				case APP_NO_INTERNET_CONNECTION:
				case ERR_INVPARA:
				case ERR_NONE:
					return "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut";
				default:
					return "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten überein";	    	
	    	}	    	
	    }
	}
	
	public static class NetworkManagerException extends Exception
	{
		final ErrorCode errorCode;
		JSONObject json = null;
		
		public NetworkManagerException()
		{
			this.errorCode = ErrorCode.APP_NO_INTERNET_CONNECTION;
		}
		
		public NetworkManagerException(JSONObject errorJSON)
		{
			ErrorCode e = ErrorCode.ERR_NONE;
			
			try
			{
				// If Number is missing or not an int, errorCode stays ERR_NONE and the generic
				// retry message is shown.
				e = ErrorCode.fromInt(errorJSON.getInt("Number"));
			}
			catch (JSONException ex)
			{	
				// no readable number, keep ERR_NONE
			}

			this.errorCode = e;
			this.json = errorJSON;
		}
		
		public String getMessage()
		{
			return errorCode.toString();
		}	
	}
}
