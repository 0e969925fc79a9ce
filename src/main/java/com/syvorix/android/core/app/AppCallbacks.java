package com.syvorix.android.core.app;

import android.content.res.Configuration;

import com.evernote.android.job.JobManager;

//Callbacks to be implemented by an application extension that
//wants to be notified of application events such as creation, low memory ecc.
public class AppCallbacks {

	//Reference to the base application
	protected final BaseApplication application;

	/**
	 * Keeps the application so subclasses can reach it from every callback.
	 */
	public AppCallbacks(BaseApplication application) {
		this.application = application;
	}

	public void onTrimMemory(int level) {

	}

	public void onConfigurationChanged(Configuration configuration) {

	}

	//After the job manager is available
	public void onJobManagerReady(JobManager jobManager) {

	}

	//After the application onCreate()
	public void onCreate2() {

	}
	/**
	 * Runs after the application's own onTerminate.
	 */
	public void onTerminate2() {

	}
	public void onLowMemory() {

	}

	//Called during onCreate() on API 26 and above
	public void onOreoReady() {

	}
}
