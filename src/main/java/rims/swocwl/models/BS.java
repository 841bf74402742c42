/*
 * Keeps all app state in one object built by getIns on the application context. The constructor
 * runs load, which must open the SharedPreferences first because every loadCache call reads
 * through sSetting. The chosen server goes into static fields of the request base classes, so
 * every later request goes to that address. Background work runs as two runnables on a main-looper
 * handler: mSendRunnable resends the kept observation every 30 s until the server accepts it, and
 * mPollRunnable asks for new reports every 30 s. Both check mSending or mPolling before
 * rescheduling, so the stop methods end a cycle even while a request is in flight.
 */
package rims.swocwl.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.DTO.GpsMock;
import jp.solnono.rimsdao.DTO.Rainfall;
import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.DTO.WaterLevel;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.RBaseResponse;
import jp.solnono.rimsdao.model.RUploadBaseRequest;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeRequest;
import jp.solnono.rimsdao.model.dg.RUploadDataGaugeResponse;
import jp.solnono.rimsdao.model.master.RGaugeListRequest;
import jp.solnono.rimsdao.model.master.RGaugeListResponse;
import jp.solnono.rimsdao.model.master.RGpsMockRequest;
import jp.solnono.rimsdao.model.master.RGpsMockResponse;
import jp.solnono.rimsdao.model.master.RRainfallRequest;
import jp.solnono.rimsdao.model.master.RRainfallResponse;
import jp.solnono.rimsdao.model.master.RWaterLevelRequest;
import jp.solnono.rimsdao.model.master.RWaterLevelResponse;
import jp.solnono.rimsdao.model.report.BSGetLastObservationRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoResponse;
import jp.solnono.rimsdao.util.ICallback;
import jp.solnono.rimsdao.util.JsonUtil;
import jp.solnono.rimsdao.util.Util;

import rims.swocwl.DatabaseHelper;
import rims.swocwl.GCMMessageActivty;
import rims.swocwl.R;
import rims.swocwl.arlib.ARStageRenderer;
import rims.swocwl.utils.BSUtils;
import rims.swocwl.utils.bitmap.ImageLoader;

/**
 * The app's model: settings, caches, the chosen server, the masters, sending kept observations in
 * the background and polling for new reports. One instance per process, on the application
 * context; getIns(null) returns it once it exists.
 */
public class BS {
    /**
     * Broadcast action sent once a kept observation has been accepted.
     */
    private static final String ACTION_SEND_COMPLETED = "rims.swocwl.broadcastreceiver.sendObservationCompleted";
    /**
     * Wait in milliseconds before resending after a failed photo upload or observation post.
     */
    private static final long SEND_RETRY_INTERVAL = 30000L;
    /**
     * Delay in milliseconds between polls, and also before the first poll.
     */
    private static final long POLL_INTERVAL = 30000L;

    private static BS sIns = null;

    private final Context mContext;
    private Handler mHandler;
    /**
     * True from startSendReportProcess until the send succeeds or stopSendMessage runs; it keeps
     * the runnable from being posted twice.
     */
    private boolean mSending = false;
    /**
     * True while a send task is in flight, so a runnable that fires meanwhile returns without
     * starting a second upload.
     */
    private boolean mSendBusy = false;
    private boolean mPolling = false;
    /**
     * Start of the next poll window. It is set on the first start and kept across pauseNotify, so
     * a resumed poll also covers the paused time.
     */
    private Date mLastPoll = null;
    /**
     * Ids of the reports found by the last poll; each poll replaces the set rather than adding to
     * it.
     */
    private Set<String> mPollSeen = new HashSet<String>();
    /**
     * Per-gauge observations in memory, backed in the settings under "obs:" plus the gauge id.
     */
    private final Map<String, DataGauge[]> mObservationCache = new ConcurrentHashMap<String, DataGauge[]>();

    public SharedPreferences sSetting;
    public int sLocaleIndex;
    public String sLocale = "";
    public Term sTerm;
    public boolean isUserExisted;
    public boolean isAutoGPS;
    public GpsMock sLocation;
    public GPSSetting gpsSetting;
    public List<Gauge> mWaterGauges = new ArrayList<Gauge>();
    public Gauge[] mMasterGaugeList;
    public Map<Integer, WaterLevel> mMasterWaters = new HashMap<Integer, WaterLevel>();
    public Map<Integer, Rainfall> mMasterRainfalls = new HashMap<Integer, Rainfall>();
    public GpsMock[] mGPSListHolder = new GpsMock[0];
    public List<BSServer> mServerListHolder;
    public Map<String, String> addressCacheds = new ConcurrentHashMap<String, String>();
    public ImageLoader sImageLoader;
    /**
     * The one observation waiting to be sent; null when nothing is pending.
     */
    public DataGauge remainDataGauge;
    public int startScreen;

    /**
     * The GPS fallback point of the settings screen; out of range until set.
     */
    public static class GPSSetting {
        @Expose
        public boolean gpsChecked = false;
        /**
         * 999 lies outside every valid latitude and longitude, so it marks a point that was never
         * set.
         */
        @Expose
        public double latitude = 999;
        @Expose
        public double longitude = 999;
    }

    /**
     * Returns null when called with a null context before any instance exists; the first call with
     * a real context builds the instance.
     */
    public static synchronized BS getIns(Context ctx) {
        if (sIns == null && ctx != null) {
            sIns = new BS(ctx.getApplicationContext());
        }
        return sIns;
    }

    private BS(Context context) {
        mContext = context;
        sImageLoader = new ImageLoader(context);
        // The app keeps its photos, the kept observation and the server logo here.
        new File(externalPath("")).mkdirs();
        load();
    }

    /**
     * Reads the settings, the server, the terminal and the masters from the local store.
     */
    private void load() {
        // Must come first, because every loadCache call below reads through sSetting.
        sSetting = mContext.getSharedPreferences("bs_setting", Context.MODE_PRIVATE);
        sLocaleIndex = sSetting.getInt(mContext.getString(R.string.setting_user_locale), 0);
        // These start over on each load, so clear() also drops the pending observation and the
        // registration flag until loadObservationQueue or LoadMaster sets them again.
        isUserExisted = false;
        remainDataGauge = null;
        startScreen = 0;

        // A server list saved by saveServerList wins over the one bundled in the assets.
        BSServer[] servers = loadCache(BSServer[].class, "list");
        if (servers == null) {
            servers = JsonUtil.fromJson(BSUtils.assetToString(mContext, "servers.json"), BSServer[].class);
        }
        mServerListHolder = new ArrayList<BSServer>(Arrays.asList(servers));
        // The server picked by updateServer, else the first one in the list.
        BSServer server = loadCache(BSServer.class);
        applyServer(server != null ? server : mServerListHolder.get(0));

        sTerm = loadCache(Term.class);
        if (sTerm == null) {
            sTerm = new Term();
        }
        sLocation = loadCache(GpsMock.class);
        // No saved location, or the preset with pid 0, means automatic GPS.
        isAutoGPS = sLocation == null || sLocation.getPid() == 0;
        loadGPSSetting();
        loadLocalMaster(mContext);
    }

    /**
     * Stops the background work and returns to what the local store holds.
     */
    public synchronized void clear() {
        // Stopping first keeps the runnables from rescheduling against the state that load is
        // about to reset.
        stopPollingMessage();
        stopSendMessage();
        mObservationCache.clear();
        addressCacheds.clear();
        load();
    }

    public void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public String getLang() {
        // A non-empty sLocale overrides the device language.
        if (sLocale != null && sLocale.length() > 0) {
            return sLocale;
        }
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    // ---- caches: JSON in the settings, keyed by class name and an optional key ----

    private String cacheKey(Class<?> clazz, String key) {
        // Example: Gauge[] with key "master" gives "cache:[Ljp.solnono.rimsdao.DTO.Gauge;:master",
        // because getName of an array class is its descriptor; without a key the ":" suffix is
        // left off.
        return "cache:" + clazz.getName() + (key == null ? "" : ":" + key);
    }

    public <T> T loadCache(Class<T> clazz) {
        return loadCache(clazz, null);
    }

    public <T> T loadCache(Class<T> clazz, String key) {
        // A missing key passes null to fromJson, which returns null, so callers treat an absent
        // value and an unreadable one alike.
        return JsonUtil.fromJson(sSetting.getString(cacheKey(clazz, key), null), clazz);
    }

    public void saveCache(Object obj) {
        saveCache(obj, null);
    }

    public void saveCache(Object obj, String key) {
        // The key comes from the runtime class of obj, so the value must be read back with exactly
        // that class. commit writes synchronously, so the value is stored when this returns.
        sSetting.edit().putString(cacheKey(obj.getClass(), key), JsonUtil.toJson(obj)).commit();
    }

    public void clearCache(Class<?> clazz) {
        clearCache(clazz, null);
    }

    public void clearCache(Class<?> clazz, String key) {
        sSetting.edit().remove(cacheKey(clazz, key)).commit();
    }

    // ---- server ----

    public void saveServerList(Context context, List<BSServer> servers) {
        mServerListHolder = new ArrayList<BSServer>(servers);
        // Converted to an array so the key matches loadCache(BSServer[].class, "list") in load.
        saveCache(servers.toArray(new BSServer[0]), "list");
    }

    /**
     * Makes the server the chosen one, now and on every later start.
     */
    public void updateServer(BSServer server) {
        // Saved before it is applied, so the next start's load picks the same server.
        saveCache(server);
        applyServer(server);
    }

    private void applyServer(BSServer server) {
        // Example: the address "srv/api " becomes "srv/api/", and a null address becomes "/".
        String url = server.address == null ? "" : server.address.trim();
        if (!url.endsWith("/")) {
            url += "/";
        }
        String auth = "";
        // The pair "username:password" is encoded in Base64 with NO_WRAP so it holds no line
        // break. A null password counts as empty, and no username gives an empty auth string.
        if (server.username != null && server.username.length() > 0) {
            String pair = server.username + ":" + (server.password == null ? "" : server.password);
            auth = Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP);
        }
        // Both request base classes get the same address and credentials, so plain and upload
        // requests reach the same server.
        RBaseRequest.sBaseUrl = url;
        RUploadBaseRequest.sBaseUrl = url;
        RBaseRequest.bsUsernamePassword = auth;
        RUploadBaseRequest.bsUsernamePassword = auth;
    }

    // ---- masters ----

    public void loadLocalMaster(Context context) {
        // Each setter ignores null, so a missing cache keeps the current master instead of
        // clearing it.
        setGauges(loadCache(Gauge[].class, "master"));
        setWaterLevels(loadCache(WaterLevel[].class));
        setRainfalls(loadCache(Rainfall[].class));
        GpsMock[] mocks = loadCache(GpsMock[].class);
        // Unlike the masters above, a missing preset list resets the presets to empty.
        mGPSListHolder = mocks != null ? mocks : new GpsMock[0];
    }

    private void setGauges(Gauge[] gauges) {
        if (gauges == null) {
            return;
        }
        List<Gauge> water = new ArrayList<Gauge>();
        for (Gauge gauge : gauges) {
            // Type 1 marks a water-level gauge. Only those go to mWaterGauges, while
            // mMasterGaugeList keeps every gauge.
            if (gauge.getType() == 1) {
                water.add(gauge);
            }
        }
        mMasterGaugeList = gauges;
        mWaterGauges = water;
    }

    private void setWaterLevels(WaterLevel[] levels) {
        if (levels == null) {
            return;
        }
        Map<Integer, WaterLevel> map = new HashMap<Integer, WaterLevel>();
        for (WaterLevel level : levels) {
            // Keyed by level; if a level appears twice, the last one in the array is kept.
            map.put(level.getLevel(), level);
        }
        mMasterWaters = map;
    }

    private void setRainfalls(Rainfall[] rainfalls) {
        if (rainfalls == null) {
            return;
        }
        Map<Integer, Rainfall> map = new HashMap<Integer, Rainfall>();
        for (Rainfall rainfall : rainfalls) {
            map.put(rainfall.getLevel(), rainfall);
        }
        mMasterRainfalls = map;
    }

    /**
     * A term without a unit measures in "cm"; the AR measurement takes the term's unit, as
     * StartActivity sets it after registering.
     */
    public void applyUnit(Term term) {
        // Sets "cm" on the term itself when it has none, so later reads of its unit see the value.
        if (term.getUnit() == null) {
            term.setUnit("cm");
        }
        // Any unit other than "in" or "ft" falls back to centimetres.
        if (term.getUnit().equals("in")) {
            ARStageRenderer.sMeasureUnit = ARStageRenderer.MEASURE_UNIT_IN;
        } else if (term.getUnit().equals("ft")) {
            ARStageRenderer.sMeasureUnit = ARStageRenderer.MEASURE_UNIT_FT;
        } else {
            ARStageRenderer.sMeasureUnit = ARStageRenderer.MEASURE_UNIT_CM;
        }
    }

    /**
     * Fetches the terminal and the masters; each request stands alone, a failed one keeps what
     * was loaded before. The callback runs once on the UI thread, also when requests fail.
     */
    public class LoadMaster extends AsyncTask<Void, Void, Void> {
        private final Context mTaskContext;
        private final ICallback mCallback;
        private RUserGetInfoResponse mUser;
        private RGaugeListResponse mGauges;
        private RWaterLevelResponse mWaters;
        private RRainfallResponse mRainfalls;
        private RGpsMockResponse mMocks;

        public LoadMaster(Context context, ICallback callback) {
            mTaskContext = context;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            RUserGetInfoRequest request = new RUserGetInfoRequest();
            // The terminal is looked up by the device's ANDROID_ID, the same id UserRegisterDialog
            // registers.
            request.termid = Settings.Secure.getString(mTaskContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            mUser = fetch(request, RUserGetInfoResponse.class);
            mGauges = fetch(new RGaugeListRequest(), RGaugeListResponse.class);
            if (mGauges != null && mGauges.gauges != null) {
                // Saved under "master", the key loadLocalMaster reads gauges from.
                saveCache(mGauges.gauges, "master");
            }
            mWaters = fetch(new RWaterLevelRequest(), RWaterLevelResponse.class);
            if (mWaters != null && mWaters.waterLevels != null) {
                saveCache(mWaters.waterLevels);
            }
            mRainfalls = fetch(new RRainfallRequest(), RRainfallResponse.class);
            if (mRainfalls != null && mRainfalls.rainfalls != null) {
                saveCache(mRainfalls.rainfalls);
            }
            mMocks = fetch(new RGpsMockRequest(), RGpsMockResponse.class);
            if (mMocks != null && mMocks.gpsMocks != null) {
                saveCache(mMocks.gpsMocks);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty terms array marks the terminal as unregistered, while a failed request
            // leaves isUserExisted as it was. The first term is taken as this terminal's.
            if (mUser != null && mUser.terms != null) {
                isUserExisted = mUser.terms.length > 0;
                if (isUserExisted) {
                    sTerm = mUser.terms[0];
                    applyUnit(sTerm);
                    saveCache(sTerm);
                }
            }
            if (mGauges != null) {
                setGauges(mGauges.gauges);
            }
            if (mWaters != null) {
                setWaterLevels(mWaters.waterLevels);
            }
            if (mRainfalls != null) {
                setRainfalls(mRainfalls.rainfalls);
            }
            // Checked here because the presets are assigned directly, not through a setter that
            // ignores null.
            if (mMocks != null && mMocks.gpsMocks != null) {
                mGPSListHolder = mMocks.gpsMocks;
            }
            if (mCallback != null) {
                mCallback.run();
            }
        }
    }

    /**
     * Sends one observation (api/uploaddg_v2) and stamps its history row, if the report screen
     * wrote one, with the send time. mAfter gets the response, or null on failure.
     */
    public static class SendDGTask extends AsyncTask<DataGauge, Void, RUploadDataGaugeResponse> {
        private final DataGauge mObservation;
        public ICallback mBefore;
        public ICallback mAfter;

        public SendDGTask(Context context, DataGauge observation) {
            mObservation = observation;
        }

        @Override
        protected void onPreExecute() {
            if (mBefore != null) {
                mBefore.run();
            }
        }

        @Override
        protected RUploadDataGaugeResponse doInBackground(DataGauge... params) {
            // Posts the observation given to the constructor; the arguments passed to execute are
            // not used.
            RUploadDataGaugeResponse response = postObservation(mObservation);
            if (response != null) {
                try {
                    // Reaches the context through the BS instance, so getIns must have run with a
                    // context before this task executes.
                    Dao<HistoryDao, Long> dao = DatabaseHelper.getInst(sIns.mContext).getDao();
                    // History rows are keyed by measureTime, so a row is found only if one was
                    // written with this observation's time.
                    HistoryDao history = dao.queryForId(mObservation.getMeasureTime());
                    if (history != null) {
                        history.sendDate = System.currentTimeMillis();
                        dao.update(history);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(RUploadDataGaugeResponse response) {
            if (mAfter != null) {
                mAfter.run(response);
            }
        }
    }

    /**
     * @return the server's reply, or null when the send failed or the reply holds no observation
     */
    private static RUploadDataGaugeResponse postObservation(DataGauge observation) {
        RUploadDataGaugeRequest request = new RUploadDataGaugeRequest();
        request.dataGauge = observation;
        RUploadDataGaugeResponse response = fetch(request, RUploadDataGaugeResponse.class);
        // A reply without dataGauge counts as a failure, so callers can read response.dataGauge
        // without checking it for null.
        return response != null && response.dataGauge != null ? response : null;
    }

    /**
     * @return the reply, or null when the request fails
     */
    private static <T extends RBaseResponse> T fetch(RBaseRequest request, Class<T> clazz) {
        try {
            // Any exception, whether from the network or from parsing, becomes null after its
            // stack trace is logged.
            return request.post(clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- sending later: the observation and its photo are kept under the external folder ----

    private String externalPath(String name) {
        // Example: externalPath("observations.txt") gives <external
        // storage>/<package>/observations.txt, and an empty name gives the folder with a trailing
        // slash.
        return Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName() + "/" + name;
    }

    private void keepObservation() {
        try {
            // Overwrites any earlier file, so only one observation is kept at a time.
            FileOutputStream out = new FileOutputStream(externalPath("observations.txt"));
            out.write(JsonUtil.toJson(remainDataGauge).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            // A failed write is only logged, and the observation then lives only in memory.
            e.printStackTrace();
        }
    }

    /**
     * Keeps remainDataGauge, so a restart resumes it, and starts sending it.
     */
    public void startSendDGProcess() {
        if (remainDataGauge != null) {
            // Written before sending, so a restart during the send can still resume it through
            // loadObservationQueue.
            keepObservation();
        }
        startSendReportProcess();
    }

    /**
     * Reads back an observation kept by an earlier run.
     */
    public BS loadObservationQueue(Context context) {
        File file = new File(externalPath("observations.txt"));
        // An observation already in memory wins over the file. An unreadable file leaves
        // remainDataGauge null.
        if (remainDataGauge == null && file.exists()) {
            try {
                remainDataGauge = JsonUtil.fromJson(Util.stream2String(new FileInputStream(file)), DataGauge.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns this so a call can chain into another BS method.
        return this;
    }

    public void startSendReportProcess() {
        // The handler must exist before the runnable is posted.
        initHandler();
        // mSending keeps a second call from posting the runnable again while a send cycle is
        // active.
        if (!mSending && remainDataGauge != null) {
            mSending = true;
            mHandler.post(mSendRunnable);
        }
    }

    public void stopSendMessage() {
        mSending = false;
        if (mHandler != null) {
            // Removes only a pending retry. A send already in flight still finishes, but with
            // mSending false it won't reschedule after a failure.
            mHandler.removeCallbacks(mSendRunnable);
        }
    }

    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            // Read once, so the whole cycle works on the same object even if remainDataGauge is
            // replaced meanwhile.
            final DataGauge observation = remainDataGauge;
            if (!mSending || mSendBusy) {
                return;
            }
            if (observation == null) {
                mSending = false;
                return;
            }
            mSendBusy = true;
            new AsyncTask<Void, Void, RUploadDataGaugeResponse>() {
                @Override
                protected RUploadDataGaugeResponse doInBackground(Void... params) {
                    File photo = new File(externalPath("obsrv_image.png"));
                    // The photo goes up first, but only when the observation has no file name yet
                    // and the photo file exists. A failed upload ends this attempt before the
                    // observation is posted.
                    if (observation.getPicfname() == null && photo.exists()) {
                        try {
                            RUploadFileRequest request = new RUploadFileRequest();
                            request.termid = sTerm.getTermid();
                            request.uploadTarget = photo.getAbsolutePath();
                            RUploadFileResponse response = request.postFile(RUploadFileResponse.class);
                            if (response == null || response.filename == null) {
                                return null;
                            }
                            // Set on the in-memory object, so a retry after a failed observation
                            // post does not upload the photo again.
                            observation.setPicfname(response.filename);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    return postObservation(observation);
                }

                @Override
                protected void onPostExecute(RUploadDataGaugeResponse response) {
                    // Cleared first so the next runnable can start a new task.
                    mSendBusy = false;
                    if (response == null) {
                        if (mSending) {
                            mHandler.postDelayed(mSendRunnable, SEND_RETRY_INTERVAL);
                        }
                        return;
                    }
                    // Both kept files are deleted only after the server has accepted the
                    // observation.
                    new File(externalPath("obsrv_image.png")).delete();
                    new File(externalPath("observations.txt")).delete();
                    // Cleared only if no newer observation replaced this one while the send ran.
                    if (remainDataGauge == observation) {
                        remainDataGauge = null;
                    }
                    mSending = false;
                    // The server's creation time is copied in before the observation goes out with
                    // the broadcast.
                    observation.setCreatedate(response.dataGauge.getCreatedate());
                    Intent intent = new Intent(ACTION_SEND_COMPLETED);
                    // setPackage limits the broadcast to this app's receivers.
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("Observation", JsonUtil.toJson(observation));
                    mContext.sendBroadcast(intent);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    // ---- polling for reports that other terminals sent on the chosen water gauges ----

    public void startPollingMessage() {
        initHandler();
        if (!mPolling) {
            mPolling = true;
            if (mLastPoll == null) {
                // Only the first start sets the window. After pauseNotify the old start is kept,
                // so reports made during the pause are still found.
                mLastPoll = new Date();
            }
            // The first poll runs one interval after the start, not at once.
            mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
        }
    }

    public void pauseNotify(Context context) {
        mPolling = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mPollRunnable);
        }
    }

    public void stopPollingMessage() {
        pauseNotify(mContext);
        // Unlike pauseNotify, this makes the next start open a fresh window from that moment.
        mLastPoll = null;
    }

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // The chosen water gauges are read from the cache under "water". With none cached the
            // request loop is skipped, but the poll still reschedules.
            final Gauge[] gauges = loadCache(Gauge[].class, "water");
            // fromDate goes out in whole seconds: the window reaches one second back, and the
            // reports the last poll saw are skipped.
            final Date from = new Date(mLastPoll.getTime() - 1000);
            // Captured on the UI thread; the background loop only reads seen and only writes
            // found, which onPostExecute then installs.
            final Set<String> seen = mPollSeen;
            final Set<String> found = new HashSet<String>();
            final String termid = sTerm.getTermid();
            // The next window starts when this poll starts. Example: this poll starts at 60000 ms,
            // so the next asks from 59000. A report created at 59500 falls in both windows, but it
            // is in found this time and so is skipped next time.
            mLastPoll = new Date();
            new AsyncTask<Void, Void, DataGauge>() {
                @Override
                protected DataGauge doInBackground(Void... params) {
                    DataGauge newest = null;
                    for (int i = 0; gauges != null && i < gauges.length; i++) {
                        BSGetLastObservationRequest request = new BSGetLastObservationRequest();
                        request.gaugeId = gauges[i].getId();
                        request.type = gauges[i].getType();
                        request.fromDate = from;
                        RLoadDGResponse response = fetch(request, RLoadDGResponse.class);
                        for (int j = 0; response != null && response.dataGauges != null && j < response.dataGauges.length; j++) {
                            DataGauge report = response.dataGauges[j];
                            found.add(report.getId());
                            // A report without a termid counts as another terminal's, and this
                            // terminal's own reports are never raised.
                            boolean other = report.getTermid() == null || !report.getTermid().equals(termid);
                            // Among unseen reports from other terminals, the one with the latest
                            // createdate across all gauges wins, and only that one is shown.
                            if (other && !seen.contains(report.getId())
                                    && (newest == null || report.getCreatedate().after(newest.getCreatedate()))) {
                                newest = report;
                            }
                        }
                    }
                    return newest;
                }

                @Override
                protected void onPostExecute(DataGauge report) {
                    // Replaced even when polling has stopped, so a later start still skips these
                    // reports.
                    mPollSeen = found;
                    // Checked again because pauseNotify may have run while the requests were out.
                    if (report != null && mPolling) {
                        Intent intent = new Intent(mContext, GCMMessageActivty.class);
                        // NEW_TASK is required because mContext is the application context, not an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("report", JsonUtil.toJson(report));
                        mContext.startActivity(intent);
                    }
                    if (mPolling) {
                        // Removing first leaves only one poll pending if startPollingMessage
                        // posted another while this one ran.
                        mHandler.removeCallbacks(mPollRunnable);
                        mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    // ---- GPS ----

    public void loadGPSSetting() {
        GPSSetting setting = loadCache(GPSSetting.class);
        // Without a saved setting the defaults apply: unchecked, with 999 for both coordinates.
        gpsSetting = setting != null ? setting : new GPSSetting();
    }

    public void saveGPSSetting() {
        saveCache(gpsSetting);
    }

    public void setGPSLocation(Context context, GpsMock location, boolean isAuto) {
        // Saved under the GpsMock class key, the same one load reads to restore sLocation.
        saveCache(location);
        sLocation = location;
        isAutoGPS = isAuto;
    }

    // ---- observations per gauge, for the map when offline ----

    public void updateObservationCache(DataGauge[] dataGauges) {
        if (dataGauges == null) {
            return;
        }
        // LinkedHashMap keeps gauges in the order first seen, and each gauge's observations in
        // input order.
        Map<String, List<DataGauge>> byGauge = new LinkedHashMap<String, List<DataGauge>>();
        for (DataGauge observation : dataGauges) {
            List<DataGauge> list = byGauge.get(observation.getGaugeid());
            if (list == null) {
                list = new ArrayList<DataGauge>();
                byGauge.put(observation.getGaugeid(), list);
            }
            list.add(observation);
        }
        for (Map.Entry<String, List<DataGauge>> entry : byGauge.entrySet()) {
            // Observations without a gauge id are grouped under null and dropped here, since the
            // ConcurrentHashMap cannot hold a null key.
            if (entry.getKey() != null) {
                DataGauge[] observations = entry.getValue().toArray(new DataGauge[0]);
                // Replaces the gauge's earlier list; gauges absent from the input keep their old
                // entries.
                mObservationCache.put(entry.getKey(), observations);
                saveCache(observations, "obs:" + entry.getKey());
            }
        }
    }

    /**
     * @return the gauge's cached observations, newest first, or null
     */
    public RLoadDGResponse getObservationCacheByGauge(String gaugeId) {
        // A null id returns null at once. Otherwise memory is tried first, then the settings.
        DataGauge[] observations = gaugeId == null ? null : mObservationCache.get(gaugeId);
        if (observations == null && gaugeId != null) {
            // What is read from the settings is not put back into memory, so each miss reads the
            // settings again.
            observations = loadCache(DataGauge[].class, "obs:" + gaugeId);
        }
        if (observations == null) {
            return null;
        }
        RLoadDGResponse response = new RLoadDGResponse();
        response.dataGauges = observations;
        return response;
    }
}
