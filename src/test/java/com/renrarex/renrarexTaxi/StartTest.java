package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

/** Старт и вход: стартовый экран, форма входа, вход водителя до экрана стоянок. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final AppHost host = new AppHost();

	private Activity signIn(String login, String pass) {
		host.launch();
		host.click("Вход");
		host.type(R.id.editCode, "demo");
		host.type(R.id.editLogin, login);
		host.type(R.id.editPass, pass);
		host.click("Войти");
		host.until(() -> host.current() instanceof ActivityParking, 10000);
		return host.current();
	}

	@Test
	public void signInReachesParkingWithParkings() {
		assertTrue(signIn("ivanov", "12345") instanceof ActivityParking);
		assertTrue(host.until(() -> host.screen().contains("Вокзал"), 20000));
	}
}
