package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fragments.FragmentOrder;
import host.AppHost;
import services.ServiceOrder2;

/** Выполнение заказа: статусы, отказ, сведения и карта, навигатор, звонок, табличка, опции, SOS, плашка, список заказов. */
@RunWith(RobolectricTestRunner.class)
public class OrderRunTest {
	@Rule
	public final AppHost host = new AppHost();

	/** Диспетчер назначил заказ, водитель входит: ActivityLogin восстанавливает заказ, таксометр посчитал первый раз. */
	private ActivityOrder startOrder(long id) {
		AppHost.server().orderAssign(id, "ivanov");
		host.launch();
		host.click("Вход");
		host.type(R.id.editCode, "demo");
		host.type(R.id.editLogin, "ivanov");
		host.type(R.id.editPass, "12345");
		host.click("Войти");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && host.service(ServiceOrder2.class) != null
				&& fragment().cost_total > 0, 20000));
		return (ActivityOrder) host.current();
	}

	private FragmentOrder fragment() {
		return (FragmentOrder) ((ActivityOrder) host.current()).getSupportFragmentManager().findFragmentByTag("Заказ");
	}

	private String status(long id) {
		return AppHost.server().order(id).get("status").getAsString();
	}

	@Test
	public void statusAcceptedCameTookThenCompletionOpens() {
		startOrder(1001);
		host.click("На месте");
		assertTrue(host.until(() -> status(1001).equals("came") && host.screen().contains("Клиент в машине"), 10000));
		host.click("Клиент в машине");
		host.click("Да");
		assertTrue(host.until(() -> status(1001).equals("took") && host.screen().contains("Завершить заказ"), 10000));
		host.click("Завершить заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Completed, 10000));
		assertEquals("took", status(1001));
	}
}
