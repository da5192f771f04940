/*
 * Holds one driver news item and parses a JSON array text into a list of items. initNews reads the
 * keys id, title, descr, type and date of each element as strings and turns id into an int. An
 * element that fails is skipped, and the elements around it still load.
 */
package Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Новость для водителя.
 */
public class News extends ModelBase {

	private int id;
	private String title;
	private String description;
	private String type;
	private String date;

	public News(int id, String title, String description, String type, String date) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.type = type;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Список новостей из JSON-массива с ключами id, type, date, title, descr.
	 * Новость без какого-либо ключа пропускается; null или неразборчивый текст дают пустой список.
	 */
	public static ArrayList<News> initNews(String jsonArray) {
		ArrayList<News> list = new ArrayList<News>();
		JSONArray array;
		try {
			array = new JSONArray(jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject object = array.getJSONObject(i);
				// An id whose text is not a whole number, such as "7a", throws
				// NumberFormatException and is skipped the same way as an element with a missing
				// key.
				list.add(new News(Integer.parseInt(object.getString("id")), object.getString("title"),
						object.getString("descr"), object.getString("type"), object.getString("date")));
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
