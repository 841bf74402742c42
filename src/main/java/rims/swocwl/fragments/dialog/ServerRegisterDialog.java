/*
 * Manages a list of server entries (add, edit, delete) and switches the app to the chosen one. The
 * entries are copied from BS.getIns(mContext).mServerListHolder into mServers, which backs the
 * adapter. Every add, edit or delete saves the whole list through saveServerList. Clicking a row
 * stores it in mSelectedServer and enables Edit and Delete; onActivityCreated preselects the row
 * whose serverID matches the cached BSServer. OK with a selection runs deleteUser. Its background
 * step unregisters the device and clears cached term, gauge and marker data. Its main-thread step
 * then switches the server, empties the history table and restarts the app.
 */
package rims.swocwl.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.user.RUserDeleteRequest;
import jp.solnono.rimsdao.model.user.RUserResponse;

import rims.swocwl.BSVNApp;
import rims.swocwl.DatabaseHelper;
import rims.swocwl.R;
import rims.swocwl.models.BS;
import rims.swocwl.models.BSServer;
import rims.swocwl.models.HistoryDao;

public class ServerRegisterDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	public final static String TAG = "SERVER_SETTING_FRAGMENT";

	/**
	 * Stays null until a row is clicked, and is cleared when the last row is deleted; OK only
	 * switches servers while it is set.
	 */
	private BSServer mSelectedServer = null;
	/**
	 * The same list is given to the adapter and passed to saveServerList, so adapter changes and
	 * saved data stay in step.
	 */
	private List<BSServer> mServers = new ArrayList<BSServer>();

	private View mRootView;
	private Button mBtnEdit, mBtnDelete, mBtnAdd;
	private ListView mServerList;
	private ArrayAdapter<BSServer> mServerAdapter;

	private Context mContext;

	public ServerRegisterDialog() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateDialog, so mServers and mServerList are already filled.
		// performItemClick goes through onItemClick, which sets the selection and enables the
		// buttons.
		BSServer recent_server = BS.getIns(mContext).loadCache(BSServer.class);
		if (recent_server != null) {
			for (int i = 0; i < mServers.size(); i++) {
				if (mServers.get(i).serverID.equals(recent_server.serverID)) {
					mServerList.performItemClick(mServerList, i, 0);
					break;
				}
			}

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mRootView = View.inflate(getActivity(), R.layout.layout_fragment_dialog_server_setting, null);

		mBtnDelete = (Button) mRootView.findViewById(R.id.btnDelete);
		mBtnEdit = (Button) mRootView.findViewById(R.id.btnEdit);
		mBtnAdd = (Button) mRootView.findViewById(R.id.btnAdd);

		mBtnDelete.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);

		mServerList = (ListView) mRootView.findViewById(R.id.server_list);
		// The list object is new, but it holds the same BSServer objects, so an edit changes them
		// in place.
		for (BSServer server : BS.getIns(mContext).mServerListHolder) {
			mServers.add(server);
		}

		mServerAdapter = new ArrayAdapter<BSServer>(mContext, R.layout.bosai_simple_text_1, mServers) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused. New rows are inflated from gps_list_item and show only
				// nameEn.
				TextView view = (TextView) convertView;
				if (view == null) {
					view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.gps_list_item, parent, false);
				}
				BSServer item = mServers.get(position);
				if (item != null) {
					view.setText(item.nameEn);
				}
				return view;
			}
		};
		mServerList.setAdapter(mServerAdapter);
		mServerList.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext.getString(R.string.button_setting_server));
		builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if (mSelectedServer != null) {
					deleteUser();
				}
				dismiss();
			}
		});

		builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		});

		builder.setView(mRootView);
		return builder.create();
	}

	private void deleteUser() {
		AsyncTask<Void, Void, RUserResponse> deleteUserRequest = new AsyncTask<Void, Void, RUserResponse>() {

			@Override
			protected RUserResponse doInBackground(Void... params) {
				RUserDeleteRequest request = new RUserDeleteRequest();
				try {
					// A failed unregister request is only logged, and the local clean-up below
					// still runs.
					request.deviceId = BS.getIns(mContext).sTerm.getTermid();
					request.post(RUserResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// If any step in this block throws, the remaining clears in the block are
					// skipped, but the marker and preference steps below still run.
					BS.getIns(mContext).sTerm = null;
					BS.getIns(mContext).clearCache(Term.class);
					BS.getIns(mContext).clearCache(Gauge[].class, "water");
					BS.getIns(mContext).clearCache(Gauge[].class, "rain");
				} catch (Exception e) {
					e.printStackTrace();
				}
				//Delete cached marker files
				for(int i=0;i<=100;i++){
					// This covers the 101 names Marker0.dat through Marker100.dat; deleteFile just
					// returns false for a name that does not exist.
					mContext.deleteFile("Marker"+i+".dat");
				}
				SharedPreferences.Editor ed = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).edit();
		        //Reset saved water and rain positions
		        ed.putInt("WaterPos", 0);
		        ed.putInt("RainPos", 0);
		        // commit writes synchronously, which is acceptable here because this runs off the
		        // main thread.
		        ed.commit();
				return null;
			}

			@Override
			protected void onPostExecute(RUserResponse result) {
				// Runs on the main thread whatever the request returned; result is always null
				// here.
				BS.getIns(mContext).updateServer(mSelectedServer);
				if (DatabaseHelper.getInst(mContext).countOf(HistoryDao.class) >= 0) {
					DatabaseHelper.getInst(mContext).clearTable(HistoryDao.class);
				}
				BSVNApp.restartApp(mContext);
			}
		};
		deleteUserRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the end of mServers are ignored and leave the selection as it was.
		if (position < mServers.size()) {
			mSelectedServer = mServers.get(position);
			mBtnEdit.setEnabled(true);
			mBtnDelete.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == mBtnEdit || v == mBtnAdd) {
			final View serverView = View.inflate(getActivity(), R.layout.server_dialog_form, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(mContext.getString(v == mBtnAdd ? R.string.dialog_setting_server_add : R.string.dialog_setting_server_edit));
			// Add fills a fresh BSServer. Edit works on the selected object itself, so with
			// nothing selected server is null and the form is never shown.
			final BSServer server = v == mBtnAdd ? new BSServer() : mSelectedServer;
			if (server != null) {
				((EditText) serverView.findViewById(R.id.editNameEn)).setText(server.nameEn);
				((EditText) serverView.findViewById(R.id.editUsername)).setText(server.username);
				((EditText) serverView.findViewById(R.id.editPassword)).setText(server.password);
				((EditText) serverView.findViewById(R.id.editAddress)).setText(server.address);

				if (v == mBtnAdd) {
					// The new ID is the largest numeric serverID plus one, and IDs that do not
					// parse are skipped. For example, "1", "3" and "x" give "4", and an empty list
					// gives "1".
					int maxId = 0;
					for (BSServer sv : mServers) {
						try {
							int svId = Integer.parseInt(sv.serverID);
							if (svId > maxId)
								maxId = svId;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The ID is assigned before OK is pressed; if the form is cancelled, the new
					// object is simply dropped.
					server.serverID = "" + (maxId + 1);
				}

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						server.nameEn = ((EditText) serverView.findViewById(R.id.editNameEn)).getText().toString();
						server.username = ((EditText) serverView.findViewById(R.id.editUsername)).getText().toString();
						server.password = ((EditText) serverView.findViewById(R.id.editPassword)).getText().toString();
						server.address = ((EditText) serverView.findViewById(R.id.editAddress)).getText().toString();

						// With a blank address nothing is added and nothing is saved.
						if (server.address != null && server.address.length() != 0) {
							if (v == mBtnAdd) {
								// ArrayAdapter.add appends to its backing list, which is mServers.
								mServerAdapter.add(server);
							}

							mServerAdapter.notifyDataSetChanged();
							try {
								BS.getIns(mContext).saveServerList(mContext, mServers);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setView(serverView);
				builder.create().show();

			}
		} else if (v == mBtnDelete) {

			final AlertDialog alert = new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.message_setting_server_delete))
					.setTitle(mContext.getString(R.string.dialog_setting_server_delete)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// The index is taken before removal. With three servers, deleting
							// position 1 selects the former third entry; deleting position 2
							// leaves two entries, so 2 < 2 fails and the selection is cleared.
							int index = mServers.indexOf(mSelectedServer);

							mServers.remove(mSelectedServer);

							// The server that moved into the removed slot becomes the selection; after
							// the last one nothing is selected.
							if (index < mServers.size()) {// select next item
								mSelectedServer = mServers.get(index);
							} else {
								mSelectedServer = null;
								mBtnEdit.setEnabled(false);
								mBtnDelete.setEnabled(false);
							}

							try {
								BS.getIns(mContext).saveServerList(mContext, mServers);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The row was removed from mServers directly rather than through the
							// adapter, so the adapter must be told here.
							mServerAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(android.R.string.cancel, null).create();

			alert.show();
		}

	}

}
