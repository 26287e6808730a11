/*
 * Each execute call starts a new plain thread, with no pool, cancellation or result value.
 */
package lorrevel.corelib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the main thread.
 */
public abstract class BackgroundTask {
	public abstract void doInBackground() throws Exception;

	public void onPostExecute() {
	}

	public void execute() {
		// The handler targets the main looper, so execute may be called from any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doInBackground();
				} catch (Exception e) {
					// A failure is only printed; onPostExecute still runs and cannot tell a
					// failure from a success.
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute();
					}
				});
			}
		}).start();
	}
}
