/*
 * Shows the activity_main layout as the app's main screen. It adds nothing else to BaseActivity.
 */
package com.android.iman.weixinexpression;

import android.os.Bundle;

/**
 * The main screen, opened by the launcher and by WXEntryActivity.
 */
public class MainActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
