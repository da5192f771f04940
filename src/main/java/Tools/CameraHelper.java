package Tools;

import Db.DbAdapterSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;

import fragments.FragmentProfileDriver;

import java.io.File;
import java.io.IOException;

/**
 * Фото водителя для профиля: снимок камерой, файлы на карте памяти и адрес фото в настройках
 * ("profile_photo_<код>_<логин>", вида file://...).
 */
public class CameraHelper {

	// Код запроса камеры, его ждёт FragmentProfileDriver.onActivityResult
	public static final int REQUEST_CODE_CAMERA = 1000;

	// true, пока фото профиля не получено с сервера (сбрасывается при входе)
	public static boolean needUpdatePhoto = true;

	private Context ctx;
	private DbAdapterSetting pref_db;
	private String prefix;
	private File sendPhoto;

	public CameraHelper(Context ctx, String code, String login) {
		this.ctx = ctx;
		pref_db = DbAdapterSetting.getInstance(ctx);
		prefix = code + "_" + login;
	}

	// папка с фото на карте памяти
	private File getDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), ApplicationRenrarex.CD_PHOTO_NAME);
		dir.mkdirs();
		return dir;
	}

	private String getKey() {
		return "profile_photo_" + prefix;
	}

	/**
	 * Новый файл для фото профиля; его адрес сохраняется в настройках.
	 * Имя каждый раз новое, чтобы ImageLoader не показывал старое фото из кэша.
	 */
	public File createImageFile() throws IOException {
		File file = new File(getDir(), "photo_" + prefix + "_" + System.currentTimeMillis() + ".jpg");
		if (!file.createNewFile()) {
			throw new IOException("Can't create " + file);
		}
		pref_db.put(getKey(), Uri.fromFile(file).toString());
		return file;
	}

	/**
	 * Запуск камеры: снимок пишется в файл для отправки, результат приходит
	 * во FragmentProfileDriver.onActivityResult с кодом 1000.
	 */
	public void init() {
		sendPhoto = new File(getDir(), "send_" + prefix + "_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sendPhoto));
		Fragment fragment = null;
		if (ctx instanceof FragmentActivity) {
			fragment = findProfileFragment(((FragmentActivity) ctx).getSupportFragmentManager());
		}
		if (fragment != null) {
			fragment.startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} else {
			((Activity) ctx).startActivityForResult(intent, REQUEST_CODE_CAMERA);
		}
	}

	// ищем фрагмент профиля, в том числе среди вложенных фрагментов
	private static Fragment findProfileFragment(FragmentManager fm) {
		if (fm.getFragments() == null) return null;
		for (Fragment f : fm.getFragments()) {
			if (f == null || !f.isAdded()) continue;
			if (f instanceof FragmentProfileDriver) return f;
			Fragment child = findProfileFragment(f.getChildFragmentManager());
			if (child != null) return child;
		}
		return null;
	}

	/**
	 * Снимок, который отправляется на сервер. Если экран пересоздан, пока была открыта камера,
	 * берётся последний снимок этого водителя.
	 */
	public File getSendPhoto() {
		if (sendPhoto == null) {
			File[] files = getDir().listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().startsWith("send_" + prefix + "_")
							&& (sendPhoto == null || f.lastModified() > sendPhoto.lastModified())) sendPhoto = f;
				}
			}
		}
		return sendPhoto;
	}

	/**
	 * Отправленный снимок становится фото профиля и показывается, уменьшенный под размер ImageView.
	 */
	public void setPic(ImageView imageView) {
		if (getSendPhoto() == null) return;
		pref_db.put(getKey(), Uri.fromFile(sendPhoto).toString());

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sendPhoto.getAbsolutePath(), options);
		int scale = 1;
		int width = Math.max(imageView.getWidth(), 1), height = Math.max(imageView.getHeight(), 1);
		while (options.outWidth / (scale * 2) >= width && options.outHeight / (scale * 2) >= height) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(sendPhoto.getAbsolutePath(), options);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Удаляет все фото этого водителя и их адрес в настройках.
	 */
	public void deleteFiles() {
		File[] files = getDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().contains("_" + prefix + "_")) f.delete();
			}
		}
		pref_db.remove(getKey());
	}
}
