package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;

/** Список свободных заказов (во время заказа, AdapterFreeOrder): свободные и биржевые заказы, открытие карточки. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOrderListTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void freeOrdersOpenOrderCard() {
		ParkingSteps.signIn(host);
		// список ждёт 12 с от начала отсчёта часов, как бывает после включения телефона
		ParkingSteps.skip(host, 12);
		// так список открывает экран заказа (пункт «Заказы» его бокового меню)
		host.current().startActivity(new Intent(host.current(), ActivityOrderList.class));
		assertTrue(host.until(() -> host.current() instanceof ActivityOrderList
				&& host.screen().contains("Комсомольская площадь, 3-у входа в вокзал - Тверская улица, 7"), 10000));
		// биржевой заказ с продавцом; заявок Яндекса здесь нет
		assertTrue(ParkingSteps.listed(host, "Партнёр-такси (+74950000000)"));
		assertFalse(ParkingSteps.listed(host, "Кутузовский проспект, 32 - улица Арбат, 10"));
		ParkingSteps.tap(host, "Комсомольская площадь, 3-у входа в вокзал - Тверская улица, 7");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 5000));
		assertTrue(host.screen().contains("Заказ №1001"));
	}
}
