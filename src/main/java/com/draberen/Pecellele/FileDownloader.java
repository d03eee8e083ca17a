package com.draberen.Pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. You can start this service using
 * {@link #startService(Intent)} method.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.draberen.Pecellele.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.draberen.Pecellele.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.draberen.Pecellele.extra.TIMESTAMP";
	private static final String EXTRA_TO_PATH = "com.draberen.Pecellele.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.draberen.Pecellele.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.draberen.Pecellele.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.draberen.Pecellele.extra.OVERWRITE";
	static final String EXTRA_PROGRESS_BYTES = "com.draberen.Pecellele.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.draberen.Pecellele.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.draberen.Pecellele.extra.ERROR_MESSAGE";
	private static final String ACTION_DOWNLOADING = "com.draberen.Pecellele.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_PROGRESS = "com.draberen.Pecellele.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_ERROR = "com.draberen.Pecellele.FileDownloader.broadcast.ERROR";
	private static final String ACTION_CANCELLED = "com.draberen.Pecellele.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_DOWNLOADED = "com.draberen.Pecellele.FileDownloader.broadcast.DOWNLOADED";

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read or set them on the main thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	volatile ProgressListener progressListener;

	/**
	 * A progress listener.
	 */
	final class ProgressListener implements HttpDownloader.Listener  {
		volatile boolean cancelled;
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getBufferSize () {
			// The buffer is 5% of the total size but never below 2097152 bytes. For example, a
			// 104857600 byte total gives 5242880, and a total of 0 gives 2097152.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, progress broadcasts stop and the returned true reports the
			// cancellation to the caller.
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Creates the service.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads a file if required.
	 * @param fromUri A uri to download. If null, nothing is downloaded.
	 * @param toPath A path to download to. If null, nothing is downloaded.
	 * @param acceptHeader The value for an optional accept header.
	 * @param unacceptableMimeTypes A list of optional mime types that are considered unacceptable.
	 * @param overwrite true if existing files should be overwritten, otherwise false.
	 * @param requestIntent The original request intent.
	 * @return A file instance of the download file or null if it was not downloaded.
	 * @throws IllegalArgumentException if a filename could not be determined from fromUri.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		// With overwrite off, an existing file is returned untouched and no downloading broadcast
		// is sent, but onHandleIntent still reports it as downloaded.
		if (!overwrite && file.exists())
			return file;

		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// (re)acquire the lock.
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it
				// however many times acquire ran.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// ignore.
					e.printStackTrace();
				}
			}

			// let others know we are downloading
			final String saveTo = file.getAbsolutePath();
			// This is sent before the connection opens, so listeners can receive it for a download
			// that later fails.
			broadcastDownloading(fromUri, saveTo, requestIntent);

			// start the download
			progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
			ProgressListener listener = progressListener;
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// Throwing FileNotFoundException, an IOException, sends a rejected content type
				// through the error broadcast below and makes the method return null.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.downloadToFile(connection, file, listener);
			}

			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// Only IOException is caught here, so an IllegalArgumentException from the filename or
			// null checks propagates out of onHandleIntent.
			broadcastError(fromUri, e.getMessage(), requestIntent);
		} finally {
			// release the lock if we made it this far and we still own the lock
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	/**
	 * Broadcasts an ACTION_CANCELLED broadcast.
	 * @param fromUri A uri to download.
	 * @param requestIntent The original request intent.
	 */
	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an ACTION_DOWNLOADING broadcast.
	 * @param fromUri A uri to download.
	 * @param toPath A path to download to.
	 * @param requestIntent The original request intent.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an ACTION_ERROR broadcast.
	 * @param fromUri A uri to download.
	 * @param requestIntent The original request intent.
	 */
	private void broadcastError(String fromUri, String message, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an ACTION_PROGRESS broadcast.
	 * @param fromUri A uri to download.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an ACTION_DOWNLOADED broadcast.
	 * @param fromUri A uri that was downloaded.
	 * @param toPath A path that was downloaded to.
	 * @param requestIntent The original request intent.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(requestIntent != null)
			broadcastIntent.putExtras(requestIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so that onHandleIntent reports a cancellation and the active listener
		// stops broadcasting progress.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which disables the timestamp check when a cancel
		// arrives.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// sanity check
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File retval = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// This is checked after the download returns, so a cancelled run never sends the
		// downloaded broadcast, even when a file was produced.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (retval != null) {
			final String saveTo = retval.getAbsolutePath();
			broadcastDownloaded(fromUri, saveTo, intent);
		}
	}

	/**
	 * Lifecycle method that is called every time an intent is delivered to
	 * the service.
	 *
	 * @param intent Contains intent extras.
	 * @param flags 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
	 * @param startId unique integer representing the request
	 * @return Mode of operation. See {@link android.app.Service} for more info.
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel carrying an older timestamp than the running request is ignored. For
				// example, with 2000 running, a cancel at 1500 is ignored and one at 2000 applies.
				// A 0 on either side skips the check.
				boolean goodTimestamp = true;
				if (timestamp != 0 && this.timestamp != 0)
					goodTimestamp = timestamp >= this.timestamp;
				// A null uri cancels whatever is running and an empty uri never matches; any other
				// uri must equal the running one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && goodTimestamp)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// The broadcast names the running uri, not the one in the cancel intent, which
					// may be null.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed to super, so it is queued like any other request.
		return super.onStartCommand(intent, flags, startId);
    }
}
