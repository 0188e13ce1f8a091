/*
 * Callback the service calls, passing itself as the Context, when it finds a matching connection.
 */
package net.melvivio.ap.adbobserver;

import android.content.Context;

public interface OnAdbCheckListener {
	public abstract void onAdbConnection(Context con);
}
