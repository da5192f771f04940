/*
 * Sends HTTP GET and POST requests with Apache HttpClient and turns each outcome into a string.
 * That string is the response body on success, or an error code: "-1" for connection or HTTP
 * failure, "0" for a body that is not a JSON object, and "-14" for a 402 answer to a POST. Each
 * request method builds its own client with 25-second timeouts. It adds a PHPSESSID cookie when a
 * session id is given, plus two headers from getKeyA and getKeyB, where the second is derived from
 * the first. ConvertResponseString reads the response streams into text. GetUrlApi builds the base
 * API address from stored preferences.
 */
package Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTransport {
	static final boolean DEBUG = false;
	/**
	 * Errors come back as plain strings rather than exceptions, so callers compare the result with
	 * these codes. "-1" covers network exceptions, rejected URLs, error statuses and bodies that
	 * could not be read.
	 */
	static final String ERROR_CONNECTION = "-1";
	/**
	 * Returned when a body arrived but does not parse as a JSON object.
	 */
	static final String ERROR_RESPONSE = "0";
	/**
	 * Both timeouts are in milliseconds and are applied to a new client on every request.
	 */
	static final Integer TIMEOUT_CONNECTION = 25000;
	static final Integer TIMEOUT_SOKET = 25000;
	/**
	 * Written only by GetUrlApi, which reloads it from the given context on every call.
	 */
	private static SharedPreferences pref_default;
  /**
   * Header names under which the time-based key pair goes out with every request.
   */
  private static final String KEYA = "keya";
  private static final String KEYB = "keyb";
	
	public HttpTransport(){		
	}
	/*
	 * отправка GET запроса 
	 * в GET параметры url не передаются
	 */
	public static String GetRequest(String url_string, String aSessionId){
		String response = "";
		InputStream is = null;
		
        HttpParams httpParameters = new BasicHttpParams();
		
		int timeoutConnection = TIMEOUT_CONNECTION;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = TIMEOUT_SOKET;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        int socketBufferSize = 8192;
    	HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);
        
        // A new client is created per call and nothing is pooled between requests, so these
        // settings apply to this request alone.
        HttpClient client = new DefaultHttpClient(httpParameters);		
		
        
        HttpGet get = new HttpGet(url_string);        
        // The session cookie is added only for a non-null id; null sends the request without a
        // session.
        if (aSessionId != null) {
            get.setHeader("Cookie", "PHPSESSID=" + aSessionId);
        }
        
        // keyB is a hash of this exact keyA value, so both must come from the same pair of calls,
        // in this order.
        final String keyA = getKeyA();
        final String keyB = getKeyB(keyA);
        get.setHeader(KEYA, keyA);
        get.setHeader(KEYB, keyB);                                        
        
        try {
            HttpResponse responseGet = client.execute(get);
           
            
            is = responseGet.getEntity().getContent();
            int statusCode = responseGet.getStatusLine().getStatusCode();
            // Any status of 400 or above fails the request, except 402, which falls through to the
            // JSON check like a success. So a 404 or 500 gives "-1", while a 402 with a JSON body
            // returns that body. The body is still read before returning.
            if(statusCode >= 400 && statusCode != 402){
            	response = ConvertResponseString(is);
            	return ERROR_CONNECTION;      	
            }
            
        } catch (Exception e) {
        	// A null stream is tolerated here because ConvertResponseString returns null for it.
        	response = ConvertResponseString(is);
       		return ERROR_CONNECTION;
        }
                        
        response = ConvertResponseString(is);
        
        try {
            // The parsed object is thrown away: parsing only checks that the text is a JSON
            // object, and the original text is returned. A JSON array or plain text gives "0".
            JSONObject o = new JSONObject(response);
            return response;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	Logs.e("log_http_post","Error in http connection "+e.toString());
        	return ERROR_CONNECTION;
        } catch (JSONException e) {
        	e.printStackTrace();
            return ERROR_RESPONSE;
        } catch (Exception e) {
        	e.printStackTrace();
        	return ERROR_RESPONSE;
        }
	}
	
	/*
	 * Post запрос с файлом внутри
	 * в Post параметры url не передаются
	 */
	public static String PostRequest(String url_string, String aSessionId, File f, String fName){
		String response = "";
		// The multipart entity is attached only when a file is given; with f null the POST goes
		// out with no body.
		MultipartEntity reqEntity = new MultipartEntity();
		InputStream is = null;
				
        HttpParams httpParameters = new BasicHttpParams();
		
		int timeoutConnection = TIMEOUT_CONNECTION;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = TIMEOUT_SOKET;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        int socketBufferSize = 8192;
    	HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);
        
        HttpClient client = new DefaultHttpClient(httpParameters);		
		
        
        HttpPost post = new HttpPost(url_string);        
        
        if(f!=null){
	        try {
				// The file travels in part "file", and fName is sent as the text value of part
				// "type", not as the file's name.
				reqEntity.addPart("file", new FileBody(f));
				reqEntity.addPart("type", new StringBody(fName));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        post.setEntity(reqEntity);
        }        
        
        
        if (aSessionId != null) {
            post.setHeader("Cookie", "PHPSESSID=" + aSessionId);
        }
        
        final String keyA = getKeyA();
        final String keyB = getKeyB(keyA);
        post.setHeader(KEYA, keyA);
        post.setHeader(KEYB, keyB);
                                        
        try {
            HttpResponse responseGet = client.execute(post);
            HttpEntity resEntity = responseGet.getEntity();           
            
            // Status is matched against the whole status-line text, not a numeric code. Only
            // exactly "HTTP/1.1 404 Not Found" and "HTTP/1.1 402 Payment Required" are caught.
            // Other error codes, or these codes with a different protocol version or reason
            // phrase, go on to body parsing.
            String statusLine = responseGet.getStatusLine().toString(); 
            if(statusLine.equals("HTTP/1.1 404 Not Found")){
            	// The connection manager is shut down on these two early returns only.
            	client.getConnectionManager().shutdown();
            	return ERROR_CONNECTION;
            }else if(statusLine.equals("HTTP/1.1 402 Payment Required")){
            	client.getConnectionManager().shutdown();
            	// A 402 is mapped to the code "-14" instead of returning its body.
            	return String.valueOf(-14);
            }
            
            is = resEntity.getContent();
            
            
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        } catch (Exception e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        }
                        
        response = ConvertResponseString(is);
        
        // Null means the response stream was missing or could not be read.
        if(response == null){
        	return ERROR_CONNECTION;
        }else{
	        try {
	            // The body is returned unchanged only if it parses as a JSON object; anything else
	            // gives "0".
	            JSONObject o = new JSONObject(response);
	            return response;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	            return ERROR_RESPONSE;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return ERROR_RESPONSE;
	        }
        }
        
        
	}
	/*
	 * отправка POST запрос 
	 * в POST параметры url не передаются
	 */
	public static String PostRequest(String url_string, String aSessionId, List<NameValuePair> aNameValuePairs){
		String response = "";
		InputStream is = null;
	
        HttpParams httpParameters = new BasicHttpParams();
		
		int timeoutConnection = TIMEOUT_CONNECTION;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = TIMEOUT_SOKET;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        int socketBufferSize = 8192;
    	HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);
        
        HttpClient client = new DefaultHttpClient(httpParameters);				
		
        // The no-argument instance only gives the variable a value. A URL that the constructor
        // rejects with IllegalArgumentException returns "-1" before any network work.
        HttpPost post = new HttpPost();
        try {
            post = new HttpPost(url_string);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        }
                
     
        if(aNameValuePairs!=null){
	        try {
	            // Pairs are form-encoded as UTF-8, so name "a b" with value "x&y" becomes
	            // "a+b=x%26y". A null list sends no body.
	            post.setEntity(new UrlEncodedFormEntity(aNameValuePairs,"UTF-8"));        
	        } catch (UnsupportedEncodingException e) {
	        	e.printStackTrace();
	        }
        }        
        
        if (aSessionId != null) {
        	post.setHeader("Cookie", "PHPSESSID=" + aSessionId);
        }
        
        final String keyA = getKeyA();
        final String keyB = getKeyB(keyA);
        post.setHeader(KEYA, keyA);
        post.setHeader(KEYB, keyB);
                                        
        try {
            HttpResponse responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();            
           
            
            // Uses the same full-text status matching and error mapping as the file-upload
            // variant.
            String statusLine = responseGet.getStatusLine().toString(); 
            if(statusLine.equals("HTTP/1.1 404 Not Found")){
            	client.getConnectionManager().shutdown();
            	return ERROR_CONNECTION;
            }else if(statusLine.equals("HTTP/1.1 402 Payment Required")){
            	client.getConnectionManager().shutdown();
            	return String.valueOf(-14);
            }
            
            is = resEntityGet.getContent();
                                    
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        } catch (Exception e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        }
                        
        response = ConvertResponseString(is);
        if(response == null){
        	return ERROR_CONNECTION;
        }else{
	        try {
	            JSONObject o = new JSONObject(response);
	            return response;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	            return ERROR_RESPONSE;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return ERROR_RESPONSE;
	        }
        }
	}
	/*
	 * отправка POST запрос данных в формате JSON
	 * в Post параметры url не передаются
	 */
	public static String PostRequestJson(String url_string, String aSessionId, JSONObject json){
		String response = "";
		InputStream is = null;
			
        HttpParams httpParameters = new BasicHttpParams();
		
		int timeoutConnection = TIMEOUT_CONNECTION;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = TIMEOUT_SOKET;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        int socketBufferSize = 8192;
    	HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);
        
        HttpClient client = new DefaultHttpClient(httpParameters);				
		
        // As in the form variant, a rejected URL ends the call with "-1" before any header or body
        // is set.
        HttpPost post = new HttpPost();
        try {
            post = new HttpPost(url_string);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        }
                
     
        if(json!=null){
	        try {
	            // The JSON text is sent as raw UTF-8 bytes, and a null object sends no body.
	            post.setEntity(new ByteArrayEntity (json.toString().getBytes("UTF8")));
	        } catch (UnsupportedEncodingException e) {
	        	e.printStackTrace();
	        }
        }        
        
        if (aSessionId != null) {
        	post.setHeader("Cookie", "PHPSESSID=" + aSessionId);
        }
        
        final String keyA = getKeyA();
        final String keyB = getKeyB(keyA);
        post.setHeader(KEYA, keyA);
        post.setHeader(KEYB, keyB);                                        
        
        try {
            HttpResponse responseGet = client.execute(post);
            HttpEntity resEntityGet = responseGet.getEntity();            
           
            
            String statusLine = responseGet.getStatusLine().toString(); 
            if(statusLine.equals("HTTP/1.1 404 Not Found")){
            	client.getConnectionManager().shutdown();
            	return ERROR_CONNECTION;
            }else if(statusLine.equals("HTTP/1.1 402 Payment Required")){
            	client.getConnectionManager().shutdown();
            	return String.valueOf(-14);
            }
            
            is = resEntityGet.getContent();
                                    
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        } catch (Exception e) {
        	e.printStackTrace();
        	return ERROR_CONNECTION;
        }
                        
        response = ConvertResponseString(is);
        if(response == null){
        	return ERROR_CONNECTION;
        }else{
	        try {
	            JSONObject o = new JSONObject(response);
	            return response;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	            return ERROR_RESPONSE;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return ERROR_RESPONSE;
	        }
        }
	}
	/*
	 * отправка GET запроса 
	 * в GET параметры url не передаются
	 */
	public static String GetRequestSimple(String url_string, String aSessionId){
		String response = "";
		InputStream is = null;
		
        // Unlike GetRequest, no socket buffer size is set, and the body is not checked for JSON.
        HttpParams httpParameters = new BasicHttpParams();
		
		int timeoutConnection = TIMEOUT_CONNECTION;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = TIMEOUT_SOKET;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        HttpClient client = new DefaultHttpClient(httpParameters);		
		
        
        HttpGet get = new HttpGet(url_string);        
        if (aSessionId != null) {
            get.setHeader("Cookie", "PHPSESSID=" + aSessionId);
        }
        
        final String keyA = getKeyA();
        final String keyB = getKeyB(keyA);
        get.setHeader(KEYA, keyA);
        get.setHeader(KEYB, keyB);                     
        
        try {
            HttpResponse responseGet = client.execute(get);
           
            
            is = responseGet.getEntity().getContent();
            int statusCode = responseGet.getStatusLine().getStatusCode();
            if(statusCode >= 400 && statusCode != 402){
            	response = ConvertResponseString(is);
            	return ERROR_CONNECTION;      	
            }
            
        } catch (Exception e) {
        	response = ConvertResponseString(is);
       		return ERROR_CONNECTION;
        }
                        
        response = ConvertResponseString(is);
        
        // Returns the raw body, with a "\n" after each line, or null if reading failed. Error
        // statuses and exceptions still give "-1".
        return response;
	}
	
	/*
	 * чтение входящего потока в строку
	 */
	static String ConvertResponseString(InputStream is){
		// Null is the failure signal: it is returned for a missing stream and for any read error,
		// while an empty body gives "".
		String json = null;
        if(is==null){
        	return json;
        }
        try {
            // Decodes UTF-8 through a reader with an 8-character buffer. readLine drops line
            // terminators and a "\n" is added after every line, so "a\r\nb" becomes "a\nb\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            // The stream is closed here on success, and in the catch block on failure.
            is.close();
            reader.close();
            json = sb.toString();
        } catch (Exception e) {
        	try {
        		is.close();
        	} catch (Exception ignored) {
        	}
        	return json;
        }
                                   
        return json;
	}

	/*
	 * формирование url для подключения к серверу
	 * 
	 * @param context - текущий контекст
	 * @return - url для запроса к серверу
	 * @param code - номер компании (аналогично первому сегменту домена)
	 */
	public static String GetUrlApi(Context context, String code){
		String url_returned;

		pref_default = PreferenceManager.getDefaultSharedPreferences(context);
		String server = pref_default.getString("server", "taxi-api.example");//получаем сервер из настроек
		String port = pref_default.getString("port", "");//получаем порт из настроек
		String api = pref_default.getString("api", "1");

		if(code==null){
			code = pref_default.getString("code", "1");//получаем код из настроек
		}
		// A port is added only when its text is longer than one character. An empty or
		// one-character port is left out, and the address then uses the scheme's default port.
		if(port.length()>1) port = ":"+port; else port = "";
		url_returned = "http://"+code+"."+server+port+"/api/"+api+"/";
		return url_returned;
	}

	/**
	 * Base64-encodes the decimal text of the current Unix time in whole seconds, without line
	 * breaks. For example, 42 seconds gives "NDI=". The value changes once per second.
	 */
	private static String getKeyA() {
		final long timestamp = System.currentTimeMillis()/1000 ;

		byte[] dataBytes = String.valueOf(timestamp).getBytes();
		int flags = Base64.NO_WRAP;
		return Base64.encodeToString(dataBytes, flags);
	}

	/**
	 * Hashes keyA joined with a fixed suffix through the md5 helper. keyB therefore depends only
	 * on keyA, so requests made within the same second carry identical header pairs.
	 */
	private static String getKeyB(final String keyA) {
		final String KEYB_SUFIX = "KEYB_SUFFIX_PLACEHOLDER";
		return ApiRenrarex.md5(keyA + KEYB_SUFIX);
	}
}
