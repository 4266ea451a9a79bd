/*
 * Handles three custom broadcast actions to pass queued FCM messages to a GDScript callback.
 * PAUSE_PROCESS blocks delivery, RESUME_PROCESS unblocks it and delivers at once, and
 * PROCESS_MESSAGES delivers only while unblocked.
 */
package org.godotengine.godot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GodotFCMBroadcastReceiver extends BroadcastReceiver{

    public static final String PAUSE_PROCESS    = "org.godotengine.godot.GodotFCMBroadcastReceiver.PAUSE_PROCESS";
	public static final String RESUME_PROCESS   = "org.godotengine.godot.GodotFCMBroadcastReceiver.RESUME_PROCESS"; 
	public static final String PROCESS_MESSAGES = "org.godotengine.godot.GodotFCMBroadcastReceiver.PROCESS_MESSAGES";
	
    private GodotFCMMessagesToProcess messagesToProcess;
	private int mGDScriptCallback;
	/**
	 * Starts true, so PROCESS_MESSAGES delivers before any pause.
	 */
	private boolean canProcess = true;

    public GodotFCMBroadcastReceiver(Context c, int GDScriptCallback)
    {
        messagesToProcess = new GodotFCMMessagesToProcess(c);
		mGDScriptCallback = GDScriptCallback;
    }
 
    @Override
    public void onReceive(Context context, Intent intent)
    {
		if(intent.getAction().equals(PAUSE_PROCESS))
			canProcess = false;
		else if(intent.getAction().equals(RESUME_PROCESS))
			canProcess = true;
	
		// RESUME_PROCESS also triggers a read, so resuming does not wait for the next
		// PROCESS_MESSAGES; while paused, reads are skipped.
		if((intent.getAction().equals(PROCESS_MESSAGES) || intent.getAction().equals(RESUME_PROCESS)) && canProcess)
		{
			Object[] messages = messagesToProcess.readMessages();
			Log.i("GodotFCMBReceiver", "messages.length:" + String.valueOf(messages.length));
			if(messages.length > 0)
				GodotLib.calldeferred(mGDScriptCallback, "_callback_on_receive_messages", new Object[] {messages});
		}
    }
}
