/*
 * Holds one payment record read from a JSON object, with its status compared against the STATUS_
 * constants. The constructor copies each field in a fixed order and converts date and cost from
 * strings.
 */
package Models;

import org.json.JSONObject;

public class QiwiInvoice {

    // ошибка
    public static final String STATUS_FAIL = "fail";
    // создан
    public static final String STATUS_CREATED = "created";
    // в процессе
    public static final String STATUS_PROCESS = "process";
    // выполнен успешно
    public static final String STATUS_COMPLETE = "complete";

    // JSON node keys
    private final String FIELD_ID_TRANS = "id";
    private final String FIELD_PHONE = "identifier";
    private final String FIELD_STATUS = "status";
    private final String FIELD_DATE = "date";
    private final String FIELD_COST = "cost";
    private final String FIELD_RESPONSE_CODE = "response_code";
    private final String FIELD_RESPONSE_TEXT = "response_text";


    public String id_trans = "0";
    public String phone = "";
    public String status = "";
    // время платежа в милисекундах
    public long date = 0;
    public float cost = 0.0f;
    public String response_code = "";
    public String response_text = "";

    /**
     * A null object leaves every default in place. Fields are read in order and any failure stops
     * the rest, so a bad cost keeps id, phone, status and date but leaves cost and both response
     * fields at their defaults.
     */
    public QiwiInvoice(JSONObject data) {
        if (data != null) {
            try {
                id_trans = data.getString(FIELD_ID_TRANS);
                phone = data.getString(FIELD_PHONE);
                status = data.getString(FIELD_STATUS);
                // переводим время в милисекундах
                date = Long.valueOf(data.getString(FIELD_DATE)) * 1000L;
                // Text such as "150.5" parses to 150.5f; a non-numeric value stops parsing here.
                cost = Float.valueOf(data.getString(FIELD_COST));
                response_code = data.getString(FIELD_RESPONSE_CODE);
                response_text = data.getString(FIELD_RESPONSE_TEXT);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
