/*
 * Parses a top-up start reply whose "url" value is either a plain string, meaning the page is
 * opened directly, or an object holding a "url" plus a "post" map of form fields. getUrl works for
 * both shapes, while getPostData and getFormUrlEncodedPostData return data only for the object
 * shape. getFormUrlEncodedPostData builds on getPostData.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TopupInitResponse extends MgBaseResponse {

	@SerializedName("txn_id")
	private String mTxnId;

	/**
	 * Kept as a JsonElement because the server may send a string or an object here.
	 */
	@SerializedName("url")
	private JsonElement mUrlObject;

	public void setTxnId(String aTxnId) {
		mTxnId = aTxnId;
	}

	public String getTxnId() {
		return mTxnId;
	}
	
	public String getUrl() {
		
		if(mUrlObject!=null){
			if(mUrlObject.isJsonPrimitive()){
				// no need for using POST method, simply pass the url key
				return mUrlObject.getAsString();				
			} else {
				
				// need for using POST method
				JsonObject _urlJsonObject = mUrlObject.getAsJsonObject();
				
				// An object without a "url" key falls through to the final null.
				if(_urlJsonObject.has("url")){
					
					return _urlJsonObject.get("url").getAsString();					
				}
			}
		}
		
		return null;
	}
	
	public HashMap<String, String> getPostData() {
		
		if(mUrlObject!=null){
			
			if(mUrlObject.isJsonObject()){
				
				// need for using POST method
				JsonObject _urlJsonObject = mUrlObject.getAsJsonObject();
				
				if(_urlJsonObject.has("post")){					
					
					// A LinkedHashMap keeps the fields in JSON order, so the encoded body lists
					// them in the order the server sent them.
					HashMap<String, String> _postParameters = new LinkedHashMap<String, String>();
					
					JsonObject _jsonObjectParams = _urlJsonObject.getAsJsonObject("post");
					
					if(_jsonObjectParams!=null){
						for(Map.Entry<String,JsonElement> entry: _jsonObjectParams.entrySet())
					    {
					    	// Each value is read as a string, so numbers sent here become their
					    	// text form.
					    	_postParameters.put(entry.getKey(), entry.getValue().getAsString());
					    }
					}
					
					return _postParameters;
				}				
			}
		}
		
		return null;
	}	
	
	/**
	 * URL encode the POST parameter and return in the format field1=value1&field2=value2
	 * 
	 * @return the encoded POST data, or null if there is none
	 */
	public String getFormUrlEncodedPostData() {
		
		try {
			
			HashMap<String, String> _postparams = getPostData();
			
			if(_postparams!=null){
				
				boolean _firstVariable	= true;
		    	StringBuilder result 	= new StringBuilder();
		    	
		    	for (String _key: _postparams.keySet()){
		    		
		    		if(!_firstVariable){
		    			result.append("&");
		    		}
		    		
		    		// Only the value is encoded; for post {"a":"x y","b":"1"} the result is
		    		// "a=x+y&b=1".
		    		result.append(_key + "=" + URLEncoder.encode(_postparams.get(_key), "UTF-8"));
		    		_firstVariable = false;
		    	}
		    	
		    	return result.toString();
			}
	    	
		} catch(Exception e){}
		
		return null;
	}
}
