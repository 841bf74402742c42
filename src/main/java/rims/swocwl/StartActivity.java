/*
 * Startup screen flow. On Android M and later it first asks for storage, location and camera
 * permissions; once they are held it applies a stored language choice and loads cached data, then
 * starts a background `LoadMaster` task. That task's callback either goes to the version check
 * after a short delay or registers this device as a new terminal. A successful registration stores
 * the returned term, sets the AR measuring unit and then runs the same version check. The version
 * check reads the store listing, compares it with the installed version name, and ends at either
 * the store page or `GuideActivity`; every path finishes this activity.
 */
package rims.swocwl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.RUploadBaseRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterResponse;
import jp.solnono.rimsdao.util.ICallback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rims.swocwl.arlib.ARStageRenderer;
import rims.swocwl.fragments.dialog.MessageDialog;
import rims.swocwl.fragments.dialog.UpdateAppDialog;
import rims.swocwl.models.BS;
import rims.swocwl.utils.BSUtils;
import rims.swocwl.utils.DisplaySize;

/**
 * Entry activity whose static `sActivity` is live only between `init` and `onDestroy`; callbacks
 * and the setting button use it as the `Context`.
 */
public class StartActivity extends Activity {
	
	/**
	 * Ties the `requestPermissions` call in `onCreate` to the check in
	 * `onRequestPermissionsResult`; results with any other code skip the grant check and go
	 * straight to `init`.
	 */
	private final static int REQUEST_CODE = 985;
	
	/**
	 * Static reference assigned in `init` and cleared in `onDestroy`, so anything using it after
	 * the activity is destroyed gets null.
	 */
	private   static StartActivity 	sActivity = null;
	
	private ImageView  mImageViewLogo;
	private Button     mSettingBtn;
	
	/**
	 * Holds the resources configuration whose locale `init` replaced; it stays null when no
	 * language index is stored.
	 */
	public    Configuration mConfig;

	@Override
    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before `setContentView`, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_permission);
		// All three permissions are requested together if any one is missing, so `init` runs from
		// here only when the platform is below M or all three are already granted.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
				&& (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					                        Manifest.permission.ACCESS_FINE_LOCATION,
					                        Manifest.permission.CAMERA},
					REQUEST_CODE);
		} else {
			init();
		}
	}

	/**
	 * Runs only once permissions are settled. It must set the locale before inflating
	 * `activity_start` so the layout's strings resolve in the chosen language.
	 */
	private void init() {
		if(BS.getIns(this)!=null) {
			// Maps the stored index to a language code: 1 gives "en", 2 "ja", 3 "th", and any
			// other value gives "" so the device locale is left untouched.
			BS.getIns(this).sLocale = BS.getIns(this).sLocaleIndex == 1 ? "en" : (BS.getIns(this).sLocaleIndex == 2 ? "ja" : (BS.getIns(this).sLocaleIndex == 3 ? "th" : ""));
			if(!"".equals(BS.getIns(this).sLocale)) {
				mConfig = getResources().getConfiguration();
				mConfig.locale = new Locale(BS.getIns(this).sLocale);
				getResources().updateConfiguration(mConfig, null);
			}
		}
		// Replaces the permission layout with the real start layout; it comes after
		// `updateConfiguration` so text is loaded in the new locale.
		setContentView(R.layout.activity_start);
		setTitle(getString(R.string.app_short_name));

		sActivity = StartActivity.this;
		
		BS.getIns(this);
		
		mSettingBtn   = (Button) findViewById(R.id.init_setting_button);
		mSettingBtn.setOnClickListener(onSettingBtnClicked);
		DisplaySize.getDisplayHeight(this);
		DisplaySize.getDisplayWidth(this);

		// The setting button stays hidden until a new user registers successfully; `mCallback`
		// then makes it visible.
		mSettingBtn.setVisibility(View.GONE);
		try {
			//Load service
			BS.getIns(this).loadLocalMaster(this);

			//to get new service
			BS.getIns(this).new LoadMaster(this, new ICallback() {
				@Override
				public Object run(Object... params) {
					// An existing user skips registration and goes to the version check after a
					// 300 ms delay; otherwise the cached term, or a fresh one, is sent for
					// registration with username "user".
					if (BS.getIns(StartActivity.this).isUserExisted) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								startVersionCheck();
							}
						}, 300);
					} else {
						final Term term;
						if (BS.getIns(StartActivity.this).sTerm != null) {
							term = BS.getIns(StartActivity.this).sTerm;
						} else {
							term = new Term();
						}
						term.setUsername("user");
						registerNewUser(term);
					}
					return null;
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while loading the local cache or starting `LoadMaster` ends up here,
			// so the user sees only a short toast and stays on this screen.
			Toast.makeText(sActivity, R.string.cache_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					finish();
					return;
				}
			}
		}
		init();
	}

	private void loadIcon() {
		String url = RBaseRequest.sBaseUrl + "/image/logo.png";
		AsyncTask<Void, Void, BitmapDrawable> task = new AsyncTask<Void, Void, BitmapDrawable>() {

			@Override
			protected BitmapDrawable doInBackground(Void... params) {
				try {

					File f = new File(
							Environment.getExternalStorageDirectory()
									+ "/" + getPackageName() + "/"
									+ URLEncoder.encode(RBaseRequest.sBaseUrl, "UTF-8")
									+ "logo.png");

					if (!f.exists()) {
						URL u;
						u = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) u
								.openConnection();

						if (RUploadBaseRequest.bsUsernamePassword != null
								&& RUploadBaseRequest.bsUsernamePassword
								.length() > 0) {
							conn.setRequestProperty("charset", "utf-8");
							conn.setRequestProperty("Authorization", "Basic "
									+ RUploadBaseRequest.bsUsernamePassword);
						}

						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);
						conn.setInstanceFollowRedirects(true);

						InputStream is = conn.getInputStream();
						OutputStream os = new FileOutputStream(f);

						BSUtils.copyStream(is, os);
						os.close();
						conn.disconnect();
					}
					if (f.exists() && f.length() > 10) {
						Bitmap bmp = BitmapFactory
								.decodeFile(f.getAbsolutePath());
						if (bmp != null) {
							return new BitmapDrawable(getResources(),
									new FileInputStream(f));
						}
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(BitmapDrawable bmp) {
				if (bmp != null) {
					mImageViewLogo.setImageDrawable(bmp);
				} else {
					mImageViewLogo.setImageResource(R.drawable.indonesia_map_bg);
				}
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Opens `MasterLoginActivity` and finishes this activity, so pressing back from that screen
	 * does not return here.
	 */
	private OnClickListener onSettingBtnClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
				Intent intent = new Intent(sActivity, MasterLoginActivity.class);
				StartActivity.this.startActivity(intent);
				StartActivity.this.finish();
			
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onDestroy() {	
		sActivity = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
	}


	private void startNavigationActivity() {
		Intent intent = new Intent(sActivity, NavigationActivity.class);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String mes = extra.getString("GOTO");
			if (mes != null && "TSUHO".equals(mes)) {
				intent.putExtra("GOTO", "TSUHO");
			}
		}
		StartActivity.this.startActivity(intent);
		StartActivity.this.finish();
	}
	
	/**
	 * Each call starts a new `GetVersionCode` on the default serial executor; it is reached from
	 * the existing-user path or from `mCallback`.
	 */
	private void startVersionCheck() {
		new GetVersionCode().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 3:
			
			break;
		default:
			
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Sends the term to the server on a pool thread with the device's ANDROID_ID as its terminal
	 * id. Success continues through `mCallback`; failure shows a dialog that closes the app.
	 */
	private void registerNewUser(final Term user) {
		String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		user.setTermid(android_id);
		AsyncTask<Void, Void, RUserRegisterResponse> registerUserRequest = new AsyncTask<Void, Void, RUserRegisterResponse>() {

			@Override
			protected RUserRegisterResponse doInBackground(Void... params) {
				RUserRegisterRequest request = new RUserRegisterRequest();
				request.user = user;
				RUserRegisterResponse response;
				try {
					// Any exception from the post becomes a null response, so transport and
					// parsing errors take the same failure branch as an empty reply.
					response = request.post(RUserRegisterResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				
				return response;
			}

			@Override
			protected void onPostExecute(RUserRegisterResponse result) {

				// Success needs both a response and a term inside it; a response without a term is
				// treated as a failure.
				if (result != null && result.term != null) {
					BS.getIns(StartActivity.this).sTerm = result.term;
					// Defaults a missing unit to "cm" before it is cached and before the `equals`
					// checks below, which would otherwise throw on null.
					if (BS.getIns(StartActivity.this).sTerm.getUnit() == null) {
						BS.getIns(StartActivity.this).sTerm.setUnit("cm");
					}
					try {
						// If caching fails it is only logged, and the in-memory term is still used
						// for this session.
						BS.getIns(StartActivity.this).saveCache(result.term);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any unit other than "in" and "ft", including "cm", measures in centimetres.
					if (BS.getIns(StartActivity.this).sTerm.getUnit().equals("in")) {
						ARStageRenderer.sMeasureUnit = ARStageRenderer.MEASURE_UNIT_IN;
					} else if (BS.getIns(StartActivity.this).sTerm.getUnit().equals("ft")) {
						ARStageRenderer.sMeasureUnit = ARStageRenderer.MEASURE_UNIT_FT;
					} else {
						ARStageRenderer.sMeasureUnit = ARStageRenderer.MEASURE_UNIT_CM;

					}
					// Runs after the term and unit are in place, so the version check starts with
					// registration complete.
					if(mCallback!=null) {
		                mCallback.onFinishRegistered();
					}
				}else {
					// The message depends on the current connectivity: no active network gives the
					// network message, otherwise the data message. Both dialogs finish the
					// activity when dismissed.
					if (!StartActivity.checkNetWork(StartActivity.this)){
						String title   = StartActivity.this.getResources().getString(R.string.send_failed);
						String message = StartActivity.this.getResources().getString(R.string.failed_network_message);
						final MessageDialog messageDialog = new MessageDialog(StartActivity.this, title, message);
						messageDialog.show();
						messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								StartActivity.this.finish();
							}
						});
					}else{
						String title   = StartActivity.this.getResources().getString(R.string.send_failed);
						String message = StartActivity.this.getResources().getString(R.string.failed_data_message);
						final MessageDialog messageDialog = new MessageDialog(StartActivity.this, title, message);
						messageDialog.show();
						messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								StartActivity.this.finish();
							}
						});
					}
				}
			}
		};
		registerUserRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
     * Check network
     * @return 			true - network OK
     * 					false - network NG
     */
	public static boolean checkNetWork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available, so such a device gets the data
		// failure message rather than the network one.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Fetches the app's Google Play listing on a background thread and returns the version text
	 * found there, or null. `onPostExecute` then decides between the update dialog and
	 * `GuideActivity`.
	 */
	class GetVersionCode extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... voids) {
			String newVersion = null;
			try {
				// Requests the English listing with a 30-second timeout; any `IOException`,
				// including a timeout, is logged and leaves the result null.
				Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en")
						.timeout(30000)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com")
						.get();
				if (document != null) {
					// Every element whose own text contains "Current Version" is checked, and
					// `newVersion` is overwritten with each sibling's text, so the last sibling of
					// the last match is returned.
					Elements element = document.getElementsContainingOwnText("Current Version");
					for (Element ele : element) {
						if (ele.siblingElements() != null) {
							Elements sibElemets = ele.siblingElements();
							for (Element sibElemet : sibElemets) {
								newVersion = sibElemet.text();
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return newVersion;
		}

		@Override
		protected void onPostExecute(String onlineVersion) {
			super.onPostExecute(onlineVersion);
			// Starts as the online value so that, if the package lookup fails, both sides are
			// equal and no update is offered.
			String currentVersion = onlineVersion;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				currentVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (onlineVersion != null && !onlineVersion.isEmpty()) {
				// Versions compare number by number, so "2.9" against an online "2.10" shows the
				// update dialog, while equal values go straight to GuideActivity.
				if (isNewerVersion(onlineVersion, currentVersion)) {
					final UpdateAppDialog updateAppDialog = new UpdateAppDialog(StartActivity.this);
					updateAppDialog.show();
					updateAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// `isUpdate` is read when the dialog is dismissed. Choosing update
							// opens the store app and finishes; any other dismissal goes to
							// `GuideActivity`.
							if (updateAppDialog.isUpdate) {
								String appPackageName = getPackageName();
								try {
									// The market scheme needs a store app. Without one,
									// `ActivityNotFoundException` falls back to the https listing
									// in a browser.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
									StartActivity.this.finish();
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
									StartActivity.this.finish();
								}
							} else {
								Intent guideIntent = new Intent(StartActivity.this, GuideActivity.class);
								startActivity(guideIntent);
								StartActivity.this.finish();
							}
						}
					});
				} else {
					Intent guideIntent = new Intent(StartActivity.this, GuideActivity.class);
					startActivity(guideIntent);
					StartActivity.this.finish();
				}
			} else {
				// A page that could not be fetched or parsed gives null or empty, so start-up goes
				// on to `GuideActivity` without any update prompt.
				Intent guideIntent = new Intent(StartActivity.this, GuideActivity.class);
				startActivity(guideIntent);
				StartActivity.this.finish();
			}
		}
	}

	/**
	 * True when online is a later version than current, comparing the dot-separated numbers in
	 * turn (a missing one counts as 0). A version that is not all numbers is never later.
	 */
	private static boolean isNewerVersion(String online, String current) {
		// The regex escape is needed because `split` takes a pattern and a bare dot would match
		// every character; for example "2.10" becomes ["2", "10"].
		String[] on = online.trim().split("\\.");
		String[] cur = current.trim().split("\\.");
		try {
			// Runs to the longer length so that, for example, online "1.2" against current "1.2.1"
			// compares 0 with 1 at index 2 and returns false.
			for (int i = 0; i < Math.max(on.length, cur.length); i++) {
				int o = i < on.length ? Integer.parseInt(on[i]) : 0;
				int c = i < cur.length ? Integer.parseInt(cur[i]) : 0;
				if (o != c) {
					return o > c;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Called only after a successful registration. It reveals the setting button and then starts
	 * the version check, which may leave this screen.
	 */
	private OnUserRegisteredCallback mCallback = new OnUserRegisteredCallback() {

		@Override
		public void onFinishRegistered() {
			mSettingBtn.setVisibility(View.VISIBLE);
			startVersionCheck();
		}
	};
	/**
	 * Single-method hook that `registerNewUser` calls on success.
	 */
	public interface OnUserRegisteredCallback {
		public void onFinishRegistered();
	}
}
