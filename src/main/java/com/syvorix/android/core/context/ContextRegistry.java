/*
 * Application callback that only one instance may ever be made of: the constructor records itself
 * in a static field.
 */
package com.syvorix.android.core.context;

import android.content.Context;

import com.syvorix.android.core.app.AppCallbacks;
import com.syvorix.android.core.app.BaseApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContextRegistry extends AppCallbacks {

	private final List<WeakReference<Context>> contexts = new ArrayList<>();
	private final List<Object> observers = new ArrayList<>();

	private static ContextRegistry instance;

	public ContextRegistry(BaseApplication application) {
		super(application);
		// A second construction throws IllegalStateException and leaves the first instance
		// registered.
		if (instance != null)
			throw new IllegalStateException();
		instance = this;
	}


}
