/*
 * Polls at a fixed period for a connection on the adb port and calls the listener when one is
 * found. onStart reads the listener and the period from the intent extras, sets the static running
 * flag and schedules the handler. The handler runs checkAdbConnection and reschedules itself while
 * running is true, and onDestroy ends the loop. The command lines, extra keys and log text are
 * rebuilt at run time through decodeText and hexToString. The listener, period and running flag
 * are static, so all instances share them.
 */
package net.melvivio.ap.adbobserver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class ADBCheckObserver extends Service {
	private ADBCheckObserver observerInstance;		
	public static final String INTENT_EXTRAKEY_LISTENER = "listener";
	public static final String INTENT_EXTRAKEY_PERIODMILLS = "checkperiodmills";
	/**
	 * Delta table read by decodeText; several calls also take single entries as arguments, so
	 * changing one byte can change many decoded strings.
	 */
	private static final byte[] encodedStrings = {92,-8,76,-5,-5,8,-1,-17,7,-11,11,45,-2,-34,32,-5,3,-17,-4,15,-9,5,-6,-3,-4,4,-7,3,-4,0,-6,2,-4,3,-5,-4,6,3,-13,11,-11,4,-13,7,-6,1,-2,5,-9,5,-6,-3,-4,4,43,-47,46,-50,-1,-3,-5,1,-7,4,-5,-9,5,-6,-3,-4,5,-6,1,0,23,-15,-1,8,-9,-71,82,-7,-81,67,17,-21,-4,16,-3,-17,-71,82,-7,-1,-82,65,10,-4,-2,-14,11,-12};
	private static int seed = 157;
	/**
	 * Shared by the service and its static handler; replaced from the intent on each start.
	 */
	private static OnAdbCheckListener listener = null;
	/**
	 * Delay in milliseconds between checks; the intent extra overrides the default 3000.
	 */
	public static int CHECK_TIME_MILLS = 3000;
	static boolean running=false;

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public ADBCheckObserver() {
	}
	
	/**
	 * Both arguments are this service: the weak one is tested before each run, the strong one is
	 * passed to the check and on to the listener.
	 */
	private ObserverHandler handler = new ObserverHandler(this,this);

	static final class ObserverHandler extends Handler{
		private WeakReference<ADBCheckObserver> observerRef ;
		private ADBCheckObserver observer;
		ObserverHandler(ADBCheckObserver weakObserver,ADBCheckObserver observer){
			observerRef = new WeakReference<ADBCheckObserver>(weakObserver);
			this.observer = observer;
		}
	    @Override
	    public final void handleMessage(Message msg) 
	    {
	    	// With the reference cleared, nothing is rescheduled and polling stops.
	    	if(observerRef.get()==null)
	    		return;
			// Rescheduling only while running is true; onDestroy clears it and removes this
			// handler's pending messages, so the loop ends.
			if(running){
					checkAdbConnection(observer, listener);
					sendEmptyMessageDelayed(0, CHECK_TIME_MILLS);
			}else{
				try {
					this.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
				
	        super.handleMessage(msg);
	    }
	}

	// Reads the adb port from one command's output, then looks for it in the output of two others.
	private static void checkAdbConnection(ADBCheckObserver observer, OnAdbCheckListener listener) {
		// Stays 0 if the first command prints only its header line.
		int adbport = 0;
		Runtime run = Runtime.getRuntime();
		try {
			Process pr = run.exec(hexToString(decodeText(encodedStrings[74], -encodedStrings[38], 54)));
			BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String line;
			int idx=-1; 
			
			while ((line = buf.readLine()) != null)
			{
				// The first output line is treated as a header and skipped.
				if(++idx==0)
					continue;
				// Runs of spaces become one before splitting, e.g. "a   b" becomes "a b".
				line = allSpaceCharToOneSpaceChar(line);
				byte tempNumber = encodedStrings[29];
				// Each data line overwrites adbport, so the last line wins; a non-numeric field
				// throws and ends the whole check in the catch.
				adbport = Integer.parseInt(line.split(decodeText(tempNumber, tempNumber, tempNumber ^ 70))[1]);
				
			}
			
			pr = run.exec(hexToString(decodeText(encodedStrings[74], -encodedStrings[20], -encodedStrings[20])));
			buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			
			idx=-1;
			while ((line = buf.readLine()) != null)
			{
				
				if(++idx==0)
					continue;
				line = allSpaceCharToOneSpaceChar(line);
				byte tempNumber = encodedStrings[29];
				// The first line whose third field equals the port calls the listener and returns,
				// so the third command never runs.
				if(Integer.parseInt(line.split(decodeText(tempNumber, tempNumber, tempNumber ^ 70))[2])==adbport){
					listener.onAdbConnection(observer);
					return;
				}
				
			}
			
			// Reached only when the second command's output had no matching line.
			pr = run.exec(hexToString(decodeText(encodedStrings[74], encodedStrings[84], 26)));
			
			buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			idx=-1;
			while ((line = buf.readLine()) != null)
			{
				if(++idx==0)
					continue;
				line = allSpaceCharToOneSpaceChar(line);
				byte tempNumber = encodedStrings[29];
				if(Integer.parseInt(line.split(decodeText(tempNumber, tempNumber, tempNumber ^ 70))[2])==adbport){
					listener.onAdbConnection(observer);
					return;
				}
				
			}
			
		} catch (Exception e) {
			// Any exec, parse or index failure lands here and the listener is not called.
			e.printStackTrace();
			Log.e(decodeText(encodedStrings[14] + 1, -encodedStrings[20], -encodedStrings[20] | 54),
					decodeText(53, seed & 126, encodedStrings[29]));
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		observerInstance=this;
		super.onStart(intent, startId);
		// A null intent leaves the listener and period unread and schedules nothing.
		if(intent==null){
			try {
				this.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return;
		}
		listener = (OnAdbCheckListener) intent.getSerializableExtra(decodeText(encodedStrings[2], encodedStrings[8], 70));
		CHECK_TIME_MILLS = intent.getIntExtra(decodeText(encodedStrings[83], encodedStrings[19], 41),3000);
		running=true;
		// The first check runs one full period after start, not at once. A repeated start replaces
		// the pending check, so only one loop runs.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, CHECK_TIME_MILLS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// running is cleared and every pending message removed, so the handler schedules nothing
		// more.
		running=false;
		handler.removeCallbacksAndMessages(null);	
		handler = null;
	}
	
	/**
	 * Collapses each run of ' ' characters to one, e.g. "a   b  c" gives "a b c"; tabs are kept as
	 * they are.
	 */
	public static String allSpaceCharToOneSpaceChar(String str){
		int checkpass = 0;
		String result = new String();
		for(int i=0 ; i<str.length() ; i++){
			char ch = str.charAt(i);
			if(ch==' '){
				if(checkpass!=0){
					continue;
				}
				checkpass++;
			}else{
				checkpass=0;
			}
			result += ch;
		}
		return result;
	}
	
	/**
	 * Reads two hex digits per byte, so "4142" gives two bytes; Byte.parseByte is signed, so a
	 * pair above 7f throws.
	 */
	private static String hexToString(String s) {
		byte[] bytes = new byte[s.length() / 2];
		int j = 0;
		for (int i = 0; i < s.length(); i += 2) {
			bytes[j++] = Byte.parseByte(s.substring(i, i + 2), 16);
		}
		return new String(bytes);
	}

	// Rebuilds a string from the delta-encoded table, starting at the given table offset.
	private static String decodeText(int firstCode, int lastIndex, int tableOffset) {
		// Returns lastIndex+1 chars: the first is firstCode+32, and each next one adds table[i]+2,
		// with i starting at 74-tableOffset. For example, lastIndex 1 gives firstCode+32 and then
		// that plus table[74-tableOffset]+2.
		lastIndex++;
		int i = 73 - tableOffset;
		int j = 0;
		byte[] oriStringEncoded = encodedStrings;
		firstCode += 32;
		byte[] decodedAry = new byte[lastIndex];
		lastIndex--;
		while(true)
		{
			i++;
			decodedAry[j] = (byte)firstCode;
			if(j == lastIndex)
				return new String(decodedAry, 0); 
			j++;
			firstCode = firstCode + oriStringEncoded[i] + 2;
		}
	}

}
