package Db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import providers.MessagesProvider;
import providers.UsersProvider;

/**
 * Messages access helper class working through the messages and users
 * content providers.
 */
public class DbAdapterMessage {

	private final Context ctx;
	private final ContentResolver contentResolver;
	/**
	 * Single shared instance. The context of the first caller is kept for all later calls.
	 */
	private static DbAdapterMessage mInstance = null;

	public static final String TABLE_NAME = "messages";
	
	/**
	 * Stored in "dir". Queries test only the sign, so dir>0 counts as inbox and dir<0 as outbox.
	 */
	public static final byte DIR_INBOX = 1;
	public static final byte DIR_OUTBOX = -1;

	private Uri URI = MessagesProvider.URI;
	/**
	 * The selection passed with this URI is a complete SELECT statement rather than a WHERE
	 * clause.
	 */
	private Uri URI_RAW = Uri.withAppendedPath(URI, "raw");

	/**
	 * @param ctx
	 *            the Context within which to work
	 */
	private DbAdapterMessage(Context ctx) {
		this.ctx = ctx;
		this.contentResolver = this.ctx.getContentResolver();
	}

	public static DbAdapterMessage getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DbAdapterMessage(ctx);
		}
		return mInstance;
	}

	/**
	 * Return a Cursor over all messages of the given user
	 * 
	 * @return Cursor over the user's messages
	 */
	public synchronized Cursor fetchMessages(int user_id) {
		return this.contentResolver.query(this.URI, null,
				"user_id=" + user_id, null, "_id ASC");
	}
	
	/**
	 * Удаляем все старые сообщения, оставляем только посленние N
	 * @param max_save_message_count - Int, максимальное количество сообщений 
	 * 			содержащихся в списке
	 * @return
	 */
	public synchronized boolean deleteOldMessages(int user_id, int max_save_message_count) {
		boolean result = false;
		Cursor cursor = this.fetchMessages(user_id);
		if (cursor != null){
			// Rows come in ascending _id order. The cutoff is the row at count minus max, and
			// everything up to it goes. For example, 25 rows with max 20 puts the cutoff at
			// position 5, so the 6 oldest go if read. With fewer rows than max the position is
			// negative, moveToPosition fails and nothing is deleted.
			if (cursor.moveToPosition(cursor.getCount() - max_save_message_count)) {
				int row_id = cursor.getInt(cursor.getColumnIndex("_id"));
				if (this.contentResolver.delete(URI, "read_flag=1 and user_id = "+user_id+" and _id<=" + row_id, null) > 0) {
					result = true;
				}
			}
			cursor.close();
		}
		return result;
	}
	
	

	/**
	 * @param rowId
	 *            id of message to delete
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteMessage(long rowId) {

		return this.contentResolver.delete(URI, "_id = " + rowId, null) > 0;

	}
	
	/**
	 * @param user_id
	 *            id of the user whose messages are deleted
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteMessages(int user_id) {

		return this.contentResolver.delete(URI, "user_id = " + user_id, null) > 0;

	}
	

	/**
	 * Create a new message, removing old ones first. Returns RowId of the new message.
	 * @param user_id 
	 * @param date
	 * @param type
	 * @param body
	 * @param object
	 * @return
	 */
	public synchronized long addMessage(int user_id,int dir, String date, String type, String body, String object) {
		// Trimming before the insert leaves at most 20 read messages including the new one.
		deleteOldMessages(user_id, 20);
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("user_id", user_id);
		values.put("dir", dir);
		values.put("type", type);
		values.put("body", body);
		values.put("object", object);

		Uri uri = this.contentResolver.insert(URI, values);

		return ContentUris.parseId(uri);
	}

	/**
	 * Mark all messages of the user as read
	 * 
	 * @param user_id
	 *            id of the user
	 * @return true if any message was updated, false otherwise
	 */
	public synchronized boolean setAllMessageReadFlag1(int user_id) {
		ContentValues values = new ContentValues();
		values.put("read_flag", 1);
		return (this.contentResolver.update(URI, values, "user_id = " + user_id,null) > 0);
	}

	/**
	 *  Возвращает кол-во непрочтенных Входящих сообщений.
	 * @param user_id
	 * @return
	 */
	public synchronized int countMessagesNotReading(int user_id) {
		int count = 0;
		String sql = 
			"SELECT COUNT(*) as cnt FROM messages " +
			"WHERE read_flag=0 and user_id = "+user_id+" and dir="+DbAdapterMessage.DIR_INBOX;
		Cursor cursor = this.contentResolver.query(URI_RAW, null, sql, null,
				null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("cnt"));
		}
		cursor.close();
		return count;
	}

	
	
	/**
	 * Returns one row per user with the last message and message counters.
	 * 
	 * @return Cursor
	 */
	public synchronized Cursor fetchUsersFromMessages() {
		// One row per user. The inner join drops messages whose user_id has no row in users, and
		// user_id 0 or below is excluded.
		String sql =
			"SELECT MAX(M._id) as _id, M.user_id, M.body, M.object, M.date, M.dir, " +
			"SUM(CASE WHEN M.dir>0 and M.read_flag=0 THEN 1 ELSE 0 END) as inbox_not_read," +
			" SUM(CASE WHEN M.dir>0 THEN 1 ELSE 0 END) as inbox_total," +
			" SUM(CASE WHEN M.dir<0 THEN 1 ELSE 0 END) as outbox_total," +
			" COUNT(*) as total," +
			" U.user_g, U.user_n " +
			"FROM messages AS M " +
			"INNER JOIN users AS U ON M.user_id = U.user_id " +
			"WHERE M.user_id>0 " +
			"GROUP BY M.user_id " +
			"ORDER BY MAX(M._id) DESC";
		Cursor cursor = this.contentResolver.query(URI_RAW, null, sql, null,
				null);
		return cursor;
	}
	
	
	/**
	 * @param user_id
	 * @param user_n
	 * @param user_g
	 * @return Row id of item.
	 */
	public synchronized long addUser(int user_id, String user_n, String user_g) {
		long row_id = -1;
		// User id 0 is never stored, and -1 is returned for it.
		if (user_id == 0) return row_id;
		ContentValues values = new ContentValues();
		values.put("user_id", user_id);
		values.put("user_g", user_g);
		// For example, an empty name for user 42 is stored as "NoName 42".
		if (user_n.equals("")) {
			values.put("user_n", "NoName "+String.valueOf(user_id));	
		} else {
			values.put("user_n", user_n);
		}
		
		String sql = "SELECT * FROM users WHERE user_id="+user_id;
		Cursor cursor = ctx.getContentResolver().query(UsersProvider.URI_RAW, null, sql, null, null);
		// Only exactly one existing row is updated. With zero or several matches a new row is
		// inserted.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			row_id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		Uri uri = null;
		if (row_id >= 0) {
			ctx.getContentResolver().update(UsersProvider.URI, values, "_id = "+row_id, null);
		} else {
			uri = ctx.getContentResolver().insert(UsersProvider.URI, values);
			row_id = ContentUris.parseId(uri);
		}
		return row_id;
	}

}
