/*
 * Reports whether the device's SIM is ready, which SIM-dependent work such as sending SMS checks
 * first.
 */
package cn.uc.gamesdk.lib.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡状态
 * 
 */
public class SimUtil {

	public static boolean isSimReady( Context context ) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
