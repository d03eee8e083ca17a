/*
 * Generic in the service type, so a client in the same process casts the IBinder once and gets a
 * typed service, as AudioCacheTest does with AudioCacheApi.
 */
package com.draberen.Pecellele;

import android.os.Binder;

/**
 * A binder that hands out the service it was made with to clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
