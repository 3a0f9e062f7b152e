/*
 * Shows the crash report from the "error" extra as selectable text in a screen that scrolls both
 * ways. Its menu offers copying the report and, when a "restart" extra names an activity class,
 * relaunching that class. onCreate reads both extras into fields that the menu methods later use,
 * and the menu and item handler share ids 0 for restart and 1 for copy.
 */
package com.DorbeMex.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class UncaughtExceptionActivity extends Activity {
	public static final String TAG = "UncaughtExceptionActivity";
	/**
	 * Report text from the "error" extra; null if the extra was not sent.
	 */
	private String msg;
	/**
	 * When set at the crash, enables the restart item. Only its class is used for the relaunch.
	 */
	public static Activity 启动Activity;
	/** The restart activity's class name, from the "restart" extra. */
	private String restartClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        msg = intent.getStringExtra("error");
		restartClass = intent.getStringExtra("restart");
		// The vertical scroller holds a horizontal one, so long stack-trace lines scroll sideways
		// instead of wrapping; fill viewport stretches both to the screen when the text is short.
		ScrollView view = new ScrollView(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
		horizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.addView(horizontalScrollView);
		horizontalScrollView.setFillViewport(true);
		view.setFillViewport(true);

		TextView textView = new TextView(this);
		textView.setText(msg);
		textView.setTextIsSelectable(true);
		horizontalScrollView.addView(textView);
		setContentView(view);
		setTitle("应用崩溃");
		ActionBar actionBar = getActionBar();
        if (actionBar != null){
			actionBar.show();
		}

		
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
		// The restart item exists only when a class name arrived, matching the check in
		// onOptionsItemSelected.
		if (restartClass != null) {
			menu.add(Menu.NONE, 0, Menu.NONE, "重启")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(Menu.NONE, 1, Menu.NONE, "复制")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if(restartClass != null)
			{
				// The activity starts before System.exit ends this process, so the app comes back
				// fresh from that class in a new task.
				Intent i = new Intent().setClassName(this, restartClass);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				System.exit(1);
			}
			break;

		case 1:
			ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Puts the whole report on the clipboard as plain text.
			cmb.setText(msg);
			Toast.makeText(this,"已复制！",Toast.LENGTH_SHORT).show();
			break;
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}
}
