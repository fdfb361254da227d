package com.solsarex.base;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkConnection {

	// We do that for all GET and POST requests
	static JSONObject performConnection(String query) throws NetworkManager.NetworkManagerException {
		
		JSONObject returnValue = null;
	
		// Check if we have a valid and correct JSON string in response
		try
		{	
			// A response only counts as success if it parses as JSON and holds an ERR object whose
			// Number is 0.
			returnValue = new JSONObject(getContentForURL(query));
			
			// Check for error code in result
			JSONObject error          = returnValue.getJSONObject("ERR");
			// A missing ERR object or Number throws JSONException and is reported as a connection
			// failure below.
			int errorCode             = error.getInt("Number");
			
			if (errorCode != 0) throw new NetworkManager.NetworkManagerException(error);
		}
		catch(IOException | JSONException ex)
		{
			// IO and parse failures drop their cause and become APP_NO_INTERNET_CONNECTION.
			throw new NetworkManager.NetworkManagerException();
		}
		
		return returnValue;
	}
	
	// Make a string from InputStream
	@SuppressWarnings("resource")
	private static String convertStreamToString(InputStream is) 
    {
		// \A matches only at input start, so the single token is the whole stream.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		
	    return s.hasNext() ? s.next() : "";
    }
	
	// Receive response from webpage
	private static String getContentForURL(String query) throws IOException
    {
		// Only the address is logged, the query parameters carry credentials
		Log.i("BonusScan-KundenApp", "query-input: " + query.split("\\?")[0]);
		
	    URL url = new URL(query);
	    URLConnection urlConnection = url.openConnection();
	    String returnValue = convertStreamToString(urlConnection.getInputStream());
	    
	    Log.i("BonusScan-KundenApp", "query-return: " + returnValue);

	    return returnValue;
    }
}
