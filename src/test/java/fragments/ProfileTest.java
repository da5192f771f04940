/*
 * Covers the driver profile: its tabs, options, work phone, camera photo, news and reports, and
 * what happens after a lost session. openProfile signs in, opens Профиль and waits for the
 * driver's name; option reads the value of an option from the server's driver record. Media is
 * registered under authority "media". It records the file path it is called with and returns a
 * fixed content URI. The camera test writes a JPEG into that file, returns RESULT_OK and expects
 * the same bytes on the server. After an update, it expects the same bytes in the downloaded
 * profile photo.
 */
package fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Db.DbAdapterSetting;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivityLogin;
import com.renrarex.renrarexTaxi.NewsActivity;
import com.renrarex.renrarexTaxi.R;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.ParkingSteps;

/** Профиль водителя: вкладки, опции, телефоны, фото с камеры, новости, отчёты. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Rule
	public final AppHost host = new AppHost();

	private void openProfile() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Профиль");
		assertTrue(host.until(() -> host.screen().contains("Иванов Иван"), 10000));
	}

	/**
	 * Returns the "value" string of the option at that index in the driver's "options" array;
	 * after the toggle, index 1 is expected to read "1".
	 */
	private String option(int index) {
		JsonObject o = AppHost.server().driver("ivanov").getAsJsonArray("options").get(index).getAsJsonObject();
		return o.get("value").getAsString();
	}

	@Test
	public void profileOpensOnDriverTabAndSavesOption() {
		openProfile();
		// The pager opens on page 1, the driver tab; the reports test expects page 2.
		assertEquals(1, ((ViewPager) host.current().findViewById(R.id.pager)).getCurrentItem());
		String screen = host.screen();
		assertTrue(screen.contains("Kia Rio А123ВС77"));
		assertTrue(screen.contains("Вкл."));
		// опции: запрещённая водителю («allow» 0) не показывается
		assertTrue(screen.contains("Перевозка животных"));
		assertFalse(screen.contains("Класс автомобиля"));
		host.click("Опции");
		View row = (View) ParkingSteps.text(host.window(), "Перевозка животных").getParent();
		// id переключателя — id опции на сервере
		ToggleButton toggle = (ToggleButton) row.findViewById(2);
		// нажатие пальцем: кнопка нажата, пока срабатывает щелчок
		toggle.setPressed(true);
		toggle.performClick();
		toggle.setPressed(false);
		assertTrue(host.until(() -> option(1).equals("1"), 10000));
		assertTrue(toggle.isChecked());
	}

	@Test
	public void phoneIsSavedOnServer() {
		openProfile();
		// пустой номер не отправляется
		host.click("Рабочий телефон");
		host.click("ОК");
		assertEquals("Введите номер телефона", ShadowToast.getTextOfLatestToast());
		host.click("Рабочий телефон");
		// The dialog's phone field is the first EditText found in the window.
		ParkingSteps.find(host.window(), EditText.class).setText("+79990001122");
		host.click("ОК");
		JsonObject driver = AppHost.server().driver("ivanov");
		// Waits for the server's "tel" field to change, and then for the profile to show the new
		// number.
		assertTrue(host.until(() -> driver.get("tel").getAsString().equals("+79990001122"), 10000));
		assertTrue(host.until(() -> host.screen().contains("+79990001122"), 5000));
	}

	/** Медиатека телефона: камера пишет снимок в файл, приложению отдаётся его content-адрес. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that the path recorded inside the provider can be read by the test, which
		 * writes the photo there.
		 */
		static String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			path = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photoFromCameraIsUploaded() throws Exception {
		openProfile();
		Activity parking = host.current();
		// Registered before the click, so the app's call to "media" reaches Media and sets
		// Media.path.
		Robolectric.setupContentProvider(Media.class, "media");
		host.click("Изменить фото");
		// Robolectric launches nothing; the camera intent is taken from the activity's
		// started-for-result queue.
		ShadowActivity.IntentForResult camera = shadowOf(parking).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// камера снимает в файл, который ей дали
		try (FileOutputStream out = new FileOutputStream(Media.path)) {
			// A 40×30 bitmap, compressed as JPEG at quality 90, is the picture the camera "took".
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result has null data, so the app must read the photo from the file it handed out.
		shadowOf(parking).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(host.until(() -> AppHost.server().photo("ivanov") != null, 10000));
		byte[] sent = Files.readAllBytes(Path.of(Media.path));
		// The server received byte-for-byte the file written above.
		assertArrayEquals(sent, AppHost.server().photo("ivanov"));
		// «Обновить»: профиль берёт фото с сервера и показывает его
		shadowOf(parking).clickMenuItem(R.id.update);
		DbAdapterSetting settings = DbAdapterSetting.getInstance(parking);
		// адрес файла записывается до того, как в файл скачано фото: ждём весь файл
		assertTrue(host.until(() -> settings.getString("profile_photo_demo_ivanov", "").contains("/photo_demo_ivanov_")
				&& new java.io.File(Uri.parse(settings.getString("profile_photo_demo_ivanov", "")).getPath()).length() == sent.length, 10000));
		// The downloaded file at the stored URI equals the uploaded bytes.
		assertArrayEquals(sent, Files.readAllBytes(Path.of(Uri.parse(settings.getString("profile_photo_demo_ivanov", "")).getPath())));
	}

	@Test
	public void hiddenNewsLowersUnreadCount() {
		openProfile();
		// The profile shows 2 unread news; hiding one should leave 1.
		host.click("Непрочитанных новостей: 2");
		assertTrue(host.current() instanceof NewsActivity);
		host.click("Скрыть");
		host.click("Да");
		assertFalse(host.screen().contains("Добро пожаловать"));
		assertTrue(host.screen().contains("Тарифы"));
		// Going back to the profile refreshes the unread count.
		host.current().onBackPressed();
		assertTrue(host.until(() -> host.screen().contains("Непрочитанных новостей: 1"), 5000));
		// скрытая новость остаётся скрытой, пока водитель не покажет скрытые
		host.click("Непрочитанных новостей: 1");
		assertFalse(host.screen().contains("Добро пожаловать"));
		// The show-hidden menu item brings the hidden news back; the 200 ms settle lets the list
		// redraw.
		shadowOf(host.current()).clickMenuItem(R.id.show_hide_news);
		host.settle(200);
		assertTrue(host.screen().contains("Добро пожаловать"));
	}

	@Test
	public void reportsTabShowsServerReports() {
		openProfile();
		host.click("Отчёты");
		assertEquals(2, ((ViewPager) host.current().findViewById(R.id.pager)).getCurrentItem());
		host.click("Отчёт по кассе");
		assertTrue(host.current() instanceof ActivityHtmlContainer);
		WebView web = (WebView) host.current().findViewById(R.id.webView);
		// The report HTML is loaded with loadDataWithBaseURL, so the check reads the data from the
		// shadow rather than a URL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Баланс: 1500"));
		host.current().onBackPressed();
		host.settle(200);
		host.click("Отчёт по заказам");
		web = (WebView) host.current().findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Выполненные заказы"));
	}

	@Test
	public void lostSessionSendsToLogin() {
		// водитель не на линии: после входа сразу профиль
		AppHost.server().driver("ivanov").addProperty("status", "0");
		ParkingSteps.signIn(host, "ivanov", "12345");
		assertTrue(host.until(() -> host.screen().contains("Иванов Иван"), 10000));
		// Once the server drops ivanov's sessions, the next update sends the app back to the login
		// screen.
		AppHost.server().dropSessions("ivanov");
		shadowOf(host.current()).clickMenuItem(R.id.update);
		assertTrue(host.until(() -> host.current() instanceof ActivityLogin, 10000));
	}
}
