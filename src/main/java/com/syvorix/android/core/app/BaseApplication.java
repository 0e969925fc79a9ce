package com.syvorix.android.core.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;

import com.evernote.android.job.JobManager;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.syvorix.android.core.AsyncUtils;
import com.syvorix.android.core.ThreadUtils;
import com.syvorix.android.core.context.ContextRegistry;
import com.syvorix.android.core.log.DebugLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Fans application lifecycle events out to the AppCallbacks collected by addCallbacks, in list
 * order.
 */
public abstract class BaseApplication extends Application {

	/**
	 * Reference to the application instance
	 */
	private static BaseApplication instance;
	private final ArrayList<AppCallbacks> callbacks = new ArrayList<>();

	/**
	 * Returns the application instance
	 *
	 * @return The application instance
	 * @throws IllegalStateException if the application is not a BaseApplication or it is not yet initialized
	 */
	public static BaseApplication getInstance() {
		// Null until onCreate has run, so calls from static initializers that run earlier throw
		// here.
		if (instance == null) {
			throw new IllegalStateException("The application instance is not a BaseApplication or it is not yet initialized!");
		}
		return instance;
	}

	/**
	 * The main thread handler, used to post tasks to the main thread
	 */
	private static Handler mainHandler;

	public static void runOnMainThread(Runnable runnable) {
		runOnMainThread(runnable, false);
	}

	/**
	 * Executes the given runnable to the main thread using the applicationHandler.
	 * If mustPost is false and you alreay are on main thread, this method performs the task immediately
	 * instead of posting it
	 *
	 * @param runnable the runnable
	 */
	public static void runOnMainThread(Runnable runnable, boolean mustPost) {
		// Any earlier pending post of the same runnable is dropped first, so it never runs twice
		// from queued posts.
		mainHandler.removeCallbacks(runnable);
		if (ThreadUtils.isMainThread() && !mustPost) {
			//Run it now
			runnable.run();
		} else {
			// post returns false when the main looper is exiting; that is turned into an exception
			// instead of losing the task.
			if (!mainHandler.post(runnable))
				throw new IllegalStateException("Can't add the runnable to the handler");
		}
	}

	/**
	 * Initializes the UserManager instance through reflection
	 */
	private void initUserManagerCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method get = UserManager.class.getMethod("get", Context.class);
				get.setAccessible(true);
				get.invoke(null, this);
			} catch (Throwable ignored) {
				//ignored, we tried
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (int i = 0; i < this.callbacks.size(); i++) {
			this.callbacks.get(i).onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate() {
		instance = this;
		// Created on the main thread in onCreate, so posts from here go to the main looper;
		// runOnMainThread before this point fails with a null handler.
		mainHandler = new Handler();

		// Failures are swallowed because the reflective call is best effort and must not stop
		// startup.
		initUserManagerCompat();

		AsyncUtils.runWithContext(AndroidThreeTen::init, this);

		// Callbacks are added before super.onCreate so that onCreate2 below sees the full list.
		this.addCallbacks(this.callbacks);

		super.onCreate();

		for (int i = 0; i < this.callbacks.size(); i++) {
			this.callbacks.get(i).onCreate2();
		}
		// Older devices never get onOreoReady.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.notifyOreoCallbacks();
		}
		// The job manager is created off the main thread, so onJobManagerReady arrives on a
		// background thread and may come after onCreate2.
		AsyncUtils.runAsync(this::initJobManager);
	}

	private void notifyOreoCallbacks() {
		for (int i = 0; i < this.callbacks.size(); i++) {
			this.callbacks.get(i).onOreoReady();
		}
	}

	private void initJobManager() {
		JobManager jobManager = JobManager.create(this);
		try {
			// An IllegalArgumentException from any callback stops the remaining callbacks from
			// being notified.
			for (int i = 0; i < this.callbacks.size(); i++) {
				this.callbacks.get(i).onJobManagerReady(jobManager);
			}
		} catch (IllegalArgumentException ignored) {
		}
	}

	/**
	 * Subclasses that override this should call super, or no ContextRegistry is registered.
	 */
	protected void addCallbacks(List<AppCallbacks> callbacks) {
		//Add also a context registry
		callbacks.add(new ContextRegistry(this));
	}

	/**
	 * Thrown when a required AppCallbacks extension was never created in the application's
	 * onCreate.
	 */
	public static class MissingApplicationException extends RuntimeException {
		public MissingApplicationException(Class<? extends AppCallbacks> extensionClass) {
			super("The application class " + extensionClass.getSimpleName() + " couldn't be found! Be sure to add it on the Application onCreate() method!");
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		DebugLog.debug("BaseApplication", "onLowMemory");
		for (int i = 0; i < this.callbacks.size(); i++) {
			this.callbacks.get(i).onLowMemory();
		}
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
		for (int i = 0; i < this.callbacks.size(); i++) {
			this.callbacks.get(i).onTerminate2();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		DebugLog.debug("BaseApplication", "onTrimMemory(" + level + ")");
		for (int i = 0; i < this.callbacks.size(); i++) {
			this.callbacks.get(i).onTrimMemory(level);
		}
	}
}
