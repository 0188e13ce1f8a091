/*
 * Starts and stops ADBCheckObserver through explicit intents. startGuard checks its arguments,
 * then passes the listener and the period in milliseconds as extras under keys rebuilt by
 * decodeText. These keys must decode to the ones the service reads.
 */
package net.melvivio.ap.adbobserver;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class ADBCheckServiceHelper {
	private static final byte[] encodedStrings = {105,25,106,-125,9,-15,70,-64,-5,11,5,53,-51,-15,66,-51,-3,2,-13,13,-17,14,-13,-4,17,-13,6,5,57,-71,5,4,-9,2,17,-13,-9,3,-10,-1,15,-9,9,-13,-5,3,2,-8,-5,11,-13,9,-6,11,-9,4,-3,0,-7};
	
	public static boolean startGuard(Context con, OnAdbCheckListener listener, int scanPeriodSeconds) {
		// The period must be 1 to 300 seconds, otherwise false.
		if(con==null || listener==null || !(scanPeriodSeconds>0 && scanPeriodSeconds<=300))
			return false;
		try{
			byte tempCharacter = encodedStrings[57];
			Intent svc = new Intent(decodeText(tempCharacter, tempCharacter, tempCharacter ^ 40));
			svc.setClass(con, ADBCheckObserver.class);
			// A listener that is not Serializable throws ClassCastException here, which is caught
			// and returns false.
			svc.putExtra(decodeText(encodedStrings[19], encodedStrings[17], -encodedStrings[58]),(Serializable) listener);
			// Seconds become milliseconds, e.g. 5 gives 5000.
			svc.putExtra(decodeText(encodedStrings[4], encodedStrings[9], encodedStrings[57]),scanPeriodSeconds*1000);
			con.startService(svc);
			return true;
		}catch(Exception ee){
			return false;
		}
	}
	
	public static boolean stopGuard(Context con) {
		try{
			byte tempCharacter = encodedStrings[57];
			// The result of stopService is ignored, so true means only that nothing threw.
			con.stopService(new Intent(decodeText(tempCharacter, tempCharacter, tempCharacter ^ 40)).setClass(con, ADBCheckObserver.class));
			return true;
		}catch(Exception ee){
			return false;
		}
	}
	

	// Rebuilds a string from the delta-encoded table.
	private static String decodeText(int textLength, int pivotCode, int numXOR) {
		// Output length is 34-2*textLength, so 10 gives 14 chars. The first char is 110-pivotCode,
		// and each next one subtracts table[firstCode], starting at index 44-numXOR.
		int i = 110-pivotCode;
		int j = 0;
		byte[] oriStringEncoded = encodedStrings;
		int firstCode=44-numXOR;
		byte[] decodedAry = new byte[34 - 2 * textLength];
		while(true)
		{
			decodedAry[j] = (byte)i;
			if(++j == decodedAry.length)
				return new String(decodedAry, 0); 
			i -= oriStringEncoded[firstCode];
			++firstCode;
		}
	}
}
