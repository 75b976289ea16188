package com.milerel.kclientlibv60;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Test helper: a blocking call of the form's script thread, run while the test plays the UI thread. */
class Background
{
	private final FutureTask<Integer> task;
	private final Thread thread;

	Background(Callable<Integer> call)
	{
		task = new FutureTask<>(call);
		thread = new Thread(task);
		thread.start();
	}

	/** Runs the UI thread until the call waits, with a timeout, once ready holds (it waits for a scan). */
	Background waiting(BooleanSupplier ready) throws InterruptedException
	{
		while (!(ready.getAsBoolean() && thread.getState() == Thread.State.TIMED_WAITING) && !task.isDone())
			loop();
		loop();
		return this;
	}

	int result() throws Exception
	{
		while (!task.isDone())
			loop();
		return task.get();
	}

	static void loop() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(2);
	}
}
