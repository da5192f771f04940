/*
 * Tests push handling from the moment the system delivers each message to what the driver sees.
 * The push helper starts AppGcmListener with a RECEIVE intent, as GcmListenerService gets it. The
 * notification helper polls every posted notification for a given text, and open fires its content
 * intent as a tap would. Token tests compare the InstanceID token with the one the server model
 * stores for ivanov. Message tests also read the local messages provider.
 */
package valrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.iid.InstanceID;
import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.ActivityPushMessage;
import com.renrarex.renrarexTaxi.ActivityStart;
import com.renrarex.renrarexTaxi.NewsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;
import providers.MessagesProvider;

/** Push: регистрация токена, новости, синхронизация сообщений, простое сообщение диспетчера. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The rule sets up the app host around each test. Server state is reached through the static
	 * AppHost.server().
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** Сообщение push, как его доставляет система: интент RECEIVE сервису AppGcmListener. */
	private void push(String type, String title, String message) {
		// The GcmListenerService stub removes "from" from the extras and passes the rest to
		// onMessageReceived. So type, title and message reach the app as the data bundle. A null
		// extra is still put in, as the message test does.
		host.app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(host.app, AppGcmListener.class)
				.putExtra("from", "dispatch").putExtra("type", type).putExtra("title", title).putExtra("message", message));
		// The service runs through the main looper, so a short settle lets it handle the push
		// before the caller checks anything.
		host.settle(300);
	}

	/** Уведомление с этим текстом, когда оно появится. */
	private Notification notification(String text) {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-slot array lets the polling lambda store its result, since local variables it
		// captures must stay effectively final.
		Notification[] found = new Notification[1];
		host.until(() -> {
			// Every poll scans every posted notification; if several match, the last one found is
			// kept.
			for (Notification n : shadowOf(manager).getAllNotifications())
				if (text.equals(shadowOf(n).getContentText())) found[0] = n;
			return found[0] != null;
		}, 10000);
		// The failure message names the missing text, because until only reports false when time
		// runs out.
		assertNotNull("нет уведомления " + text, found[0]);
		return found[0];
	}

	/** Нажатие на уведомление. */
	private void open(Notification n) throws Exception {
		// Sending the notification's PendingIntent has the same effect as tapping it; the settle
		// lets the target activity start.
		n.contentIntent.send();
		host.settle(500);
	}

	private String token() {
		// Gives null when the server has no token for ivanov, so the token.equals checks wait
		// until one is registered.
		return AppHost.server().driver("ivanov").has("_token") ? AppHost.server().driver("ivanov").get("_token").getAsString() : null;
	}

	@Test
	public void tokenIsRegisteredAfterSignInAndOnRefresh() throws Exception {
		ParkingSteps.signIn(host, "ivanov", "12345");
		// The InstanceID stub stores one token per install in private preferences and ignores its
		// arguments. So this returns the same token the app registered at sign-in.
		String token = InstanceID.getInstance(host.app).getToken("", "GCM", null);
		assertTrue(host.until(() -> token.equals(token()), 5000));

		// Google обновил токен: система запускает InstanceIdListenerService
		AppHost.server().driver("ivanov").remove("_token");
		// The InstanceIDListenerService stub calls onTokenRefresh on every start, whatever the
		// intent action is.
		host.app.startService(new Intent("com.google.android.gms.iid.InstanceID").setClass(host.app, InstanceIdListenerService.class));
		assertTrue(host.until(() -> token.equals(token()), 5000));
	}

	@Test
	public void newsPushRefreshesProfileNewsAndOpensApp() throws Exception {
		// водитель не на линии: экран стоянок показывает его профиль с новостями
		AppHost.server().driver("ivanov").addProperty("status", "0");
		ParkingSteps.signIn(host, "ivanov", "12345");
		// The screen text is the assertion message, so a failure shows what was on screen.
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Непрочитанных новостей: 2"), 10000));

		// The news item is added on the server before the push, so the refresh it triggers raises
		// the unread count from 2 to 3.
		AppHost.server().news("Новый тариф", "С понедельника действует новый тариф.");
		push("news", "Новости", "Опубликована новость");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Непрочитанных новостей: 3"), 5000));
		host.click("Непрочитанных новостей: 3");
		assertTrue(host.current() instanceof NewsActivity);
		assertTrue(host.screen(), host.screen().contains("Новый тариф"));

		// уведомление открывает приложение с начала
		Notification n = notification("Опубликована новость");
		assertEquals("Новости", shadowOf(n).getContentTitle());
		// The notification's saved intent targets ActivityStart, so a tap opens the app from its
		// start screen.
		assertEquals(ActivityStart.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void messagePushSyncsMessagesAndNotifies() throws Exception {
		ParkingSteps.signIn(host, "ivanov", "12345");
		// The app is sent to the background before the push, so the message arrives as a
		// notification and not only on an open screen.
		host.home();
		AppHost.server().message("1", "ivanov", "Подъезжайте к вокзалу");
		// Title and text are null: the app must fetch the message from the server, store it, and
		// build the notification from the sender's name.
		push("message", null, null);
		Notification n = notification("Сообщение от Анна Петрова");
		// The message was sent from user 1, so exactly one row for user_id 1 must have been synced
		// into the provider.
		Cursor messages = host.app.getContentResolver().query(MessagesProvider.URI, null, "user_id = 1", null, null);
		assertEquals(1, messages.getCount());
		messages.moveToFirst();
		assertEquals("Подъезжайте к вокзалу", messages.getString(messages.getColumnIndex("body")));
		messages.close();
		open(n);
		assertTrue(host.current() instanceof ActivityMessage);
		assertTrue(host.screen(), host.screen().contains("Подъезжайте к вокзалу"));
	}

	@Test
	public void plainPushShowsMessageScreen() throws Exception {
		// No sign-in is needed: a plain push is shown with its own title and text, and a tap opens
		// the push message screen.
		push("broadcast", "Диспетчер", "Завтра техосмотр в 9:00");
		Notification n = notification("Завтра техосмотр в 9:00");
		assertEquals("Диспетчер", shadowOf(n).getContentTitle());
		open(n);
		assertTrue(host.current() instanceof ActivityPushMessage);
		assertTrue(host.screen(), host.screen().contains("Завтра техосмотр в 9:00"));
	}
}
