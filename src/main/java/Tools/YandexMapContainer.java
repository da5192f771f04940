/*
 * Map view that swallows any exception thrown while it dispatches a touch event and then reports
 * the event as unhandled (false) instead of letting the exception propagate.
 */
package Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.MapView;

public class YandexMapContainer extends MapView {

    public YandexMapContainer(Context context, String s) {
        super(context, s);
    }

    public YandexMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean r = false;

        try {
            r = super.dispatchTouchEvent(ev);
        }catch (Exception e){

        }
        return r;
    }
}
