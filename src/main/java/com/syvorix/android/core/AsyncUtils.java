package com.syvorix.android.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syvorix.compat.java.util.function.Consumer;
import com.syvorix.compat.java.util.function.Supplier;

import java.util.concurrent.Executor;

/**
 * Runs work on AsyncTask's thread pool and hands results back to the main thread.
 */
public class AsyncUtils {

	/**
	 * Bound to the main looper, so anything posted here runs on the main thread whichever thread
	 * posts it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void runAsync(Runnable runnable) {
		executeOn(AsyncTask.THREAD_POOL_EXECUTOR, runnable);
	}

	/**
	 * The supplier runs off the main thread; the consumer then receives its result on the main
	 * thread.
	 */
	public static <T> void runAsync(Supplier<T> supplier, Consumer<T> consumer) {
		runAsync(() -> {
			// If the supplier throws, nothing is posted and the consumer is never called.
			T result = supplier.get();
			mainHandler.post(() -> consumer.accept(result));
		});
	}

	public static void runWithContext(Consumer<Context> function, Context context) {
		runAsync(() -> function.accept(context));
	}

	public static void executeOn(Executor executor, Runnable runnable) {
		executor.execute(runnable);
	}
}
