// Part of the host: gives Robolectric, which stands in for the device here, the device's own tab classes.
package com.xyz.stub;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Part of the host (see StartApp): tabs whose content is an activity, as on a device. Robolectric
 * stands in for TabHost, TabActivity and ActivityGroup with simplified tabs that start no
 * activity, and can't start an activity inside another (LocalActivityManager). These shadows give
 * back the framework's own TabHost, TabActivity and ActivityGroup, and start each tab's activity
 * with Robolectric, its window handed to the TabHost as LocalActivityManager does. A test names
 * all five in its Config(shadows = ...).
 */
public class DeviceTabs {
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/**
	 * Starts a tab's activity the first time its tab is shown (created, started and resumed, its
	 * window not added to the screen on its own), pauses the one shown before, and resumes it
	 * when its tab comes back.
	 */
	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> current = started.get(currentId);
			if (current != null && !id.equals(currentId)) {
				current.pause();
			}
			// An id started before is only resumed, and its new intent is never read. The
			// framework's LocalActivityManager delivers a changed intent or restarts the activity.
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
						getClass().getClassLoader()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
				started.put(id, controller);
			} else if (!id.equals(currentId)) {
				controller.resume();
			}
			currentId = id;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}
	}
}
