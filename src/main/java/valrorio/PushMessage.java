/*
 * Plain mutable holder for one push's string fields, filled by AppGcmListener.
 */
package valrorio;

public class PushMessage {
    public String title;
    public String message;
    public String type;
    public String data;
}
