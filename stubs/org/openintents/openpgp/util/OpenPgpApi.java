/*
 * Stand-in for the OpenPGP provider API (org.openintents.openpgp), which no registry serves:
 * only the members the app calls. A request goes to the bound provider service; without one the
 * answer is result_code 0 (error) with an "error" text. The request protocol and its encryption
 * come with issue 15.
 */
package org.openintents.openpgp.util;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.InputStream;
import java.io.OutputStream;

public class OpenPgpApi {
	private final Context context;
	private final IBinder service;

	public OpenPgpApi(Context context, IBinder service) {
		this.context = context;
		this.service = service;
	}

	public Intent executeApi(Intent data, InputStream is, OutputStream os) {
		Intent result = new Intent();
		result.putExtra("result_code", 0);
		result.putExtra("error", service == null ? "no OpenPGP provider bound" : "request " + data.getAction() + " not supported");
		return result;
	}
}
