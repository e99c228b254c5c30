package de.renvatix.BetonTester;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the test host: Robolectric's own shadows of TabHost, TabSpec, TabActivity and
 * ActivityGroup only record calls, so the app's tabs and its profile group would never run their
 * child activities. These shadows add nothing and let the framework's code run (registered in
 * robolectric.properties).
 */
public class HostShadows {

	/** An embedded child's getParent() is the framework's mParent, which ShadowActivity never sets. */
	@Implements(Activity.class)
	public static class ActivityWithParent extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			// Activity's own field: the app's activities declare fields named mParent too
			Activity parent = reflector(ActivityFields.class, realActivity).getParent();
			return parent != null ? parent : super.getParent();
		}
	}

	@ForType(Activity.class)
	interface ActivityFields {
		@Accessor("mParent")
		Activity getParent();
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ActivityWithParent {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ActivityWithParent {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** LocalActivityManager asks it with a null context on SDK 35; no app intent is a sandbox one. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
