package com.dormedor.rankmost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Listener for a score or a trophy that keeps what it was told, for the tests and the example. */
class Answer implements RANKmostScoreListener, RANKmostTrophyListener {

	Integer status;
	int value;
	String text;

	@Override
	public void onAction(int status, int value, String text) {
		this.status = status;
		this.value = value;
		this.text = text;
	}

	/** Runs the main looper until the answer has come, for at most ten seconds. */
	Answer await() throws InterruptedException {
		for (int i = 0; i < 1000 && status == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}
}
