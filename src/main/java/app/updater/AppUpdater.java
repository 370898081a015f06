/*
 * Keeps managed apps up to date on the device. runUpdateCheck drops queue entries whose version is
 * now installed, merges the server's app list with installed versions and an approval list into a
 * persisted download queue, then schedules each entry on a Fetch downloader built over OkHttp.
 * Fetch listener callbacks send finished or failed tasks to onDownloadFinished, which checks the
 * MD5 and signatures and then installs through the controller plugin, the device-owner API, or a
 * notification asking the user. The singleton, the downloader, the queue in AppDownloadsDao
 * (matched by AppDetail equality) and an in-memory map of failure times are shared by all methods.
 * init must have built the downloader before any download call; reset rebuilds it.
 */
package app.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.data.json.JsonCodec;
import app.device.DeviceInfoUtils;
import app.device.sync.DeviceSync;
import app.installer.util.HashUtils;
import app.installer.util.NotificationHelper;
import app.installer.util.PermissionUtils;
import core.logging.Logger;
import app.prefs.PreferencesUtility;
import app.remote.actions.ConnectionManager;
import io.fieldx.app.devices.R;

import com.tonyodev.fetch2.AbstractFetchGroupListener;
import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchGroup;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Extras;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import io.fieldx.api.device.dao.AppDownloadsDao;
import io.fieldx.api.device.dao.AuditLogsDao;
import io.fieldx.api.device.model.AppDetail;
import io.fieldx.api.device.model.DeviceAuditLog;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.api.services.AllInOneService;
import io.fieldx.lib.ControllerRouter;
import io.fieldx.lib.FieldXLibrary;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Only one instance exists per process, obtained through getInstance; every method works on the
 * downloader and the context captured when it was built.
 */
public class AppUpdater {


	private static AppUpdater instance;
	/**
	 * Guards setupDownloader so that repeated init calls keep the existing downloader; reset and
	 * markUninitialized clear it so the next setup builds a new one.
	 */
	private boolean initialized  = false;

	/**
	 * Maps a package name to the SystemClock.uptimeMillis value of its last failed attempt. It
	 * lives only in memory, so a process restart forgets every cooldown.
	 */
	private Map<String, Long> lastDownloadTimes = new HashMap<>();

	private Context context;

	/**
	 * Assigned by setupDownloader, or by the library default instance when setup throws; all queue
	 * operations and callbacks go through it.
	 */
	Fetch downloader;
	/**
	 * Stays null unless the config flag app_AppUpdaterShowDownloadProgress was "true" when
	 * setupDownloader ran; showProgressNotification checks it before posting anything.
	 */
	private DefaultFetchNotificationManager progressNotifier = null;


	/**
	 * Undoes a queued download after its package has been installed: it deletes the file and the
	 * Fetch task, grants runtime permissions if requested, and clears the notification. It returns
	 * false on any exception, so callers that test the result keep the queue entry.
	 */
	private boolean discardDownload(AppDetail app){
		try {
			if (StringUtils.isNotEmpty(app.getDownloadedFilePath())) {
				File downloadedFile = new File(app.getDownloadedFilePath());
				if (downloadedFile.exists()) downloadedFile.delete();
			}

			// downloadProgress holds the Fetch request id that enqueueDownload's success callback
			// stored, so 0 means the entry was never accepted by the downloader.
			if (app.getDownloadProgress() > 0) {
				downloader.delete((int)app.getDownloadProgress());
			}

			// discardDownload is reached once the package is installed, so the permission grant
			// here targets the freshly installed app.
			if (app.isAutoGrantPerms()) {
				Map<String, Object> params = new HashMap<>();
				params.put("packageName", app.getPackageName());

				ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.GRANT_RUNTIME_PERMISSIONS, params);
			}

			// cancel the notification
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(app.hashCode());

			return true;
		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
		}
		return false;

	}

	/**
	 * The task tag is the package name set in enqueueDownload. Unknown or unapproved tasks and
	 * failed downloads all fall through to delete the Fetch task. A success hands off to
	 * installApp and returns early, because installApp deletes the task itself on every path that
	 * finishes.
	 */
	private void onDownloadFinished(Download task, boolean failed){
		String tag = task.getTag();
		Set<AppDetail> apps = AppDownloadsDao.getAll(context);
		AppDetail app;

		// This lookup only finds the entry if AppDetail equality holds for an instance built from
		// the package name alone.
		if (!apps.contains(new AppDetail(tag))){
			Logger.error(AppUpdater.class, "We no longer have this app. Yet this is downloaded. " + tag);
		}
		else {

			// Fetches the stored instance rather than the probe, so persisted fields such as the
			// MD5 and the flags reach the install step.
			app = findMatching(apps, new AppDetail(tag));

			// check if we ignore this package name
			if (!isApproved(app)) {
				Logger.info(AppUpdater.class, "This app shouldn't been downloaded at all. " + app.getPackageName());
			} else if (failed) {
				// redownload later
				recordDownloadTime(app);
				showProgressNotification(app, "Error downloading App. Please check your Internet connectivity.", true);
				AuditLogsDao.add(context, "Error downloading file. Retry after 2h. App: " + app.getPackageName(), "app_updater", DeviceAuditLog.Priority.ERROR);
			} else {

				File apkFile = new File(task.getFile());

				try {
					installApp(app, task);
				} catch (Exception e) {
					Logger.exception(AppUpdater.class, e);
					showProgressNotification(app, "Error installing app. Contact administrator", true);
					AuditLogsDao.add(context, "Error installing app: " + app.getPackageName() + " at location " + apkFile.getAbsolutePath(), "app_updater", DeviceAuditLog.Priority.ERROR);
				}

				// Skips the delete at the end, since installApp either removed the task or kept it
				// for the user-prompt path.
				return;
			}
		}

		downloader.delete(task.getId());

	}

	/**
	 * Catches tasks that completed while no listener handled them. The query is asynchronous, so
	 * the install path runs on the callback's thread after this method has returned.
	 */
	private void resumeCompleted(AppDetail app){
		downloader.getDownloadsWithTag(app.getPackageName(), tasks -> {

			for (Download task : tasks) {
				Status status = task.getStatus();

				switch (status) {
					case COMPLETED:
						onDownloadFinished(task, false);
						break;
				}

			}

		});
	}

	/**
	 * Rebuilds the persisted queue. It drops unapproved server entries, cancels queued entries the
	 * server no longer lists, and then decides per fetched app whether to keep, replace or add the
	 * entry. The final set overwrites the stored queue in one save.
	 */
	private void processAvailableApps(boolean forceDownload) {

		List<AppDetail> installedApps = InstalledApps.list(context);
		List<AppDetail> fetchedApps = DeviceSync.fetchAppUpdates(context, forceDownload);


		String skipList = "";
		Iterator<AppDetail> fit = fetchedApps.iterator();
		while (fit.hasNext()) {
			AppDetail fetchedApp = fit.next();

			// Removing through the iterator keeps the loop valid, and unapproved apps never reach
			// the queue below.
			if (!isApproved(fetchedApp)) {
				skipList += fetchedApp.getPackageName() + ", ";
				fit.remove();
			}
		}

		// The joined list is compared with the stored copy, so the audit entry is written only
		// when the skipped set changes; for example "a, b, " on two runs in a row logs only once.
		if (skipList.length() > 0) {
			String prefSkipList = PreferencesUtility.getString2(context, "skipList", null);

			if (!StringUtils.equals(prefSkipList, skipList)) {
				PreferencesUtility.putString2(context, "skipList", skipList);

				Logger.info(AppUpdater.class, "Skipping as it's not in Approved list for the user: " + skipList);
				AuditLogsDao.add(context, "Skipping as it's not in Approved list for the user: " + skipList, "app_updater");
			}
		}

		// see which we can remove
		Set<AppDetail> futureQueue = new HashSet<>();
		Set<AppDetail> downloadedApps = AppDownloadsDao.getAll(context);
		Iterator<AppDetail> pit = downloadedApps.iterator();

		while (pit.hasNext()) {
			AppDetail previousApp = pit.next();

			// A queued entry that the server no longer lists is cancelled in Fetch and removed
			// from the set that is saved at the end.
			if (!fetchedApps.contains(previousApp)) {
				// clean up the download
				cancelDownloads(previousApp);
				pit.remove();
				continue;
			}

			resumeCompleted(previousApp);

		}

		futureQueue.addAll(downloadedApps);

		// Four cases. An app that is not installed falls through and is queued as a new install. A
		// queued app with the same MD5 is kept. A queued app with a different MD5 is cancelled and
		// re-added. An installed app that is not queued is added only when its version is newer.
		for (AppDetail app : fetchedApps) {
			// indexOf relies on AppDetail equality, the same matching that the queue set uses.
			int existingIndex = installedApps.indexOf(app);

			if (existingIndex < 0) {
				Logger.info(AppUpdater.class, "App not installed -  " + app.getPackageName());
			}
			// if we are already scheduled to download it, then check if we really need to redownload it
			else if (futureQueue.contains(app)) {

				// check what we queued and this app are same or not
				AppDetail previousApp = findMatching(futureQueue, app);
				// The case-insensitive comparison treats two null hashes as equal, so entries with
				// no MD5 are kept as they are.
				if (StringUtils.equalsIgnoreCase(app.getMd5(), previousApp.getMd5())) {
					// well we already planned to download this one.
					// Nothing to do here. We just keep the downloadedApp
				} else {

					// lets cancel the download and retry..
					cancelDownloads(previousApp);

					// Removing the old instance first lets the add at the bottom store the fetched
					// one, which carries the new MD5 and URL.
					futureQueue.remove(previousApp);
				}
			} else {

				// For example, installed versionCode 40 and fetched 41 queues the update, while a
				// fetched 40 or lower is ignored.
				AppDetail existingApp = installedApps.get(existingIndex);
				// compare version of installed apps with the one in sync
				if (app.getVersionCode() <= existingApp.getVersionCode()) {
					// not interested in the older or same version
				} else {
					futureQueue.add(app);
					String jsonApp = JsonCodec.toJson(app);
					Logger.info(AppUpdater.class, "Found an Update: " + jsonApp);
				}

				continue;
			}

			// HashSet.add leaves an equal element that is already present in place, so in the
			// same-MD5 case the queued instance, with its stored download id, survives.
			futureQueue.add(app);
		}

		AppDownloadsDao.save(context, futureQueue);

	}

	/**
	 * Drops queue entries whose versionCode exactly equals the installed one. For example, queued
	 * 41 with 41 installed is discarded, but with 42 installed the entry stays until
	 * processAvailableApps cancels it.
	 */
	private void cleanUpInstalled() {
		Set<AppDetail> downloadedApps = AppDownloadsDao.getAll(context);
		List<AppDetail> installedApps = InstalledApps.list(context);

		Iterator<AppDetail> dIt = downloadedApps.iterator();

		// check which of these we can safely remove
		while (dIt.hasNext()) {
			AppDetail dApp = dIt.next();

			// has this been installed?  do cleanup
			int index = installedApps.indexOf(dApp);

			if (index < 0) {
				// lets keep it.. as we haven't installed it yet
			} else {
				AppDetail iApp = installedApps.get(index);
				if (dApp.getVersionCode() == iApp.getVersionCode()) {
					// discard it as it's installed now
					discardDownload(dApp);
					dIt.remove();
				}
			}
		}

		AppDownloadsDao.save(context, downloadedApps);
	}

	/**
	 * Asynchronously deletes and removes every Fetch task tagged with the package. Errors inside
	 * the callback are only printed, and errors from the query itself are logged.
	 */
	private void cancelDownloads(AppDetail app) {

		try {
			downloader.getDownloadsWithTag(app.getPackageName(), tasks -> {

				if (tasks == null) return;

				try {
					for (Download task : tasks) {
						downloader.delete(task.getId());
						downloader.remove(task.getId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
		}


	}

	/**
	 * Looks up existing tasks by tag without blocking. With none, it enqueues a fresh request. Any
	 * idle, paused or failed task is deleted and re-enqueued, a completed one goes through the
	 * install path, and a task still downloading is left alone. Each matching task is handled on
	 * its own, so several stale tasks can lead to several enqueues.
	 */
	private void scheduleDownload(AppDetail app, boolean isOnDemand) {

		// Already planned for download
		downloader.getDownloadsWithTag(app.getPackageName(), items -> {

			if (items == null || items.isEmpty()) {
				enqueueDownload(app, isOnDemand);
				return;
			}

			for (Download task : items) {

				Status status = task.getStatus();

				switch (status) {
					case REMOVED:
					case ADDED:
					case NONE:
					case DELETED:
					case CANCELLED:
					case QUEUED:
					case PAUSED:
					case FAILED:
						// lets attempt it again.
						downloader.delete(task.getId());
						enqueueDownload(app, isOnDemand);
						break;

					case COMPLETED:
						onDownloadFinished(task, false);
						break;
					default:
						break;
				}

			}
		});

	}

	/**
	 * Returns false whenever the ignore list is empty, so even this app's own package only
	 * bypasses the network preference once some list is configured.
	 */
	private boolean isIgnoringNetwork(AppDetail app){

		try {
			String ignorelist = FieldXLibrary.getConfigString(context, "app_IgnoreNetworkForApps");
			if (StringUtils.isEmpty(ignorelist)) return false;

			// did they exclude me?
			if (StringUtils.equals(context.getPackageName(), app.getPackageName())){
				return true;
			}

			if (StringUtils.contains(ignorelist, app.getPackageName())){
				return true;
			}

		} catch (Exception e){
			e.printStackTrace();
		}


		return false;
	}

	/**
	 * Builds the text with the app name appended, but posts it only when asked to, when a progress
	 * notifier exists and when the config flag is "true". The id is random in 0–99, so calls add
	 * new notifications rather than updating one.
	 */
	private void showProgressNotification(AppDetail app, String progress, boolean showNotification){

		String newText = progress;

		if (app != null && StringUtils.isNotEmpty(app.getName())){
			newText += "\nApp: " + app.getName();
		}

		if (showNotification && progressNotifier != null && StringUtils.equals("true", FieldXLibrary.getConfigString(context, "app_AppUpdaterShowDownloadProgress"))){
			Intent serviceIntent = new Intent(context, AllInOneService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			Random r = new Random();
			int notificationId = r.nextInt(100);

			NotificationHelper.showNotification(context, notificationId, "App Downloads", newText, pendingIntent, false);

		}

	}

	/**
	 * Returns true when the package is not installed or its installed signatures can't be read. It
	 * returns false when the APK yields none, when the counts differ, or when any pair compared by
	 * position differs. Any exception also counts as a mismatch, so installApp aborts.
	 */
	private boolean signaturesMatch(String apkPath, AppDetail app){
		try {
			// if the app is already installed... and it's a different sign, then
			boolean isInstalled = PermissionUtils.isAppInstalled(context, app.getPackageName());

			if (!isInstalled) {
				return true;
			}

			List<SignatureInfo> installedApkInfos = PermissionUtils.getSignatureInfos(context, app.getPackageName());
			List<SignatureInfo> downloadedApkInfo = PermissionUtils.getSignatureInfos(context, apkPath);

			if (installedApkInfos.isEmpty()) {
				// some apps are without signatures..
				Logger.info(getClass(), "Installed apps has no signatures or couldn't extract. " + app.getPackageName());
				return true;
			}

			if (downloadedApkInfo.isEmpty()) {
				Logger.info(getClass(),"Unable to extract Signatures from APK. " + app.getPackageName());
				AuditLogsDao.add(context, "Unable to extract signatures from APK", "app_updater");
				return false;
			}


			if (installedApkInfos.size() != downloadedApkInfo.size()) {
				Logger.info(getClass(),"Total number of signatures mismatch" + app.getPackageName());
				AuditLogsDao.add(context, "Total number of signatures mismatch for " + app.getPackageName(), "app_updater");
				return false;
			}

			for (int i = 0; i < installedApkInfos.size(); i++) {

				SignatureInfo installedSign = installedApkInfos.get(i);
				SignatureInfo downloadedSign = downloadedApkInfo.get(i);

				if (!StringUtils.equals(installedSign.signature, downloadedSign.signature)) {

					AuditLogsDao.add(context, String.format("Signs Mismatched for %s <br> Installed: %s <br> Found: %s ", app.getPackageName(), installedSign.signature, downloadedSign.signature), "app_updater");
					return false;
				}

			}

		} catch (Exception e){
			String ex = ExceptionUtils.getStackTrace(e);
			Logger.error(AppUpdater.class, "APK signatures exception" + ex );
			return false;
		}

		return true;
	}

	/**
	 * Uptime is used so the cooldown is measured against the same clock in runUpdateCheck; it
	 * doesn't advance in deep sleep.
	 */
	private void recordDownloadTime(AppDetail app){
		long time = SystemClock.uptimeMillis();
		lastDownloadTimes.put(app.getPackageName(), time);
	}

	private File getDownloadDir() {
		return FieldXLibrary.getFieldXAPKDownloadDir(context);
	}

	/**
	 * Names the target file after the package plus the URL's extension. The query is cleared
	 * first, so for package pkg and a URL path ending in app.apk followed by a query, the file is
	 * pkg.apk in the APK download directory. Errors are logged and nothing is queued.
	 */
	private void enqueueDownload(AppDetail app, boolean isOnDemand){

		try {



			String packageName = app.getPackageName();
			String downloadUrl = app.getDownloadUrl();
			String urlWithoutQuery = Uri.parse(app.getDownloadUrl()).buildUpon().clearQuery().build().toString();

			String fileExt = FilenameUtils.getExtension(urlWithoutQuery);
			String fileName = packageName + "." + fileExt;

			File downloadDir = getDownloadDir();
			if (!downloadDir.exists()) downloadDir.mkdirs();

			File file = new File(downloadDir, fileName);


			Request request = new Request(downloadUrl, Uri.fromFile(file));
			request.setPriority(Priority.NORMAL);
			request.setTag(packageName);
			request.setDownloadOnEnqueue(true);
			// A request for the same file replaces any existing task instead of failing, which
			// lets scheduleDownload re-enqueue after a delete.
			request.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);
			request.setAutoRetryMaxAttempts(1);



			Map<String, String> props = new HashMap<>();
			Extras extras = new Extras(props);
			// The title extra is what the progress notifier's getDownloadNotificationTitle shows.
			props.put("title", app.getName());
			request.setExtras(extras);

			try {
				// Ignored apps and on-demand pushes use any network. Otherwise the config picks
				// Wi-Fi only or all; any other value sets nothing, leaving the request's default.
				// A config error falls back to all networks.
				if (isIgnoringNetwork(app)) {
					request.setNetworkType(NetworkType.ALL);
				} else if (isOnDemand) {
					request.setNetworkType(NetworkType.ALL);
				} else {
					String downloadNetwork = FieldXLibrary.getConfigString(context, "app_appUpdaterNetworkType");
					if (StringUtils.equals("wifi", downloadNetwork)) {
						request.setNetworkType(NetworkType.WIFI_ONLY);
					} else if (StringUtils.equals("all", downloadNetwork)) {
						request.setNetworkType(NetworkType.ALL);
					}
				}
			} catch (Exception e){
				request.setNetworkType(NetworkType.ALL);
			}

			// All of a package's requests share one group id, derived from the package name hash.
			int groupId = packageName.hashCode();
			request.setGroupId(groupId);

			// Stores the Fetch id in downloadProgress and persists the entry, which is how
			// discardDownload later finds the task.
			Func<Request> successCallback = result -> {
				app.setDownloadProgress(request.getId());
				AppDownloadsDao.createOrUpdate(context, app);
			};


			// enqueue the function
			downloader.enqueue(request, successCallback, new Func<Error>() {
				@Override
				public void call(Error error) {
					String errorCode = String.valueOf(error.getValue());
					Logger.error(this.getClass(), "Unable to add to queue: " + errorCode);
				}
			});


		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
		}

	}

	/**
	 * The first context passed is kept for the singleton's lifetime, and later arguments are
	 * ignored.
	 */
	public static AppUpdater getInstance(Context context) {
		if (instance == null)
			instance = new AppUpdater(context);

		return instance;
	}

	private AppUpdater(Context ctx){
		context = ctx;
		init();
	}

	/**
	 * can be done once, but we can do it twice for it's safety
	 */
	private void init() {

		try {
			setupDownloader();
		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
			downloader = Fetch.Impl.getDefaultInstance();
		}

	}

	/**
	 * Builds the OkHttp-backed Fetch instance, the optional progress notifier and the listener
	 * that drives installs. It returns at once when already initialized.
	 */
	private void setupDownloader(){

		if (initialized) return;

		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
		// Every download request gets this User-Agent header before it is sent.
		httpClientBuilder.addInterceptor(chain -> {
			okhttp3.Request request = chain.request();
			okhttp3.Request.Builder builder = request.newBuilder();
			builder.header("User-Agent", "AndroidExampleUA");
			return chain.proceed(builder.build());
		});

		OkHttpClient httpClient = httpClientBuilder.build();

		FetchConfiguration.Builder builder = new FetchConfiguration.Builder(context);
		builder.setHttpDownloader(new OkHttpDownloader(httpClient));
		builder.enableLogging(true);
		// No file is created until data arrives. At most two downloads run at once, failed ones
		// retry, downloads resume when the network comes back, and progress is reported every 5
		// seconds.
		builder.createDownloadFileOnEnqueue(false);
		builder.setDownloadConcurrentLimit(2);
		builder.setAutoRetryMaxAttempts(2);
		builder.enableRetryOnNetworkGain(true);
		builder.enableLogging(true);
		builder.enableFileExistChecks(true);
		builder.enableHashCheck(true);
		builder.setProgressReportingInterval(5000L);

		if (StringUtils.equals("true", FieldXLibrary.getConfigString(context, "app_AppUpdaterShowDownloadProgress"))) {

			// Returns this class's downloader for any namespace and uses one fixed channel. On
			// Android O and later it creates the channel once, with sound off and a zero vibration
			// pattern. The title comes from the request extras.
			progressNotifier = (new DefaultFetchNotificationManager(context) {

						@Override
						public Fetch getFetchInstanceForNamespace(String namespace) {
							return downloader;
						}

						@Override
						public void createNotificationChannels(Context ctx, NotificationManager notificationManager) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

							String ch = getChannelId(0, ctx);
							NotificationChannel channel = notificationManager.getNotificationChannel(ch);

							if (channel == null) {
								channel = new NotificationChannel(ch, "App Downloads", NotificationManager.IMPORTANCE_DEFAULT);

								long[] vibrate = {0};
								channel.setVibrationPattern(vibrate);
								channel.enableVibration(true);
								channel.setSound(null, null);
								notificationManager.createNotificationChannel(channel);
							}

						}

						@Override
						public String getChannelId(int notificationId, Context context) {
							return "fieldx_download_channel_id";
						}

						@Override
						public String getDownloadNotificationTitle(Download task) {

						/* use the app name from the request extras as title */
							Extras extras = task.getExtras();
							String title = super.getDownloadNotificationTitle(task);

							if (extras != null) title = extras.getString("title", title);
							return title;
						}
					}
			);
			builder.setNotificationManager(progressNotifier);
		}


		FetchConfiguration config = builder.build();
		// Create the Download Manager.
		downloader = Fetch.Impl.getInstance(config);

		// Only the single-argument onCompleted and onError route tasks into onDownloadFinished;
		// the group callbacks just log.
		downloader.addListener(new AbstractFetchGroupListener() {
			@Override
			public void onPaused(int groupId, Download task, FetchGroup group) {
				String tag = task.getTag();
				Logger.info(getClass(), "Download paused: " + tag);
			}

			@Override
			public void onCompleted(Download task) {
				onDownloadFinished(task, false);
			}

			@Override
			public void onError(Download task, Error error, Throwable throwable) {
				// fired if a download failed.
				Logger.exception(this.getClass(), throwable);
				onDownloadFinished(task, true);
			}

			@Override
			public void onResumed(int groupId, Download task, FetchGroup group) {
				String tag = task.getTag();
				Logger.info(this.getClass(),"Download resumed: " + tag);
			}

			@Override
			public void onCompleted(int groupId, Download task, FetchGroup group) {

				String tag = task.getTag();

				Logger.info(this.getClass(),"Download Completed: " + tag);
			}

			@Override
			public void onCancelled(int groupId, Download task, FetchGroup group) {
				String tag = task.getTag();
				Logger.info(this.getClass(), "Download canceled: " + tag);
			}
		});

		initialized = true;

	}

	/**
	 * App-store installs are always approved. If both the local and global lists are empty, every
	 * app is approved, and this app's own package is always approved. Otherwise the package must
	 * exactly match a comma-separated entry in either list, so "a,b" approves b but not " b".
	 */
	private boolean isApproved(AppDetail app) {

		if (app.isAppStoreInstall()) return true;

		boolean isApproved = false;

		String approvedAppsList = FieldXLibrary.getConfigString(context, "app_AutoUpdaterApprovedAppsList");
		String prefApprovedAppsList = FieldXLibrary.getGlobalConfigString(context, "app_AutoUpdaterApprovedAppsList");
		String packageName = app.getPackageName();

		if (StringUtils.isEmpty(approvedAppsList) && StringUtils.isEmpty(prefApprovedAppsList)) {
			Logger.info(AppUpdater.class, "Whitelist Apps list is empty. So allowing all");
			isApproved = true;

		} else if (PermissionUtils.isOwnPackage(context, packageName)) {
			isApproved = true;
		} else {

			// see if it's within our approved apps list
			if (ArrayUtils.contains(approvedAppsList.split(","), packageName)
					|| ArrayUtils.contains(prefApprovedAppsList.split(","), packageName)
			) {
				// all good..
				isApproved = true;
			}
		}

		return isApproved;
	}


	// returns true if space is low
	// dumps info into the log.
	private boolean isStorageLow(boolean logWhenLow){

		// downloads aren't allowed if the available space falls below the specific limit
		long appUpdaterMinFreeSpaceInOS = FieldXLibrary.getConfigFor(context, "app_UpdaterMinFreeSpaceInOS") * (1024L * 1024L);
		// The config value is in MiB and is scaled to bytes above; for example 500 becomes
		// 524,288,000 bytes. The warning reports both figures back in MiB.
		double freeInternalSpace = DeviceInfoUtils.getInternalStorageFreeSize();

		if (logWhenLow && freeInternalSpace < appUpdaterMinFreeSpaceInOS) {
			String msg = "Device storage is low. Skipping downloads. ";
			msg += "Available/Required: " + (freeInternalSpace / 1024) / 1024 + "/" + (appUpdaterMinFreeSpaceInOS / 1024) / 1024;
			AuditLogsDao.add(context, msg, "app_updater", DeviceAuditLog.Priority.WARN);
		}

		return freeInternalSpace < appUpdaterMinFreeSpaceInOS;
	}


	/**
	 * Returns the element stored in the collection, with its persisted fields, rather than the
	 * equal probe, or null when none matches.
	 */
	private <T> T findMatching(Set<T> collection, T item) {
		for (T t : collection) {
			if (t.equals(item)) return t;
		}

		return null;
	}

	/**
	 * Runs the checks in order: the file exists, the hash matches, the entry is persisted, the
	 * signatures match, then install through the plugin, then the device owner, then a user
	 * prompt. The hash and signature failures delete the file and the task, drop the queue entry
	 * and record the time, so the next retry waits out the cooldown.
	 */
	private void installApp(AppDetail app, Download task) throws IOException, InterruptedException, NoSuchAlgorithmException {

		// verify the hash of the file first.
		File apkFile = new File(task.getFileUri().getPath());
		if (!apkFile.exists()) {
			String filePath = apkFile.getAbsolutePath();
			Logger.error(AppUpdater.class, "File downloaded but doesn't exist? " + filePath);
			showProgressNotification(app, "Error downloading App. It will be scheduled for download later", true);

			downloader.delete(task.getId());
			return;
		}

		String md5Hex = HashUtils.hashFileHex(apkFile.getAbsolutePath());

		// An empty expected hash skips the check entirely.
		if (StringUtils.isNotEmpty(app.getMd5()) && !StringUtils.equals(md5Hex, app.getMd5())) {
			Logger.error(AppUpdater.class, "MD5 is not same for downloaded file - " + app.getPackageName());
			showProgressNotification(app, "Error downloading App.\nReason: Incorrect Hash", true);
			AuditLogsDao.add(context, "MD5 mismatched for downloaded file. Retry after 2h. App: " + app.getPackageName(), "app_updater", DeviceAuditLog.Priority.ERROR);
			apkFile.delete();

			downloader.delete(task.getId());

			AppDownloadsDao.delete(context, app);

			recordDownloadTime(app);
			return;
		}


		String filePath = apkFile.getAbsolutePath();
		long fSize = FileUtils.sizeOf(apkFile);
		Logger.debug(AppUpdater.class, "Copied file at " + filePath + " == " + fSize);

		AppDownloadsDao.createOrUpdate(context, app);

		// see if the apk file is having same sign or not.
		String apkPath = apkFile.getAbsolutePath();

		if (!signaturesMatch(apkPath, app)) {
			Logger.error(AppUpdater.class, "Signatures mismatch " + app.getPackageName());
			showProgressNotification(app, "Error downloading App.\nReason: Sign Mismatch", true);
			AuditLogsDao.add(context, "Signatures mismatch . Retry after 2h. App: " + app.getPackageName(), "app_updater", DeviceAuditLog.Priority.ERROR);
			apkFile.delete();

			downloader.delete(task.getId());
			AppDownloadsDao.delete(context, app);
			recordDownloadTime(app);
			return;
		}


		Map<String, Object> params = new HashMap<>();
		params.put("apkLocation", apkPath);
		params.put("packageName", app.getPackageName());
		params.put("systemApp", app.isSystemApp());
		params.put("onSDCard", !app.isSystemApp());
		params.put("autoGrantPerms", app.isAutoGrantPerms());


		// Captured before installing so the message can tell a fresh install (0 or below) from an
		// update.
		long prevAppVC = PermissionUtils.getVersionCode(context, app.getPackageName());

		// A true result means a control plugin installed the APK, so no other route is tried.
		boolean installedWithPlugin = ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.APP_INSTALL, params);

		if (installedWithPlugin) {
			String installedText = "Updated";
			if (prevAppVC <= 0) {
				installedText = "Installed";
			}

			showProgressNotification(app, String.format("%s is %s", app.getName(), installedText), false);

			String msg = String.format("%s | %s is %s. Current version: %s (%d)", app.getName(), app.getPackageName(), installedText, app.getVersionName(), app.getVersionCode());
			AuditLogsDao.add(context, msg, "app_updater");

			// installTime is set on this instance just before the entry is removed from the queue.
			app.installTime = System.currentTimeMillis();
			AppDownloadsDao.delete(context, app);

			// delete APK/ get rid of this group
			apkFile.delete();
			downloader.delete(task.getId());

			return;

		}

		// Only reached when no plugin handled the install; a device-owner install failure falls
		// through to the user prompt.
		if (DeviceOwnerController.isDeviceOwner(context)) {

			DeviceOwnerController deviceOwnerController = DeviceOwnerController.getInstance(context);

			if (deviceOwnerController.installApp(context, params)) {
				String installedText = "Updated";
				if (prevAppVC <= 0) {
					installedText = "Installed";
				}

				String msg = String.format("%s | %s is %s. Current version: %s (%d)", app.getName(), app.getPackageName(), installedText, app.getVersionName(), app.getVersionCode());
				AuditLogsDao.add(context, msg, "app_updater");

				app.installTime = System.currentTimeMillis();
				AppDownloadsDao.delete(context, app);

				// delete APK/ get rid of this group
				apkFile.delete();
				downloader.delete(task.getId());

				String appName = "The required app ";
				if (StringUtils.isNotEmpty(app.getName())) appName = app.getName();
				showProgressNotification(app, appName + " is installed or updated", false);
				return;
			}
		}



		// fall back to asking the user to install a copy of the APK kept in this app's own
		// external cache, not in public storage
		File externalCacheDir = context.getExternalCacheDir();

		// The copy is made world-readable so the system installer can open it, including through a
		// plain file URI before Android N. The queue entry and the Fetch task stay until
		// cleanUpInstalled or onAppReplaced see the package installed.
		File copyToFile = new File(externalCacheDir, apkFile.getName());
		FileUtils.copyFile(apkFile, copyToFile);
		copyToFile.setReadable(true, false);
		copyToFile.setExecutable(true, false);

		promptInstall(copyToFile);

	}


	/**
	 * Replaces any queued entry for the same package, deleting its file and tasks, then saves and
	 * schedules the new one as on-demand, so it may use any network. It returns the same message
	 * whether or not the enqueue later succeeds.
	 */
	public String pushApp(AppDetail app) {

		Logger.info(AppUpdater.class, "Manual push for app");

		// if already exists... then overwrite it
		Set<AppDetail> apps = AppDownloadsDao.getAll(context);
		Iterator<AppDetail> it = apps.iterator();
		while (it.hasNext()) {
			AppDetail a = it.next();
			if (StringUtils.equals(a.getPackageName(), app.getPackageName())) {

				if (a.getDownloadedFilePath() != null)
				{
					File downloadedFile = new File(a.getDownloadedFilePath());
					if (downloadedFile.exists()) downloadedFile.delete();
				}

				cancelDownloads(a);
				it.remove();

				break;  // only one app
			}
		}

		// The old entry is removed first so the saved set holds the pushed instance and its
		// fields.
		apps.add(app);
		AppDownloadsDao.save(context, apps);

		scheduleDownload(app, true);

		return "The app is scheduled for download.";
	}

	// shows a notification that lets the user start the installation
	public void promptInstall(File apkFile) {
		String filePath = apkFile.getAbsolutePath();
		try {


			// A null result means the archive couldn't be parsed, and no notification is posted.
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

			if (packageInfo == null) {
				// lets not proceed further in case we cannot parse the package...
				Logger.info(getClass(),"Looks like Package could not be parsed: " + filePath + "  Size: " + apkFile.length());
				return;
			}

			Bitmap packageIcon = null;

			if (packageInfo != null) {
				final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				// Pointing the source dirs at the archive lets loadIcon and loadLabel read from
				// the uninstalled file.
				applicationInfo.sourceDir = filePath;
				applicationInfo.publicSourceDir = filePath;

				Drawable applicationIcon = applicationInfo.loadIcon(context.getPackageManager());
				packageIcon = drawableToBitmap(applicationIcon);
			}


			Bitmap largeIcon = packageIcon == null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification) : packageIcon;

			CharSequence applicationName = packageInfo.applicationInfo.loadLabel(context.getPackageManager());
			String msg = "Requests you to install/update the app " + (applicationName != null ? applicationName.toString() : "no-name") + ". Click the Notification to start installation";

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String chId = "AppInstall";

			Uri intentData;
			// From Android N, passing a file URI to another app throws FileUriExposedException, so
			// a FileProvider content URI is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intentData = FileProvider.getUriForFile(context, PermissionUtils.getFileProviderAuthority(context), apkFile);
			} else {
				intentData = Uri.fromFile(apkFile);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(intentData,
					"application/vnd.android.package-archive");
			// The grant flags let the installer activity read the content URI.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			PendingIntent pendingIntent =
					PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (notificationManager.getNotificationChannel(chId) == null) {
					NotificationChannel notificationChannel = new NotificationChannel(chId, "App install notifications", NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.setDescription("Please do not disable this notification.");
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}


			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chId)
					.setContentText(msg) /*Set Notification Text*/
					.setContentTitle("App Catalog") /*Set Notification Title*/
					.setStyle(new NotificationCompat.BigTextStyle())
					.setLargeIcon(largeIcon)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentIntent(pendingIntent)
					.setAutoCancel(false)
					.setPriority(Notification.PRIORITY_HIGH);

			Notification notification = builder.build();

			// The id comes from the package name, so a repeat prompt for the same package replaces
			// the earlier one.
			notificationManager.notify(packageInfo.packageName.hashCode(), notification);

		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
		}

	}

	/**
	 * Deletes all tasks tagged with the package asynchronously, and removes the queue entry
	 * without waiting for that.
	 */
	public void removeDownload(AppDetail app){

		String tag = app.getPackageName();
		downloader.getDownloadsWithTag(tag, tasks -> {
			for (Download task : tasks){
				downloader.delete(task.getId());
			}
		});

		AppDownloadsDao.delete(context, app);

	}

	// queries the server for latest stuff and performs those updates
	public void runUpdateCheck(boolean force){
		init();

		// lets get the queue first
		Logger.info(AppUpdater.class, "Checking for auto app updates...");

		cleanUpInstalled();
		processAvailableApps(force);

		Set<AppDetail> apps = AppDownloadsDao.getAll(context);
		// The interval is in milliseconds, compared with uptime differences. For example, with
		// 7,200,000 a failure at uptime 1,000,000 is skipped until 8,200,000 unless force is set.
		long failedRetryInt = FieldXLibrary.getConfigFor(context, "app_failedAppDownloadRetryInterval");

		// only scheduled for downloading this app itself
		// as we ignore downloading other apps if running out of space
		boolean seenLowStorage = isStorageLow(true);
		if (seenLowStorage){
			// if this package is not this app itself, then remove this app from
			// the queue
			Iterator<AppDetail> it = apps.iterator();
			while (it.hasNext()){
				AppDetail a = it.next();
				String name = a.getPackageName();

				if (!StringUtils.equals(name, context.getPackageName())){
					it.remove();
				}
			}

		}

		for (AppDetail app : apps) {
			// has this failed to download? but now retried?
			if (!force
				&& lastDownloadTimes.containsKey(app.getPackageName())
				&& SystemClock.uptimeMillis() - lastDownloadTimes.get(app.getPackageName()) < failedRetryInt) {
				Logger.info(AppUpdater.class, "Previous download failed. " + app.getPackageName());
				continue;
			}


			// scheduleDownload is asynchronous, so this loop returns before any enqueue happens.
			scheduleDownload(app, false);

		}


	}

	// cancels all downloads, rebuilds the downloader and clears the download queue
	public void reset() {

		if (downloader != null) {
			downloader.close();
		}

		downloader.getDownloads(tasks -> {
			for (Download task : tasks){
				downloader.delete(task.getId());
			}
		});

		initialized = false;
		setupDownloader();

		lastDownloadTimes.clear();
		AppDownloadsDao.deleteAll(context);
	}

	/**
	 * The next init or runUpdateCheck then builds a new Fetch instance and registers a new
	 * listener.
	 */
	public void markUninitialized(){
		initialized = false;
	}

	/**
	 * Collects one line per Fetch task with its tag, URL, status and progress, and sends the text
	 * through ConnectionManager.sendCommand. With no tasks it sends "No active downloads". It all
	 * runs inside the asynchronous callback.
	 */
	public void showDownloadStatus(){
		StringBuffer sb = new StringBuffer();

		try {


			downloader.getDownloads(tasks -> {

				for (Download task : tasks) {

					String status = task.getStatus().name();
					String appName = task.getTag();
					String progress = String.format("%s <=> %s, Status: %s, Progress: %d", appName, task.getUrl(), status, task.getProgress());
					sb.append(progress).append("\n");
				}

				String dlStatus = sb.toString();
				if (StringUtils.length(dlStatus) > 0) {
					ConnectionManager.getInstance(context);
				}
				else {
					dlStatus = "No active downloads";
					ConnectionManager.getInstance(context);
				}

				ConnectionManager.sendCommand(dlStatus);
			});
		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
		}

	}

	/**
	 * Called when a package is replaced. Matching entries are discarded case-insensitively and
	 * kept if the discard threw, and the queue is saved. If the replaced package is this app, its
	 * service is started again.
	 */
	public void onAppReplaced(String packageName){
		try {

			Set<AppDetail> apps = AppDownloadsDao.getAll(context);
			if (apps == null || apps.isEmpty()) return;

			Iterator<AppDetail> it = apps.iterator();

			while (it.hasNext()) {
				AppDetail a = it.next();

				if (StringUtils.equalsIgnoreCase(a.getPackageName(), packageName)) {
					// if successfully discarded, then remove it from the queue
					if (discardDownload(a)) it.remove();
				}
			}

			AppDownloadsDao.save(context, apps);

			if (StringUtils.equalsIgnoreCase(packageName, context.getPackageName())) {
				Logger.error(this.getClass(), "I am replaced.... Restarting all services.");
				FieldXLibrary.get().startFieldXService(context);
			}

		} catch (Exception e){
			Logger.exception(AppUpdater.class, e);
		}

	}

	/**
	 * The bitmap uses the drawable's intrinsic size. A drawable with no intrinsic size reports -1,
	 * which makes createBitmap throw; promptInstall's catch then logs the error and posts nothing.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}
}
