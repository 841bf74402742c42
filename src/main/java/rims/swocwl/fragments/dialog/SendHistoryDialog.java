/*
 * Shows sent-history records from the local database as a paged list inside an AlertDialog.
 * onCreateDialog binds an adapter to the histories list, installs a scroll listener and requests
 * the first page. loadMore queries one page of limit rows, ordered by measureDate with the
 * ascending flag set to false, on a thread pool, and onPostExecute appends the rows on the main
 * thread. The task field acts as a guard, so only one page load runs at a time. Each further page
 * starts when scrolling comes to rest with the last row visible.
 */
package rims.swocwl.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import rims.swocwl.DatabaseHelper;
import rims.swocwl.R;
import rims.swocwl.models.HistoryDao;
import rims.swocwl.views.SendHistoryItem;

public class SendHistoryDialog extends DialogFragment {

	public final static String TAG = "SendHistoryDialog";
	private Context mContext;
	/**
	 * Backing list of the adapter; rows are only ever appended to it, in onPostExecute.
	 */
	private List<HistoryDao> histories = new ArrayList<HistoryDao>();
	/**
	 * Advances by limit after each successful query, so pages start at 0, 10, 20 and so on.
	 */
	private Long offset = 0L;
	private Long limit = 10L;

	private AsyncTask<Void, Void, Void> task = null;

	private ListView mSentHistories;
	private SendHistoryItem mHeader;
	private ArrayAdapter<HistoryDao> mHistoriesAdapter;

	public SendHistoryDialog() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	private AbsListView.OnScrollListener onScrollListener() {
		return new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				final int itemCount = mSentHistories.getCount();
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int threshold = 1;
					// With threshold 1 this holds once the last row is visible. For example, with
					// 10 rows, a last visible position of 9 meets 10 - 1.
					if (mSentHistories.getLastVisiblePosition() >= itemCount - threshold) {
						Log.i(TAG, "loading more data");
						loadMore();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/**
	 * Loads the next page of histories in the background unless a load is already running.
	 */
	private void loadMore() {
		// The field is cleared again in onPostExecute, so scroll events that arrive while a page
		// is loading are dropped.
		if (task == null) {
			task = new AsyncTask<Void, Void, Void>() {
				private List<HistoryDao> more = new ArrayList<HistoryDao>();

				@Override
				protected Void doInBackground(Void... params) {
					try {
						more = DatabaseHelper.getInst(mContext).getDao().queryBuilder().orderBy("measureDate", false).limit(limit).offset(offset)
								.query();
						// If the query throws, offset stays put and more stays empty, so the next
						// scroll to the end retries the same page.
						offset = offset + limit;
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					// histories backs the adapter, so it changes here on the main thread, just
					// before the list is told.
					histories.addAll(more);
					mHistoriesAdapter.notifyDataSetChanged();
					task = null;
				};
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = View.inflate(mContext, R.layout.layout_fragment_dialog_histories, null);
		mSentHistories = (ListView) rootView.findViewById(R.id.sentHistories);
		mHeader = (SendHistoryItem) rootView.findViewById(R.id.sendHistoryHeader);
		mHeader.setHeader();
		// getView ignores convertView and inflates a fresh row each time, filling it from the
		// HistoryDao at that position.
		mHistoriesAdapter = new ArrayAdapter<HistoryDao>(mContext, R.layout.send_history_item, histories) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SendHistoryItem shi = (SendHistoryItem) View.inflate(mContext, R.layout.send_history_item, null);
				shi.setData(getItem(position));
				return shi;
			}
		};
		mSentHistories.setAdapter(mHistoriesAdapter);

		mSentHistories.setOnScrollListener(onScrollListener());
		// The first page is requested while the dialog is built, before any scrolling.
		loadMore();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.button_dialog_history_title));
		builder.setView(rootView);
		builder.setCancelable(true);
		// Passing null as the listener means OK only closes the dialog.
		builder.setPositiveButton(mContext.getString(android.R.string.ok), null);

		return builder.create();
	}

}
