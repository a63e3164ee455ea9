/*
 * A Binder that holds its service weakly, so a bound client does not keep the service alive; get()
 * may return null.
 */
package com.dralerio.marshmellosong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder returned by the app's services: clients read the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
