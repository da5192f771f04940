/*
 * Declares the touch callbacks (down, move, up) that MapBase keeps in onTouchMapListener.
 */
package Tools;

import java.util.EventListener;

abstract public class MapListener {

    public static interface OnTouchMapListener extends EventListener {
        void onTouchUp();
        void onTouchDown();
        void onTouchMove();
    }

}
