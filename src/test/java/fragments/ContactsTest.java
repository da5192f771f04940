/*
 * Checks driver messaging: a chat with a dispatcher chosen from the online list, and a group
 * message to dispatchers. The first test sends text that the server files under inbox "1". It then
 * injects a reply with a fixed time of day and runs MessagesManager.doUpdate directly, so the
 * reply reaches the open chat without waiting. The second test sends from the group menu and
 * compares inboxes "1", "2" and "102".
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.renrarex.renrarexTaxi.ActivityContacts;
import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import Tools.MessagesManager;
import host.AppHost;
import host.ParkingSteps;

/** Сообщения: кто в сети, переписка с диспетчером, групповая рассылка. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void chatWithOnlineDispatcher() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Сообщения");
		host.click("Кто в сети");
		assertTrue(host.until(() -> host.screen().contains("Анна Петрова"), 10000));
		ParkingSteps.row(host, "Анна Петрова");
		assertTrue(host.current() instanceof ActivityMessage);
		host.type(R.id.editBody, "Буду через 5 минут");
		host.click("Отправить");
		assertTrue(host.until(() -> host.screen().contains("Буду через 5 минут"), 10000));
		// The sent text is the only entry in inbox "1".
		assertEquals(List.of("Буду через 5 минут"), AppHost.server().inbox("1"));
		// Ответ диспетчера приходит через message/sync/ и встаёт в открытую переписку; время - по 24-часовым часам
		AppHost.server().message("1", "ivanov", "Ждём на Тверской");
		List<JsonObject> messages = AppHost.server().messages();
		// Today at 13:41 in the system zone, as epoch seconds. A 24-hour clock renders it as
		// "13:41", whereas a 12-hour clock would give "1:41".
		long at = LocalDate.now().atTime(13, 41).atZone(ZoneId.systemDefault()).toEpochSecond();
		// The reply just added is the last message on the server; its date is replaced, as a
		// string, before the app syncs.
		messages.get(messages.size() - 1).addProperty("date", String.valueOf(at));
		MessagesManager.doUpdate(host.app);
		// The trailing space in "13:41 " means more text follows the time on the same line.
		assertTrue(host.until(() -> host.screen().contains("Ждём на Тверской\n13:41 "), 10000));
		// Переписка - в контактах
		ParkingSteps.menu(host, R.id.menu_parking_contacts);
		assertTrue(host.current() instanceof ActivityContacts);
		// The contact the driver just chatted with is listed first.
		assertTrue(host.screen().startsWith("Анна Петрова\n"));
	}

	@Test
	public void groupMessageGoesToEveryDispatcher() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Сообщения");
		ParkingSteps.menu(host, R.id.menu_send_group);
		host.type(R.id.editBody, "Пробка на Садовом");
		host.click("Отправить");
		assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Пробка на Садовом"), AppHost.server().inbox("1"));
		assertEquals(List.of("Пробка на Садовом"), AppHost.server().inbox("2"));
		// Inbox "102" stays empty while "1" and "2" each hold exactly the one message.
		assertEquals(List.of(), AppHost.server().inbox("102"));
	}
}
