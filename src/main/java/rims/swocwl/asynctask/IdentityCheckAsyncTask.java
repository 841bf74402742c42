/*
 * Runs a caller-supplied check with its lifecycle: onStartChecking on the UI thread before,
 * onIdentityCheckInBackground on the worker thread, then onFinishChecking with its result on the
 * UI thread. With a null callback nothing is called.
 */
package rims.swocwl.asynctask;

import android.os.AsyncTask;

public class IdentityCheckAsyncTask extends AsyncTask<Void, Void, Boolean>{

	private IdentityCheckerCallback mCallback;

	public IdentityCheckAsyncTask(IdentityCheckerCallback callback) {
		super();
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (mCallback != null) {
			mCallback.onStartChecking();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mCallback != null) {
			return mCallback.onIdentityCheckInBackground();
		}

		// Without a callback the check counts as failed.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.onFinishChecking(result);
		}
	}

	public interface IdentityCheckerCallback {
		void onStartChecking();
		boolean onIdentityCheckInBackground();
		void onFinishChecking(boolean result);
	}

}
