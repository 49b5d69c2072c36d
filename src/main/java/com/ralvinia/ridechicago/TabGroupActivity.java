package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Holds a tab's stack of child screens. Each child is started through the LocalActivityManager and
 * its window replaces the current one; a child that finishes, or the back key, brings back the
 * previous child.
 */
public class TabGroupActivity extends ActivityGroup {
	private ArrayList<String> mIdList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mIdList == null) mIdList = new ArrayList<String>();
	}

	/** An id used again relaunches that child with the new intent and moves it to the top. */
	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			mIdList.remove(id);
			mIdList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		int index = mIdList.size() - 1;
		if (index < 1) {
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(mIdList.remove(index), true);
		String lastId = mIdList.get(index - 1);
		// Without FLAG_ACTIVITY_CLEAR_TOP the previous child is resumed as it was left.
		Intent lastIntent = manager.getActivity(lastId).getIntent();
		lastIntent.setFlags(lastIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = manager.startActivity(lastId, lastIntent);
		setContentView(window.getDecorView());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (mIdList.size() > 1)
			getLocalActivityManager().getActivity(mIdList.get(mIdList.size() - 1)).finish();
	}
}
