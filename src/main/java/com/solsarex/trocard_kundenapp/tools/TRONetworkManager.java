/*
 * Builds form-encoded POST requests to one HTTPS endpoint and turns the replies into JSON objects
 * or plain strings. Each public call method fills a fresh parameter list with its own fields and
 * hands it to sendRequest. sendRequest appends the shared fields, sends the body, and maps HTTP
 * and I/O failures to ErrorException. The reply is then parsed by jsonTokenerToJsonObject for data
 * queries, or by jsonTokenerToString for actions that answer with a single JSON string. Calls
 * block on network I/O and keep no state between requests.
 */
package com.solsarex.trocard_kundenapp.tools;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TRONetworkManager {

    /**
     * Each constant's number is sent as the "act" field. TROStorageManager also uses it in cache
     * file names and timestamp keys, so changing a number changes both the request and where its
     * cache is kept.
     */
    public enum Action {
        CardAndAccount(1),
        Partner(2),
        Angebote(3),
        News(4),
        Veranstaltungen(5),
        NachrichtSenden(6),
        Newsletter(7),
        Pushnachrichten(8);

        public final int value;

        Action(int v) {
            value = v;
        }
    }

    /**
     * Holds either a server-supplied message (ErrorType.Message) or one of the fixed DefaultError
     * texts (ErrorType.Default), so callers can show errorMessage as it is.
     */
    public static class ErrorException extends Exception {
        public final ErrorType errorType;
        public final String errorMessage;

        public ErrorException(ErrorType errorType, String errorMessage) {
            this.errorType = errorType;
            this.errorMessage = errorMessage;
        }
    }

    public enum ErrorType {
        Default,
        Message
    }

    /**
     * User-facing texts for failures without a server message: an unparseable reply, an HTTP
     * status outside 2xx and 4xx, and an I/O failure.
     */
    public enum DefaultError {
        InvalidJSON("Ungültige Antwort vom Server"),
        NoServerResponse("Der Server konnte nicht erreicht werden."),
        NoInternet("Es besteht keine Verbindung zum Internet");

        public final String value;

        DefaultError(String string) {
            value = string;
        }
    }

    /**
     * Adds four common fields to the caller's list, so the list must be mutable and is changed by
     * the call; they follow the caller's own fields in the body. On success it returns an unparsed
     * tokenizer, which leaves the choice of object or string to the caller. ErrorException does
     * not extend IOException, so those thrown inside the try pass the outer catch unchanged.
     */
    private JSONTokener sendRequest(Context context, Action action, List<NameValuePair> parameters) throws ErrorException {
        //Add key, versions and action to post data
        parameters.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
        parameters.add(new BasicNameValuePair("ver", "1"));
        parameters.add(new BasicNameValuePair("act", String.valueOf(action.value)));
        parameters.add(new BasicNameValuePair("apv", TROStorageManager.getAppVersion(context)));
        try {
            // The body is encoded before the connection is opened so its byte length can be sent
            // as Content-Length.
            byte[] postData = parametersToByteArray(parameters);
            URL url = new URL("https://api.example/app");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            connection.setRequestProperty("User-Agent", "TRO-Android-v" + TROStorageManager.getAppVersion(context));
            // Must be set before getOutputStream is called, or writing the body fails.
            connection.setDoOutput(true);
            connection.getOutputStream().write(postData);
            connection.connect();

            int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode <= 299) { //Success
                // Only the first line of the body is read and passed on.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String responseString = bufferedReader.readLine();
                return new JSONTokener(responseString);
            } else if (statusCode >= 400 && statusCode <= 499) { //Error
                // A 4xx body is read as an object with ERROR.MESSAGE; for example
                // {"ERROR":{"MESSAGE":"x"}} becomes a Message error with text x. Any other shape
                // becomes InvalidJSON.
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                    JSONObject jsonObject = new JSONObject(new JSONTokener(bufferedReader.readLine()));
                    throw new ErrorException(ErrorType.Message, jsonObject.getJSONObject("ERROR").getString("MESSAGE"));
                } catch (JSONException e) {
                    throw new ErrorException(ErrorType.Default, DefaultError.InvalidJSON.value);
                }
            } else { //No valid response
                // Any other status, such as 3xx or 5xx, is reported as the server being
                // unreachable.
                throw new ErrorException(ErrorType.Default, DefaultError.NoServerResponse.value);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, whether from opening the connection, writing the body or reading
            // either stream, is reported as no internet connection.
            throw new ErrorException(ErrorType.Default, DefaultError.NoInternet.value);
        }
    }

    /**
     * Sends the three login values plus "dtp". "dtk" is added only for a non-null token, so
     * without a token the field is absent from the body.
     */
    public JSONObject cardAndAccount(Context context, String kartennummer, String postleitzahl, String geburtsdatum, @Nullable String pushToken) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("pan", kartennummer));
        parameters.add(new BasicNameValuePair("plz", postleitzahl));
        parameters.add(new BasicNameValuePair("dat", geburtsdatum));
        parameters.add(new BasicNameValuePair("dtp", "1"));
        if (pushToken != null) {
            parameters.add(new BasicNameValuePair("dtk", pushToken));
        }
        return jsonTokenerToJsonObject(sendRequest(context, Action.CardAndAccount, parameters));
    }

    /**
     * Partner, campaigns, news and events send no fields of their own, only the common ones
     * sendRequest adds.
     */
    public JSONObject partner(Context context) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        return jsonTokenerToJsonObject(sendRequest(context, Action.Partner, parameters));
    }

    public JSONObject campaigns(Context context) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        return jsonTokenerToJsonObject(sendRequest(context, Action.Angebote, parameters));
    }

    public JSONObject news(Context context) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        return jsonTokenerToJsonObject(sendRequest(context, Action.News, parameters));
    }

    public JSONObject events(Context context) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        return jsonTokenerToJsonObject(sendRequest(context, Action.Veranstaltungen, parameters));
    }

    /**
     * The reply must be a single JSON string, which is returned. The type is sent as its decimal
     * text.
     */
    public String message(Context context, String kartennummer, String message, int type) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("pan", kartennummer));
        parameters.add(new BasicNameValuePair("txt", message));
        parameters.add(new BasicNameValuePair("typ", String.valueOf(type)));
        return jsonTokenerToString(sendRequest(context, Action.NachrichtSenden, parameters));
    }

    public String newsletter(Context context, String kartennummer, String email, int status) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("pan", kartennummer));
        parameters.add(new BasicNameValuePair("ema", email));
        parameters.add(new BasicNameValuePair("nwl", String.valueOf(status)));
        return jsonTokenerToString(sendRequest(context, Action.Newsletter, parameters));
    }

    /**
     * Unlike cardAndAccount, "dtk" is always sent here; a null token becomes an empty value.
     */
    public String pushNachrichten(Context context, @Nullable String token, int status) throws ErrorException {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("dtp", "1"));
        parameters.add(new BasicNameValuePair("pun", String.valueOf(status)));
        if (token != null) {
            parameters.add(new BasicNameValuePair("dtk", token));
        } else {
            parameters.add(new BasicNameValuePair("dtk", ""));
        }
        return jsonTokenerToString(sendRequest(context, Action.Pushnachrichten, parameters));
    }

    /**
     * Any parse failure, including a reply that is a string or an array rather than an object,
     * becomes InvalidJSON.
     */
    private JSONObject jsonTokenerToJsonObject(JSONTokener jsonTokener) throws ErrorException {
        try {
            return new JSONObject(jsonTokener);
        } catch (JSONException e) {
            throw new ErrorException(ErrorType.Default, DefaultError.InvalidJSON.value);
        }
    }

    /**
     * Accepts only a JSON string value. For example a body of "OK" in quotes returns OK, while
     * {"a":1} or 5 give InvalidJSON.
     */
    private String jsonTokenerToString(JSONTokener jsonTokener) throws ErrorException {
        try {
            Object object = jsonTokener.nextValue();
            if (object.getClass() == String.class) {
                return (String) object;
            } else {
                throw new ErrorException(ErrorType.Default, DefaultError.InvalidJSON.value);
            }
        } catch (JSONException e) {
            throw new ErrorException(ErrorType.Default, DefaultError.InvalidJSON.value);
        }
    }

    /**
     * Joins pairs as name=value separated by '&', with both parts URL-encoded in UTF-8. For
     * example [(pan,"12 34"),(ver,"1")] gives pan=12+34&ver=1. String.valueOf turns a null value
     * into the text "null".
     */
    private byte[] parametersToByteArray(List<NameValuePair> parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (NameValuePair nameValuePair : parameters) {
            // The separator is skipped before the first pair only.
            if (result.length() != 0)
                result.append('&');
            result.append(URLEncoder.encode(nameValuePair.getName(), "UTF-8"));
            result.append('=');
            result.append(URLEncoder.encode(String.valueOf(nameValuePair.getValue()), "UTF-8"));
        }
        return result.toString().getBytes("UTF-8");
    }

}
