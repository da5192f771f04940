package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Снимает тень Robolectric с TabHost: вкладки работают кодом Android, как на устройстве. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** То же для TabHost.TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
