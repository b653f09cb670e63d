/*
 * Receives the result of binding the OpenPGP provider service and only logs it under the tag
 * PgpCallback: success at debug level, and failure at error level with the exception's stack
 * trace.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import org.openintents.openpgp.util.OpenPgpServiceConnection;

/**
 * Bind callback of the shared OpenPGP connection (CalendarStore.getPgpApi).
 */
public class PgpCallback implements OpenPgpServiceConnection.OnBound {
	private final Context context;

	public PgpCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onBound(IBinder service) {
		Log.d("PgpCallback", "OpenPGP provider bound");
	}

	@Override
	public void onError(Exception e) {
		Log.e("PgpCallback", "OpenPGP provider not bound", e);
	}
}
