/*
 * Tests the audio cache service under Robolectric against a local HTTP server. song1.mp3 serves
 * one body and every other path the second, page.mp3 is labelled text/html, missing.mp3 answers
 * 404, and slow.mp3 sends its body, then holds until a latch opens before sending it again. Each
 * test builds a service through newService, drives it with start commands and checks the
 * broadcasts that setUp's receiver collects, the files on disk and the cache state. tearDown
 * destroys every service that was made, opens the latch and stops the server.
 */
package com.dorlazo.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String X = "com.example.mkiapp.music.extra.";
	private static final String ACTION = "com.example.mkiapp.music.AudioCache.action.";
	private static final String BROADCAST = "com.example.mkiapp.music.AudioCache.broadcast.";
	private static final byte[] SONG1 = "first song bytes".getBytes();
	/**
	 * The two bodies differ in content and length, so byte checks tell the two downloads apart.
	 */
	private static final byte[] SONG2 = "second, longer song bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/** Destroyed after each test, so that no service of an earlier test hears this one's replies. */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();
	/**
	 * Holds back the second half of slow.mp3; counted down by the cancel test and again in
	 * tearDown.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith("song1.mp3") ? SONG1 : SONG2;
			String type = path.endsWith("page.mp3") ? "text/html" : "audio/mpeg";
			exchange.getResponseHeaders().add("Content-Type", type);
			if (path.endsWith("missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// A length of 0 makes the server send chunked, so slow.mp3 can stay open without a
			// declared size while the client keeps waiting for more.
			exchange.sendResponseHeaders(200, path.endsWith("slow.mp3") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
				if (path.endsWith("slow.mp3")) {
					out.flush();
					// The wait is bounded, so a test that never opens the latch still lets the
					// handler finish after 10 seconds.
					slowRelease.await(10, TimeUnit.SECONDS);
					out.write(body);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared when it threw.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// All the AudioCache broadcasts that the tests inspect, kept in the order they arrive.
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
		// Opening the latch first lets a held slow.mp3 handler finish instead of blocking until
		// its timeout.
		slowRelease.countDown();
		server.stop(0);
	}

	private AudioCacheService service() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller.get();
	}

	/**
	 * Registers the cache file, makes it current and runs what the service started, then clears
	 * received so each test sees only the broadcasts of its own steps.
	 */
	private AudioCacheService newService(String cacheFile) {
		AudioCacheService service = service();
		AudioCacheService.registerCache(cacheFile, null);
		service.setCurrentFile(cacheFile);
		Host.runStartedServices();
		received.clear();
		return service;
	}

	/**
	 * Runs the started services right after the command, so the checks that follow see the
	 * command's outcome.
	 */
	private void command(AudioCacheService service, String action, String uri) {
		service.onStartCommand(new Intent(ACTION + action).putExtra(X + "FROM_URI", uri), 0, 1);
		Host.runStartedServices();
	}

	private List<Intent> broadcasts(String name) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : received) {
			if ((BROADCAST + name).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private void waitFor(final String name) throws InterruptedException {
		Host.settle(() -> !broadcasts(name).isEmpty());
	}

	/**
	 * Two downloads give two DOWNLOADED broadcasts, byte-exact files under the cache directory and
	 * a SAVED naming two.cache whose file, read back, holds both URLs.
	 */
	@Test
	public void downloadsTwoUrlsThenSavesTheCache() throws Exception {
		AudioCacheService service = newService("two.cache");
		CacheControl control = (CacheControl) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
		command(service, "DOWNLOAD", base + "song1.mp3");
		command(service, "DOWNLOAD", base + "song2.mp3");
		assertEquals(2, broadcasts("DOWNLOADED").size());
		assertArrayEquals(SONG1, Files.readAllBytes(new File(control.getFilePath(base + "song1.mp3")).toPath()));
		assertArrayEquals(SONG2, Files.readAllBytes(new File(control.getFilePath(base + "song2.mp3")).toPath()));
		assertTrue(control.getFilePath(base + "song2.mp3").startsWith(control.getCacheDirectory()));
		assertEquals(CacheItem.Status.DOWNLOADED, control.getCacheItem(base + "song1.mp3").status);
		assertTrue(control.isInCache(base + "song2.mp3"));
		assertEquals("two.cache", broadcasts("SAVED").get(0).getStringExtra(X + "FILENAME"));
		AudioCacheMap saved = AudioCacheMap.read(app, "two.cache");
		assertTrue(saved.isInCache(base + "song1.mp3") && saved.isInCache(base + "song2.mp3"));

		// A pinned URL counts as in cache without any download, while an unknown URL is not in
		// cache and reports READY.
		control.setPinned(base + "other.mp3", true);
		assertTrue(control.isInCache(base + "other.mp3"));
		assertFalse(control.isInCache(base + "never.mp3"));
		assertEquals(CacheItem.Status.READY, control.getCacheItem(base + "never.mp3").status);
	}

	/**
	 * The second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with no new DOWNLOADED, and the
	 * service ends out of the foreground.
	 */
	@Test
	public void downloadOfACachedUrlIsAlreadyInCache() throws Exception {
		AudioCacheService service = newService("again.cache");
		command(service, "DOWNLOAD", base + "song1.mp3");
		received.clear();
		command(service, "DOWNLOAD", base + "song1.mp3");
		assertEquals(base + "song1.mp3", broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(X + "FROM_URI"));
		assertTrue(broadcasts("DOWNLOADED").isEmpty());
		assertTrue("out of the foreground", shadowOf(service).isForegroundStopped());
	}

	/**
	 * A 404 and a text/html answer each end as exactly one ERROR whose FILE names the URL, status
	 * ERROR, and no file left behind.
	 */
	@Test
	public void failedDownloadsAreErrors() throws Exception {
		AudioCacheService service = newService("fail.cache");
		for (String url : new String[] {base + "missing.mp3", base + "page.mp3"}) {
			received.clear();
			command(service, "DOWNLOAD", url);
			assertEquals(1, broadcasts("ERROR").size());
			assertTrue(broadcasts("ERROR").get(0).getStringExtra(X + "FILE").contains(url));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
	}

	/**
	 * The downloader is driven by hand here, so that the cancel arrives while slow.mp3 is still
	 * held open by the latch.
	 */
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = newService("cancel.cache");
		String url = base + "slow.mp3";
		Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url);
		service.onStartCommand(download, 0, 1);
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// The next started service is the DOWNLOAD that the service passed on to the downloader.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		Host.settle(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
		// cancelDownload starts the downloader again with a cancel, which is taken from the
		// started queue and fed in with start id 2.
		service.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		downloader.onStartCommand(cancel, 0, 2);
		// Opening the latch lets the held stream end, so the cancelled download can finish and
		// clean up.
		slowRelease.countDown();
		Host.settle(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(new File(service.getFilePath(url)).exists());
		// Neither the finished file nor the partial one may remain after a cancel.
		assertFalse(new File(service.getPartialPath(url)).exists());

		// A CANCEL that comes after its download ended leaves the next download of that URL alone.
		Host.runStartedServices();
		downloader.onStartCommand(cancel, 0, 3);
		service.onStartCommand(download, 0, 4);
		// With the latch already open, slow.mp3 now sends both halves without waiting, so this
		// download can reach DOWNLOADED.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
		Host.settle(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);
		assertTrue(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		AudioCacheService service = newService("delete.cache");
		command(service, "DOWNLOAD", base + "song1.mp3");
		File file = new File(service.getFilePath(base + "song1.mp3"));
		assertTrue(file.exists());
		command(service, "DELETE", base + "song1.mp3");
		waitFor("DELETED");
		// DELETED carries in TO_PATH the path of the file that was removed.
		assertEquals(file.getPath(), broadcasts("DELETED").get(0).getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isInCache(base + "song1.mp3"));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		AudioCacheService first = newService("kept.cache");
		command(first, "DOWNLOAD", base + "song1.mp3");
		// The save is asked for explicitly so the second service has a file to load.
		first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", "kept.cache"), 0, 1);
		Host.runStartedServices();

		AudioCacheService.registerCache("kept.cache", null);
		AudioCacheService second = service();
		second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", "kept.cache"), 0, 1);
		Host.runStartedServices();
		// The load comes before setCurrentFile, so the second service's state comes from
		// kept.cache as written by the first service.
		second.setCurrentFile("kept.cache");
		assertTrue(second.isInCache(base + "song1.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem(base + "song1.mp3").status);
	}

	@Test
	public void switchingFilesSavesTheOldOneAndABackupMergesIn() throws Exception {
		AudioCacheService service = newService("main.cache");
		command(service, "DOWNLOAD", base + "song1.mp3");
		// The backup marks song2 as downloaded without any file, so song2 can only reach the
		// service through the merge.
		AudioCacheMap backup = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		backup.setStatus(base + "song2.mp3", CacheItem.Status.DOWNLOADED);
		backup.write(app, "backup.cache");

		// The merge must add song2, keep song1, report LOADED with the backup's name and remove
		// the backup file.
		service.mergeAndDelete("backup.cache");
		Host.runStartedServices();
		assertEquals("backup.cache", broadcasts("LOADED").get(0).getStringExtra(X + "FILENAME"));
		assertTrue(service.isTracked(base + "song2.mp3"));
		assertTrue(service.isInCache(base + "song1.mp3"));
		Host.settle(() -> !app.getFileStreamPath("backup.cache").exists());
		assertFalse(app.getFileStreamPath("backup.cache").exists());
		service.mergeAndDelete("backup.cache");
		// Once the backup is gone, a second merge of the same name starts nothing.
		assertNull("a merged backup is not queued again", shadowOf(app).getNextStartedService());

		// Switching files drops song1 from the service, while main.cache on disk keeps both song1
		// and the merged song2.
		service.setCurrentFile("second.cache");
		Host.runStartedServices();
		assertFalse(service.isTracked(base + "song1.mp3"));
		AudioCacheMap main = AudioCacheMap.read(app, "main.cache");
		assertTrue(main.isInCache(base + "song1.mp3") && main.isTracked(base + "song2.mp3"));
	}

	/**
	 * Sends a broadcast in the downloader's form, then idles the main looper so the service's
	 * receiver runs before the checks.
	 */
	private void fromDownloader(String name, String cacheFile, String url, String path) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("com.example.mkiapp.music.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(X + "AUDIO_CACHE_FILENAME", cacheFile).putExtra(X + "FROM_URI", url)
						.putExtra(X + "TO_PATH", path));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A download reported for then.cache while now.cache is current stays out of the service, yet
	 * lands in then.cache on disk with its path and is still announced as DOWNLOADED.
	 */
	@Test
	public void aDownloadOfAnotherCacheFileGoesToTheUpdater() throws Exception {
		AudioCacheService service = newService("now.cache");
		fromDownloader("DOWNLOADED", "then.cache", base + "song2.mp3", "/somewhere/ab_song2.mp3");
		Host.runStartedServices();
		assertFalse(service.isTracked(base + "song2.mp3"));
		AudioCacheMap then = AudioCacheMap.read(app, "then.cache");
		assertTrue(then.isInCache(base + "song2.mp3"));
		assertTrue(then.getFilePath(base + "song2.mp3").endsWith("/ab_song2.mp3"));
		assertEquals(base + "song2.mp3", broadcasts("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
	}

	/**
	 * A CANCELLED and an ERROR with no download started must leave the private activeDownloads
	 * count at 0, read here by reflection.
	 */
	@Test
	public void endsWithNoDownloadNeverCountBelowZero() throws Exception {
		AudioCacheService service = newService("count.cache");
		fromDownloader("CANCELLED", "count.cache", base + "a.mp3", "/x/a.mp3");
		fromDownloader("ERROR", "count.cache", base + "b.mp3", "/x/b.mp3");
		Field active = AudioCacheService.class.getDeclaredField("activeDownloads");
		active.setAccessible(true);
		assertEquals(0, active.getInt(service));
	}

	/**
	 * A SAVED reply naming stale.cache must not produce a SAVED broadcast from the service that
	 * uses mine.cache.
	 */
	@Test
	public void aSaveReplyForAnotherFileIsIgnored() throws Exception {
		newService("mine.cache");
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("com.example.mkiapp.music.AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(X + "FILENAME", "stale.cache"));
		ShadowLooper.idleMainLooper();
		assertTrue(broadcasts("SAVED").isEmpty());
	}
}
