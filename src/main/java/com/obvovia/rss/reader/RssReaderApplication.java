package com.obvovia.rss.reader;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.news.mma.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.RequestConfiguration;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Handler for the application itself
 * 
 *
 */
public class RssReaderApplication extends Application {

	/**
	 * Initializes the image loader with a weak memory cache and an unlimited
	 * disk cache in the app cache directory.
	 * 
	 * @param context application context
	 */
	private static void initImageLoader(Context context) {
		// The returned directory holds the disk cache. UnlimitedDiskCache never evicts entries by
		// size.
		File cacheDir = StorageUtils.getCacheDirectory(context);

		// A lowered thread priority keeps image decoding below normal threads. LIFO loads the most
		// recently requested images first, and denying multiple sizes keeps one cached bitmap per
		// image in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.denyCacheImageMultipleSizesInMemory()
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new WeakMemoryCache())
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// The ImageLoader singleton has to be initialized here, before any screen asks it for an
		// image.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Check if the app id is for the Boxing application
	 * 
	 * @return true if the app package is for the Box News application
	 */
	public boolean isBoxingApp() {
		// Substring match on the lowercased package name, so suffixed variants of the id match
		// too.
		return getPackageName().toLowerCase(Locale.ENGLISH).contains(
			"com.greenstreamapps.boxingnews");
	}

	/**
	 * Check if the app id is for the MMA application
	 * 
	 * @return true if the app package is for the MMA Reader application
	 */
	public boolean isMmaApp() {
		return getPackageName().toLowerCase(Locale.ENGLISH).contains(
			"com.news.mma");
	}

	public boolean isPaidVersion() {
		// Matches any package name that contains "paid" anywhere, in any letter case.
		return getPackageName().toLowerCase(Locale.ENGLISH).contains("paid");
	}

	/**
	 * Check if the app id is for the RSS application
	 * 
	 * @return true if the app package is for the RSS Reader application
	 */
	public boolean isRssApp() {
		return getPackageName().toLowerCase(Locale.ENGLISH).contains(
				"com.obvovia.literss");
	}

	/**
	 * Check if the app id is for the Science application
	 * 
	 * @return true if the app package is for the Science Reader application
	 */
	public boolean isScienceApp() {
		return getPackageName().toLowerCase(Locale.ENGLISH).contains(
				"com.science.news");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// application context is needed to initialize ImageLoader
		initImageLoader(getApplicationContext());

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(final InitializationStatus initializationStatus) {
			}
		});
		MobileAds.setAppVolume(0.0f);

		// To configure a list of devices as test devices
		List<String> testDeviceIds = new ArrayList<>();
		testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");

		// test device Galaxy S10
		testDeviceIds.add(getString(R.string.admob_test_device_s10));
		// test device Galaxy S7
		testDeviceIds.add(getString(R.string.admob_test_device_s7));
		// Registers the collected device ids once startup work is done.
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds)
				.build());
	}
}
