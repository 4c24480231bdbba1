/*
 * Receives an install broadcast, reads its "referrer" extra, URL-decodes it as UTF-8 and saves it
 * through SharedPreferencesManager. A null intent, missing extras, missing or empty referrer, or a
 * decoding error all end without saving.
 */
package id.co.raltatec.android.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MgInstallReceiver extends BroadcastReceiver {

	private static final String KTag = "MGSDK.MgInstallReceiver";
	
	public MgInstallReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		registerInstallation(context, intent);	
	}
	
	/**
	 * Public so it can also be called directly with an intent that carries a "referrer" extra.
	 */
	public void registerInstallation(Context context, Intent intent){
		
		if(intent!=null){
			
			Bundle _bundle = intent.getExtras();
		
			String _referrerString;	
			if(_bundle!=null){
				
				if(_bundle.containsKey("referrer")){
					
					_referrerString = _bundle.getString("referrer");
					Log.d(KTag, "referrer: " + _referrerString);
					
					if(_referrerString!=null && !_referrerString.isEmpty()){
		
						String _decodedReferrer;					
						
						try {
							
							// Percent escapes are decoded, so "utm_source%3Dgoogle" is stored as
							// "utm_source=google"; a malformed escape throws
							// IllegalArgumentException.
							_decodedReferrer = URLDecoder.decode(_referrerString, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							
							Log.d(KTag, "registerInstallation:" + "UnsupportedEncodingException");
							return;
						} catch (IllegalArgumentException e) {
							
							Log.d(KTag, "registerInstallation:" + "IllegalArgumentException");
							return;
						}
						
						Log.d(KTag, "decodedReferrer: " + _decodedReferrer);
						
						// save the install referer string in preference
						SharedPreferencesManager.getInstance(context).saveInstallReferrer(_decodedReferrer);
					}
				}
			}
		}
	}
}
