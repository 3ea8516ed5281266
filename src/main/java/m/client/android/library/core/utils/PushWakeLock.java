/*
 * Holds one process-wide wake lock that turns the screen on bright and keeps it on.
 * acquireCpuWakeLock creates and acquires the lock only when none exists. releaseCpuLock releases
 * it if held and clears the field, so the next acquire builds a fresh lock.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class PushWakeLock
{

	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context)
	{
		PLog.e("PushWakeLock","Acquiring cpu wake lock");
		if (sCpuWakeLock != null)
		{
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, "I'm your father");

		sCpuWakeLock.acquire();
	}

	synchronized public static void releaseCpuLock()
	{
		if (sCpuWakeLock != null)
		{
			try
			{
				if (sCpuWakeLock.isHeld())
					sCpuWakeLock.release();
				sCpuWakeLock = null;			
			}
			catch(Exception e){}
		}
		else
		{
			Log.e("info", "wakelock reference is null");
		}
	}
}
