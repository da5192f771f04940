/*
 * Drives the QIWI top-up flow through the real screens under Robolectric, using the AppHost rule
 * and ParkingSteps helpers. openBill signs in, walks Отчёты → Пополнить and waits for the top-up
 * button to become enabled before opening the bill form. createBill builds on openBill: it fills
 * phone and amount and waits for the success dialog. The tests then check the bill list and its
 * cancellation, the instruction page, and the client-side and server-side errors.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.ActivityQiwiBill;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.ParkingSteps;

/** Баланс: счета QIWI на пополнение, их список и отмена. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own AppHost.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** Отчёты → «Пополнить» → «Выставить счёт», когда служба разрешила QIWI. */
	private void openBill() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Отчёты");
		host.click("Пополнить");
		// The top-up button is only enabled once QIWI has been allowed, so the bill button is
		// clicked only after this wait succeeds.
		assertTrue(host.until(() -> host.current().findViewById(R.id.buttonReplenish).isEnabled(), 10000));
		host.click("Выставить счёт");
		assertTrue(host.current() instanceof ActivityQiwiBill);
	}

	/** Счёт на 500 руб. выставлен: диалог «Счёт выставлен». */
	private void createBill() {
		openBill();
		host.type(R.id.editPhone, "79001234567");
		host.type(R.id.editCost, "500");
		host.click("Выставить счёт");
		// This dialog is the state that createBill's callers continue from: one confirms it with
		// «ОК», the other presses «Инструкция» in it.
		assertTrue(host.until(() -> host.screen().contains("Счёт выставлен"), 10000));
	}

	@Test
	public void billIsCreatedListedAndCancelled() {
		createBill();
		host.click("ОК");
		// Список счетов обновился: новый счёт ждёт оплаты
		assertTrue(host.until(() -> host.current() instanceof ActivityParking && host.screen().contains("+79001234567\n500.0"), 10000));
		host.click("+79001234567");
		ParkingSteps.row(host, "Отменить счёт");
		assertTrue(host.until(() -> host.screen().contains("Счёт отменён водителем"), 10000));
		// After the cancellation the top-up button is still enabled, so a new bill can be
		// requested.
		assertTrue(host.current().findViewById(R.id.buttonReplenish).isEnabled());
	}

	@Test
	public void billInstructionOpensQiwiPage() {
		createBill();
		host.click("Инструкция");
		assertTrue(host.until(() -> host.current() instanceof ActivityHtmlContainer, 5000));
		assertEquals("Инструкция QIWI", host.current().getTitle().toString());
		// Robolectric's WebView loads nothing, so the check reads the last URL that the shadow
		// recorded.
		assertEquals("https://qiwi.com/", shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void billErrorsAreShown() {
		openBill();
		// Без телефона и без суммы счёт не выставляется
		host.click("Выставить счёт");
		// Validation runs phone first: with both fields empty only the phone toast appears, and
		// the amount toast appears only after a phone is typed.
		assertEquals("Введите номер телефона QIWI Кошелька", ShadowToast.getTextOfLatestToast());
		host.type(R.id.editPhone, "79001234567");
		host.click("Выставить счёт");
		assertEquals("Введите сумму", ShadowToast.getTextOfLatestToast());
		// Отказ сервера - его текстом
		host.type(R.id.editCost, "20000");
		host.click("Выставить счёт");
		// 20000 passes the client checks, so the refusal comes from the server; the dialog title
		// and the server's message are on consecutive lines.
		assertTrue(host.until(() -> host.screen().contains("Счёт не выставлен\nСумма должна быть от 1 до 15000"), 10000));
	}
}
