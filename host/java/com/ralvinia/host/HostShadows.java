/*
 * Host set-up (not the app): shadows that let the real framework code run where Robolectric's own
 * shadows replace it with fakes, so tabs are created and child activities start as on a device.
 * They are registered for the start and the tests in robolectric.properties.
 */
package com.ralvinia.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public class HostShadows {
	/** getParent() falls back to the framework's own field, which LocalActivityManager sets. */
	@Implements(Activity.class)
	public static class HostShadowActivity extends org.robolectric.shadows.ShadowActivity {
		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** A child's finish() tells its parent, as the framework's own finish() does. */
		@Implementation
		@Override
		protected void finish() {
			if (ReflectionHelpers.getField(realActivity, "mParent") != null) reflector(DirectActivity.class, realActivity).finish();
			else super.finish();
		}
	}

	@ForType(Activity.class)
	interface DirectActivity {
		@Direct
		void finish();
	}

	@Implements(ActivityGroup.class)
	public static class HostShadowActivityGroup extends HostShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class HostShadowTabActivity extends HostShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class HostShadowTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class HostShadowTabSpec {
	}

	/** No activity here belongs to an SDK sandbox. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class HostShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
