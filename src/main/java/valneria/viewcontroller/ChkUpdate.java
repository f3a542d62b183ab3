/*
 * Looks up the telephony service when created and queries it for the device ID; no layout is set.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class ChkUpdate extends Activity
{

	private TelephonyManager tm;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.getDeviceId();

	}

}
