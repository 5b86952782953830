package com.talrero.btsofflinemusic2020;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands out the service object itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
