package com.ixneren.common.android;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.util.FileUtils;

/**
 * Downloads URLs into a caller-chosen directory and keeps a second copy under
 * rootPath/images_cache, so later runs can copy instead of downloading.
 */
public class UrlCache {
	static final String TAG = "j0";
	
	private File cacheDir = null;
	public UrlCache(File rootPath) {
		
		try {
			String cachePath = FileUtils.joinPaths(rootPath.getAbsolutePath(), "images_cache/");
			FileUtils.createDirectory(cachePath, true);
		
			cacheDir = new File(cachePath);
		} catch (Throwable t) {
			// If this fails, cacheDir stays null, getCachePath returns null and the cache is
			// skipped.
			ReporterHolder.getReporter().logException(t);
		}
		
		
	}
	
	/**
	 * @return null if the cache directory could not be created
	 */
	final String getCachePath(String url) throws MalformedURLException {
		// Returns the cache file name as |url hash| + "_" + the last name in the URL path.
		// Example: ".../images_cache/12345_a.png" for path /x/a.png. Throws MalformedURLException
		// if url does not parse.
		if (cacheDir == null) {
			return null;
		}

		URL u = new URL(url);

		String path = u.getPath();
		return FileUtils.joinPaths(cacheDir.getAbsolutePath(), "" + Math.abs(url.hashCode()) + "_" + FileUtils.getFileName(path));
	}
	

	public static String buildCachePath(String basePath, String url) {
		String extension = FileUtils.getExtension(url);
		// The extension is taken from the whole url string. No extension means no dot is added.
		return FileUtils.joinPaths(basePath, "" + Math.abs(url.hashCode()) + (extension.isEmpty()? "" : "." + extension));
	}
	
	
	/**
	 * Each run keeps its own copies of these in DownloadAllThread. Pool threads write into
	 * those, which is why they are wrapped as synchronized.
	 */
	Map downloadedPaths;
	Set uniqueUrls;
	List failedUrls;
	
	public interface DownloadListener {
		/**
		 * Notifies the listener about the results of downloadAll.
		 * 
		 * Called from the download thread.
		 */
		public void onComplete(boolean allSuccessful, List<UrlCache.DownloadResult> completed, List<String> failed);
	}

	/**
	 * Starts downloading all urls asynchronously.
	 * 
	 * @param context used to check network availability
	 * @param urls the urls to fetch; non-http urls are reported as completed as they are
	 * @param basePath once the file is downloaded, it will be placed under basePath, named by the url's hash and extension
	 * @param concurrent max number of concurrent downloads in separate threads
	 * @param timeout absolute time out of the downloads, in milliseconds
	 * @param listener notified once the downloads are finished or timed out
	 */
	public void downloadAll(Context context, List urls, String basePath, int concurrent, long timeout, DownloadListener listener) {
		DownloadAllThread downloadAllThread = new DownloadAllThread(this, urls, concurrent, timeout, basePath, context, listener);
		downloadAllThread.start();
	}
	
	public static class DownloadResult {
		private String url;
		private String localPath;
		private boolean http;

		public DownloadResult(String url, String localPath, boolean http) {
			this.url = url;
			this.localPath = localPath;
			this.http = http;
		}
		
		
		public String getLocalPath() {
			return localPath;
		}
		
		public String getUrl() {
			return url;
		}
		
		public boolean isHttp() {
			return http;
		}
	}
	
	class DownloadAllThread extends Thread {
		final UrlCache urlCache;
		final List urls;
		final int concurrent;
		final long timeout;
		final String basePath;
		final Context context;
		final UrlCache.DownloadListener listener;
		Map downloadedPaths;
		Set uniqueUrls;
		List failedUrls;

		DownloadAllThread(UrlCache urlCache, List urls, int concurrent, long timeout, String basePath, Context context, UrlCache.DownloadListener listener) {
			this.urlCache = urlCache;
			this.urls = urls;
			this.concurrent = concurrent;
			this.timeout = timeout;
			this.basePath = basePath;
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Duplicate URLs are fetched only once. failedUrls starts with every unique URL and
			// loses each one that succeeds, so whatever is left at the end failed or did not
			// finish in time.
			uniqueUrls = new HashSet(urls);
			
			downloadedPaths = Collections.synchronizedMap(new HashMap(uniqueUrls.size()));
			failedUrls = Collections.synchronizedList(new ArrayList(uniqueUrls));
			ExecutorService executor = Executors.newFixedThreadPool(concurrent);

			for (final String url: (Set<String>)uniqueUrls) {				
				// URLs not starting with "http" (including https) map to themselves and count as
				// successes.
				if (!url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
					downloadedPaths.put(url, url);
					failedUrls.remove(url);
					continue;
				}
				
				if (downloadedPaths.containsKey(url)) {
					continue;
				}
				
				final String localPath = UrlCache.buildCachePath(basePath, url);

				// A file already at localPath is taken as done and is not fetched again.
				if (FileUtils.pathExists(localPath)) {
					downloadedPaths.put(url, localPath);
					failedUrls.remove(url);
					continue;
				}

				// Try using cache and return
				try {
					String cachePath = getCachePath(url);
					if (cachePath != null && FileUtils.pathExists(cachePath)) {
						FileUtils.copyFileByPath(cachePath, localPath);
						downloadedPaths.put(url, localPath);
						failedUrls.remove(url);
					}
				} catch (Throwable e) {
					ReporterHolder.getReporter().logException(e);
					Logger2.error(UrlCache.TAG, "Could not copy from cache: " + url, e);
					// go ahead, try to download from the internet
				}

				// Without a network, the URL is never queued and stays in failedUrls.
				if (!FileUtils.pathExists(localPath) && HttpUtils.isNetworkAvailable(context)) {
					executor.execute(new DownloadTask(this, url, localPath));
				}
			}
			
			// The timeout applies to all queued tasks together. When it runs out, shutdownNow
			// interrupts the tasks and results are collected as they stand.
			executor.shutdown();
			try {

				if (!executor.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
					Logger2.warn(UrlCache.TAG, "Failed to download all URLs in: " + timeout + "ms, shutting down.");
					executor.shutdownNow();					
				}
				
			} catch (InterruptedException e) {
				Logger2.error(UrlCache.TAG, "interrupted: ", e);
			}
			
			// Process the results
			boolean allSuccessful = downloadedPaths.size() == uniqueUrls.size();
			
			// Make the list of results for the listener
			List completed = new ArrayList(urls.size());
			// Walks the original list, so results keep input order and a duplicated URL yields one
			// result per occurrence.
			for (Object commonObj: urls) {
				String completedUrl = (String) commonObj;
				String localPathForUrl = (String) downloadedPaths.get(completedUrl);
				if (localPathForUrl != null) {
					boolean isHttp = completedUrl.toLowerCase(Locale.ENGLISH).startsWith("http");
					completed.add(new UrlCache.DownloadResult(completedUrl, localPathForUrl, isHttp));
				}
			}
			
			// Runs on this background thread, not on the main thread.
			listener.onComplete(allSuccessful, completed, new ArrayList(failedUrls));
		}

		class DownloadTask implements Runnable {
			final UrlCache.DownloadAllThread downloadAllThread;
			final String url;
			final String localPath;

			DownloadTask(UrlCache.DownloadAllThread downloadAllThread, String url, String localPath) {
				this.downloadAllThread = downloadAllThread;
				this.url = url;
				this.localPath = localPath;
			}

			@Override
			public void run() {

				MessageLogger reporter = ReporterHolder.getReporter();
				
				try {
					HttpUtils.downloadFile(url, localPath);
					downloadAllThread.downloadedPaths.put(url, localPath);  // Thread safe, because of synchronized map
					downloadAllThread.failedUrls.remove(url);
					UrlCache.DownloadAllThread.DownloadTask.CacheCopyThread cacheCopyThread 
						= new UrlCache.DownloadAllThread.DownloadTask.CacheCopyThread(this, reporter);
					// The listener may be called before this copy ends.
					cacheCopyThread.start(); // No need to wait for the completion
				} catch (Throwable t) {
					String error = "Could not download URL: " + url;
					Logger2.error(UrlCache.TAG, error, t);
					reporter.logMessage(error);
					reporter.logException(t);
					
					// Removes a partial file so a later run's exists check does not treat it as
					// downloaded.
					FileUtils.deleteFile(localPath);
				}
			}

			class CacheCopyThread extends Thread {
				final UrlCache.DownloadAllThread.DownloadTask downloadTask;
				final MessageLogger reporter;

				CacheCopyThread(UrlCache.DownloadAllThread.DownloadTask downloadTask, MessageLogger reporter) {
					this.downloadTask = downloadTask;
					this.reporter = reporter;
				}

				@Override
				public void run() {
					try {
						String cachePath = downloadAllThread.urlCache.getCachePath(url);
						FileUtils.copyFileByPath(localPath, cachePath);
					} catch (Throwable t) {
						String error = "Could not copy to cache: " + url;
						Logger2.error(UrlCache.TAG, error, t);
						reporter.logMessage(error);
						reporter.logException(t);
					}
				}
			}
		}
	}
}
