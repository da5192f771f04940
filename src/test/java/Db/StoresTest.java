/*
 * Tests the SQLite tables behind the settings and message stores. Settings must keep one row per
 * key and still be readable after the host ends. Chat contacts must keep one row per sender id
 * while read messages are trimmed.
 */
package Db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import providers.SettingsProvider;

/** Хранилища: таблицы SQLite за провайдерами настроек, сообщений и пользователей. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void settingKeepsOneRowPerKeyAndOutlivesProcess() throws Exception {
		DbAdapterSetting settings = DbAdapterSetting.getInstance(host.app);
		// так MessagesManager запоминает дату последнего сообщения
		settings._put("PREF_LAST_MESSAGE_TIME_MS", "100");
		// Writing the same key twice must update one row, not add a second.
		settings._put("PREF_LAST_MESSAGE_TIME_MS", "200");
		Cursor rows = host.app.getContentResolver().query(SettingsProvider.SETTINGS_CONTENT_URI, null,
				"key='PREF_LAST_MESSAGE_TIME_MS'", null, null);
		assertEquals(1, rows.getCount());
		rows.close();

		// After the host ends, a new instance must still read the last value written, "200".
		host.end();
		assertEquals("200", DbAdapterSetting.getInstance(host.app)._getString("PREF_LAST_MESSAGE_TIME_MS", "0"));
	}

	@Test
	public void chatKeepsOneRowPerSenderAndTrimsReadMessages() {
		DbAdapterMessage table = DbAdapterMessage.getInstance(host.app);
		long user = table.addUser(1, "anna", "dispatchers");
		// A second add with the same id but another name returns the same row id; the contact list
		// later shows the newer name.
		assertEquals(user, table.addUser(1, "Анна Петрова", "dispatchers"));
		// Twenty-five inbox messages, all unread, from sender 1.
		for (int i = 0; i < 25; i++) table.addMessage(1, DbAdapterMessage.DIR_INBOX, "1700000000", "message", "Сообщение " + i, "");
		assertEquals(25, table.countMessagesNotReading(1));
		// All of them are marked read, so the new message below is the only unread one.
		table.setAllMessageReadFlag1(1);
		// перед новым сообщением прочитанные сверх 20 последних удаляются
		table.addMessage(1, DbAdapterMessage.DIR_INBOX, "1700000100", "message", "Новое", "");

		Cursor contacts = table.fetchUsersFromMessages();
		assertEquals(1, contacts.getCount());
		contacts.moveToFirst();
		assertEquals("Анна Петрова", contacts.getString(contacts.getColumnIndex("user_n")));
		// After the addition, the sender's row reports 20 messages in total and one unread.
		assertEquals(20, contacts.getInt(contacts.getColumnIndex("total")));
		assertEquals(1, contacts.getInt(contacts.getColumnIndex("inbox_not_read")));
		contacts.close();
	}
}
