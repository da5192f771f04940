package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ActivityContacts;
import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.R;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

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
		assertEquals(List.of("Буду через 5 минут"), AppHost.server().inbox("1"));
		// Ответ диспетчера приходит через message/sync/ и встаёт в открытую переписку; у водителя 15 часов
		TimeZone zone = TimeZone.getDefault();
		int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(15 - utcHour + 12, 24) - 12)));
		try {
			AppHost.server().message("1", "ivanov", "Ждём на Тверской");
			MessagesManager.doUpdate(host.app);
			assertTrue(host.until(() -> host.screen().contains("Ждём на Тверской"), 10000));
			View row = (View) ParkingSteps.text(host.window(), "Ждём на Тверской").getParent();
			assertTrue(((TextView) row.findViewById(R.id.textDate)).getText().toString().startsWith("15:"));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Переписка - в контактах
		ParkingSteps.menu(host, R.id.menu_parking_contacts);
		assertTrue(host.current() instanceof ActivityContacts);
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
		assertEquals(List.of(), AppHost.server().inbox("102"));
	}
}
