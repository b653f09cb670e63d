/*
 * Stand-in for the OpenPGP provider API (org.openintents.openpgp), which no registry serves:
 * only the members the app calls. Binds to the provider app's service by package name; with no
 * provider app installed the bind fails and the callback hears of it. The request protocol and
 * its encryption come with issue 15.
 */
package org.openintents.openpgp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class OpenPgpServiceConnection {

	/** Told when the provider's service is bound, or why it could not be. */
	public interface OnBound {
		void onBound(IBinder service);

		void onError(Exception e);
	}

	private final Context context;
	private final String providerPackageName;
	private final OnBound callback;
	private IBinder service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = binder;
			if (callback != null) {
				callback.onBound(binder);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public OpenPgpServiceConnection(Context context, String providerPackageName, OnBound callback) {
		this.context = context;
		this.providerPackageName = providerPackageName;
		this.callback = callback;
	}

	public void bindToService() {
		Intent intent = new Intent("org.openintents.openpgp.IOpenPgpService");
		intent.setPackage(providerPackageName);
		boolean bound;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (RuntimeException e) {
			bound = false;
		}
		if (!bound && callback != null) {
			callback.onError(new Exception("OpenPGP provider " + providerPackageName + " not available"));
		}
	}

	public boolean isBound() {
		return service != null;
	}

	public IBinder getService() {
		return service;
	}
}
