/*
 * Application-wide setup and shared state. The crash handler, location helper, database and media
 * singletons, and a global image loader are all created when the process starts. One broadcast
 * receiver listens to service update and error actions and keeps the mAuth flag, which activities
 * can read through getAuth. A static context is kept for code without a context of its own.
 */
package com.renrarex.renrarexTaxi;

import Db.DbOpenHelper;

import Tools.ErrorReporting;
import Tools.LocationGPS;
import Tools.MediaRenrarex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.yandex.metrica.YandexMetrica;

public class ApplicationRenrarex extends Application {
	private boolean mAuth = false;
	public DbOpenHelper dbOpenHelper;
	public MediaRenrarex media_renrarex;
	/**
	 * Log tags and the storage folder names are public statics; CD_PHOTO_NAME nests a cache folder
	 * under CD_FOLDER_NAME.
	 */
	public static String TAG_DBG = "qwe";
	public static String TAG_ERR = "err";
	public static String CD_FOLDER_NAME = "RenrarexTaxi";
	public static String CD_PHOTO_NAME = CD_FOLDER_NAME+"/cache";
	/**
	 * Set at the end of onCreate, so getContext returns null before that point.
	 */
	public static Context ctx;

	@Override
	public void onCreate() {
		Log.d("qqq", "======================================================================");
		Log.d("aaa", "======================================================================");
		// Installed before the rest of onCreate, so exceptions thrown during the setup below
		// already reach ErrorReporting.
		Thread.setDefaultUncaughtExceptionHandler(new ErrorReporting(
				getApplicationContext()));
		super.onCreate();
		InitLocation();

		dbOpenHelper = DbOpenHelper.getInstance(getApplicationContext());
		media_renrarex = MediaRenrarex.getInstance(getApplicationContext());

		// Images are decoded as RGB_565 and downsampled by powers of two, then cached both in
		// memory and on disk to limit memory use.
		DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheOnDisc(true).cacheInMemory(true).considerExifParams(true)
				.build();

		// Five loader threads; the memory cache keeps one size per image and evicts oldest first,
		// while the disc cache in the app cache directory has no size limit.
		ImageLoaderConfiguration mImageLoaderConfiguration = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(mDisplayImageOptions)
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(StorageUtils.getCacheDirectory(this)))
				.memoryCache(new FIFOLimitedMemoryCache(1024)).build();

		ImageLoader.getInstance().init(mImageLoaderConfiguration);
        // The same receiver is registered once per action, and each registration requires the
        // sender to hold the C2D_MESSAGE permission.
        registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_exchange"),
                Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders"),
                Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings"),
                Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(broadcastReceiver, new IntentFilter(
				"ru.renrarex.renrarexTaxi.ServiceUpdates.ErrorConnection"),
				Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(broadcastReceiver, new IntentFilter(
				"ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel"),
				Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(broadcastReceiver, new IntentFilter(
                "ru.renrarex.renrarexTaxi.ServiceOrder2.AuthError"),
                Manifest.permission.C2D_MESSAGE, null);

		YandexMetrica.activate(getApplicationContext(), "YOUR_YANDEX_METRICA_API_KEY");
		YandexMetrica.enableActivityAutoTracking(this);

		ctx = this;
	}

	public static Context getContext() {
		return ctx;
	}

	@Override
	public void onTerminate() {
		if (dbOpenHelper != null)
		{
			dbOpenHelper.close();
		}
		// A single unregister removes this receiver from all six of its registrations.
		unregisterReceiver(broadcastReceiver);
		super.onTerminate();
	}

	public void InitLocation() {
		LocationGPS.initInstance(this.getApplicationContext());
	}

	public boolean getAuth() {
		return mAuth;
	}
	
	public void setAuth(boolean newAuth) {
		this.mAuth = newAuth;
	}

	/**
	 * Successful update or timer broadcasts mark the driver as authorised; a connection error or
	 * auth error clears the flag; any other action leaves it unchanged.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getExtras();
			if ("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_exchange".equals(action)
					|| "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders".equals(action)
							|| "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings".equals(action)
							|| "ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel".equals(action))
				mAuth = true;
			if ("ru.renrarex.renrarexTaxi.ServiceUpdates.ErrorConnection".equals(action)
                    || "ru.renrarex.renrarexTaxi.ServiceOrder2.AuthError".equals(action))
				mAuth = false;
		}
	};
}
