package com.galtenia.songs.levycohe;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service in this process; it holds the service weakly so a client cannot keep it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
