/*
 * Stand-in for AdMob's start-up (no registry here serves AdMob): there is no ad service to reach.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context, String applicationCode)
	{
	}
}
