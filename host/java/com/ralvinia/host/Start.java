/*
 * Host set-up (not the app): the start. It runs the app under Robolectric as a device would: the
 * launcher opens SplashScreen, each activity the app starts is opened, and commands read from
 * standard input drive the screen. Intents for other apps are printed, not followed.
 */
package com.ralvinia.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralvinia.ridechicago.AppSettings;
import com.ralvinia.ridechicago.MainActivity;
import com.ralvinia.ridechicago.SplashScreen;
import com.ralvinia.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The session runs as a JUnit test under HostRunner, so the app's classes load inside the
 * Robolectric sandbox; main starts it through JUnitCore instead of calling run() itself.
 */
@RunWith(HostRunner.class)
public class Start {
	/**
	 * Captured once at class load; screens, intents, errors and saved-file notices are all printed
	 * through it.
	 */
	static final PrintStream out = System.out;

	public static void main(String[] args) {
		// The single @Test method is the whole interactive session, so the exit code is 0 only
		// when run() returns without throwing.
		Result result = new JUnitCore().run(Start.class);
		// JUnitCore does not print failures itself, so each stack trace is printed before exiting.
		result.getFailures().forEach(f -> f.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The Host constructor points the app at the stub server and grants location permissions,
		// so both happen before any activity is built.
		Host host = new Host();
		host.launch();
		out.println(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Reads until end of input. Blank lines print nothing, and "quit" stops the loop without
		// printing another screen.
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.equals("quit")) break;
			out.println("> " + line);
			// A failing command only prints its error. Because settle is the last step of command,
			// a command that throws is not settled, but the screen is still printed.
			try {
				host.command(line);
			} catch (Exception e) {
				out.println("error: " + e);
			}
			out.println(host.screen());
		}
	}

	/** The device: the running activities, the commands, the screen. */
	public static class Host {
		/**
		 * The one application of the sandbox; its shadow queues started activities and records
		 * shown toasts.
		 */
		public final Application app = RuntimeEnvironment.getApplication();
		/**
		 * The activity opened last, by launch or openStartedActivities. Children inside a group
		 * are not stored here; front() reaches them.
		 */
		public Activity top;
		/** Intents sent to other apps, in order. */
		public final List<Intent> outside = new ArrayList<Intent>();
		/**
		 * How many recorded toasts screen() has already printed, so each toast is printed once.
		 */
		private int toastsSeen;

		public Host() {
			// Must come before any activity is built, since the app reads the AppSettings
			// addresses when it builds request URLs.
			pointAppAtStubServer();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		/**
		 * Static, so the stub server starts at most once per process and later Hosts reuse the
		 * address that start() returned.
		 */
		private static String stubServer;

		/** Starts the stub server once and sets the app's server addresses to it. */
		public static void pointAppAtStubServer() {
			try {
				if (stubServer == null) stubServer = new StubServer(StubServer.DATA).start();
			} catch (java.io.IOException e) {
				// A start failure becomes unchecked, failing the constructor and therefore the
				// whole run.
				throw new IllegalStateException(e);
			}
			// Each base keeps the same path that the AppSettings default has after its host, so
			// the URL builders append their endpoints unchanged.
			AppSettings.BusTrackerServer = stubServer + "/bustime/api/v1";
			AppSettings.TrainTrackerServer = stubServer + "/api/1.0";
			AppSettings.AlertServer = stubServer + "/api/1.0";
			AppSettings.PaceServer = stubServer + "/TMWebWatch";
		}

		/** The launcher opens SplashScreen; what it starts opens in turn. */
		public void launch() {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app, SplashScreen.class);
			// setup() takes the activity through create, start and resume and makes it visible,
			// like a real launch.
			top = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
			// Waits at least 4000 ms of wall time and then until quiet, so activities the splash
			// screen starts in that time are opened here.
			settle(4000);
		}

		// ---- waiting -------------------------------------------------------------------------

		/** Idles the main looper until background tasks, timers and started activities settle. */
		public void settle(long atLeastMillis) {
			// Wall-clock timing; the loop ends after 20 seconds even if something stays busy.
			long start = System.currentTimeMillis();
			// Counts consecutive rounds with nothing opened and nothing busy; any activity resets
			// it to 0. With atLeastMillis 300, three quiet rounds are not enough on their own: the
			// loop runs on until 300 ms have passed.
			int quiet = 0;
			while (System.currentTimeMillis() - start < 20000) {
				// Repeated every round, so a LocationManager of an activity opened in the previous
				// round still gets the last location.
				shareFix();
				// Advances the main looper's clock by 50 ms and runs what falls due, so delayed
				// messages fire without waiting that long in real time.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				// Checked after idling, because handlers run while idling may start activities.
				boolean opened = openStartedActivities();
				if (!opened && !busy()) quiet++;
				else quiet = 0;
				if (quiet >= 3 && System.currentTimeMillis() - start >= atLeastMillis) break;
				// A real sleep, so AsyncTask and timer threads can make progress between rounds.
				sleep(40);
			}
		}

		private boolean busy() {
			// Busy while any pool thread is running a task or tasks are still queued.
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) return true;
			// A java.util.Timer thread waiting for its next scheduled run counts as busy, so a
			// repeating timer keeps settle going until the 20-second limit.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Timer-") && t.getState() == Thread.State.TIMED_WAITING) return true;
			return false;
		}

		private static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it; the sleep just ends
				// early.
				Thread.currentThread().interrupt();
			}
		}

		/** Opens activities of this app that were started; prints intents for other apps. */
		private boolean openStartedActivities() {
			boolean any = false;
			Intent intent;
			// Each call removes one intent from the shadow's queue, so the loop drains all that
			// were started.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				any = true;
				// An intent with no component has no class, so it is treated as one for another
				// app.
				String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
				// Only components in this app's package are built here; an explicit intent naming
				// another package also goes to outside.
				if (cls != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
					try {
						@SuppressWarnings("unchecked")
						Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
						// The new activity replaces top, so commands and screen() act on it from
						// now on.
						top = Robolectric.buildActivity(c, intent).setup().get();
					} catch (ClassNotFoundException e) {
						// The intent is dropped but still counts as opened, so settle waits at
						// least one more round.
						out.println("intent: no activity " + cls);
					}
				} else {
					// Kept in order; the printed line adds data and type only when the intent has
					// them.
					outside.add(intent);
					out.println("intent: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
							+ (intent.getType() == null ? "" : " type " + intent.getType()));
				}
			}
			return any;
		}

		// ---- what is in front ----------------------------------------------------------------

		/** The activity and, inside a group, each of its children. */
		private void running(Activity a, List<Context> into) {
			if (a == null) return;
			into.add(a);
			if (!(a instanceof ActivityGroup)) return;
			// Reads private framework fields by reflection: the manager's record list and each
			// record's activity. A record with no activity yields null, which the check above
			// ends.
			List<?> records = ReflectionHelpers.getField(((ActivityGroup) a).getLocalActivityManager(), "mActivityArray");
			for (Object record : records) running((Activity) ReflectionHelpers.getField(record, "activity"), into);
		}

		public MainActivity main() {
			// Null when top is something else; callers then skip tab handling.
			return top instanceof MainActivity ? (MainActivity) top : null;
		}

		/** The front activity: the current tab's front child, or the top activity. */
		public Activity front() {
			Activity a = top;
			// Descends through nested groups; a group with no current child is itself returned as
			// the front.
			while (a instanceof ActivityGroup) {
				Activity child = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
				if (child == null) break;
				a = child;
			}
			return a;
		}

		public Dialog dialog() {
			Dialog d = ShadowDialog.getLatestDialog();
			// A dismissed or hidden latest dialog counts as no dialog.
			return d != null && d.isShowing() ? d : null;
		}

		// ---- commands ------------------------------------------------------------------------

		public void command(String line) throws Exception {
			// The limit 3 keeps spaces in the third word, so "type @search Clark and Lake" gives
			// w[2] "Clark and Lake". rest is everything after the first space, so "tap Bus
			// Tracker" gives "Bus Tracker".
			String[] w = line.split("\\s+", 3);
			String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
			switch (w[0]) {
			case "screen":
				// Does nothing itself; the caller prints the screen after every command.
				break;
			case "tap":
				tap(rest, false);
				break;
			case "hold":
				tap(rest, true);
				break;
			case "type": {
				// A missing id word throws out of the array access, and the run loop prints it.
				View v = find(w[1]);
				if (!(v instanceof EditText)) throw new IllegalArgumentException("no text box " + w[1]);
				((EditText) v).setText(w.length > 2 ? w[2] : "");
				break;
			}
			case "back":
				// Back goes to top, while key commands go to front().
				key(top, KeyEvent.KEYCODE_BACK);
				break;
			case "key":
				// The name is upper-cased and prefixed, so "key menu" looks up KEYCODE_MENU.
				key(front(), KeyEvent.keyCodeFromString("KEYCODE_" + rest.toUpperCase()));
				break;
			case "location":
				location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
				break;
			case "shot":
				shot(rest);
				break;
			default:
				throw new IllegalArgumentException("unknown command " + w[0]);
			}
			// Every completed command settles for at least 300 ms, so requests and started
			// activities land before the screen is printed.
			settle(300);
		}

		private void key(Activity target, int code) {
			// One press: down and up share one timestamp with repeat count 0.
			long now = SystemClock.uptimeMillis();
			target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
			target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
		}

		/** The GPS fix of the last location command; each context's LocationManager gets it, as on a device. */
		private Location fix;
		/**
		 * Managers already sent the current location. Weak keys let managers of dropped contexts
		 * be collected.
		 */
		private final java.util.Set<LocationManager> fixed = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<LocationManager, Boolean>());

		public void location(double lat, double lon) {
			fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setAccuracy(5);
			// Stamped with both wall time and elapsed realtime at the moment the command runs.
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			// Emptied so shareFix sends the new location to every manager once more.
			fixed.clear();
			shareFix();
		}

		private void shareFix() {
			// Nothing is sent before the first location command.
			if (fix == null) return;
			List<Context> contexts = new ArrayList<Context>();
			contexts.add(app);
			running(top, contexts);
			for (Context context : contexts) {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// add is false for a manager already sent this location, so each manager gets it
				// once per location command, although settle calls this every round.
				if (!fixed.add(lm)) continue;
				// GPS is enabled before the location is sent, so listeners registered on that
				// provider receive it.
				shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
				// Each manager gets its own copy of the location.
				shadowOf(lm).simulateLocation(new Location(fix));
			}
		}

		private void shot(String file) throws Exception {
			View root = (top.getWindow().getDecorView());
			// Each side is at least 1 pixel, since a bitmap cannot have zero size; a decor view
			// not laid out gives a 1×1 image.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			Dialog d = dialog();
			// The dialog's decor view is drawn over the same bitmap, starting at its top-left
			// corner.
			if (d != null) d.getWindow().getDecorView().draw(new Canvas(bitmap));
			try (FileOutputStream f = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
			}
			out.println("saved " + file);
		}

		/** Finds a view by @id in the open dialog, then the front activity, then the top activity. */
		public View find(String idName) {
			// Roots are tried in order: dialog, front, then top; the first match wins when an id
			// appears in several.
			for (View root : roots()) {
				// The leading @ is optional.
				View v = findId(root, idName.startsWith("@") ? idName.substring(1) : idName);
				if (v != null) return v;
			}
			return null;
		}

		private List<View> roots() {
			List<View> roots = new ArrayList<View>();
			Dialog d = dialog();
			if (d != null) roots.add(d.getWindow().getDecorView());
			roots.add(front().getWindow().getDecorView());
			// Top is added only when it differs from the front, so the same tree is not searched
			// twice.
			if (front() != top) roots.add(top.getWindow().getDecorView());
			return roots;
		}

		private View findId(View v, String name) {
			// isShown needs the view and every ancestor visible, so hidden subtrees are skipped.
			if (!v.isShown()) return null;
			if (name.equals(idName(v))) return v;
			// Adapter views are searched through their adapter's rows instead of their current
			// children, so rows scrolled out of sight are found too.
			if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					View found = findId(g.getChildAt(i), name);
					if (found != null) return found;
				}
			}
			if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					View found = findId(row(list, i), name);
					if (found != null) return found;
				}
			}
			return null;
		}

		private String idName(View v) {
			// Views with no id or a negative id have no name; an id with no resource entry also
			// gives null.
			if (v.getId() == View.NO_ID || v.getId() < 0) return null;
			try {
				return v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				return null;
			}
		}

		/** The list's own row view where one is shown, else one made by its adapter. */
		private View row(AdapterView<?> list, int position) {
			int first = list.getFirstVisiblePosition();
			// Reuses a shown child when the position is in view: with first 3 and 5 children,
			// positions 3 to 7 come from the list and 8 is made fresh.
			if (position >= first && position - first < list.getChildCount()) return list.getChildAt(position - first);
			// A fresh view with no view to reuse; it is not attached to the list.
			View v = list.getAdapter().getView(position, null, list);
			// When the adapter set none, the row gets match-parent width and wrap-content height.
			if (v.getLayoutParams() == null) v.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
			// Width is exactly the list's width or 320 pixels, whichever is larger, so rows of a
			// list not yet laid out still get a width; height is left unbounded.
			v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 320), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			return v;
		}

		private void tap(String target, boolean hold) throws Exception {
			// An @id target names one view; any other target is matched against shown text.
			if (target.startsWith("@")) {
				View v = find(target);
				if (v == null) throw new IllegalArgumentException("nothing shows " + target);
				click(v, hold);
				return;
			}
			Dialog d = dialog();
			if (d instanceof AlertDialog) {
				AlertDialog a = (AlertDialog) d;
				// Shown alert buttons are tried first, by text, in the order positive, negative,
				// neutral.
				for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
					if (a.getButton(b) != null && a.getButton(b).isShown() && matches(a.getButton(b).getText(), target)) {
						a.getButton(b).performClick();
						return;
					}
				}
			}
			// Then the dialog, then the front activity; tab titles come last, so shown text equal
			// to a tab title wins over the tab.
			if (d != null && tapIn(d.getWindow().getDecorView(), target, hold)) return;
			if (tapIn(front().getWindow().getDecorView(), target, hold)) return;
			MainActivity main = main();
			if (main != null) {
				TabHost tabs = main.getTabHost();
				for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
					if (matches(tabTitle(tabs, i), target)) {
						tabs.setCurrentTab(i);
						return;
					}
				}
			}
			throw new IllegalArgumentException("nothing shows " + target);
		}

		private boolean tapIn(View v, String target, boolean hold) throws Exception {
			if (!v.isShown()) return false;
			// If no marker title matches, the map's child views are still searched below.
			if (v instanceof MapView && tapMarker((MapView) v, target)) return true;
			if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					View row = row(list, i);
					// A row matches when all its joined texts equal the target or when any one
					// shown text does.
					if (matches(texts(row), target) || containsText(row, target)) {
						if (hold) {
							// With no long-click listener the hold does nothing, yet the row still
							// counts as tapped.
							AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
							if (l != null) l.onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
						} else if (list.getOnItemClickListener() == null && !(list instanceof android.widget.ExpandableListView) && checkable(row) != null) {
							click(checkable(row), false);
						} else {
							list.performItemClick(row, i, list.getAdapter().getItemId(i));
						}
						return true;
					}
				}
				return false;
			}
			// Buttons are TextViews too, so they match by their label, ignoring case.
			if (v instanceof TextView && matches(((TextView) v).getText(), target)) {
				click(v, hold);
				return true;
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++)
					if (tapIn(g.getChildAt(i), target, hold)) return true;
			}
			return false;
		}

		/** The row's check box, tapped when the row itself takes no taps. */
		private View checkable(View v) {
			// The first Checkable found depth-first, the row itself included.
			if (v instanceof Checkable) return v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View found = checkable(((ViewGroup) v).getChildAt(i));
					if (found != null) return found;
				}
			return null;
		}

		/** A tap is a touch at the view's centre where it is laid out, else a click. */
		private void click(View v, boolean hold) {
			// A disabled view ignores the tap without any error.
			if (!v.isEnabled()) return;
			if (hold) {
				v.performLongClick();
			} else if (v.isAttachedToWindow() && v.getWidth() > 0) {
				long now = SystemClock.uptimeMillis();
				// The centre is in the view's own coordinates: a 200×48 view is touched at (100,
				// 24).
				v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
			} else {
				v.performClick();
			}
		}

		private boolean tapMarker(MapView map, String target) {
			for (Overlay o : map.getOverlays()) {
				if (!(o instanceof ItemizedOverlay)) continue;
				// Marker items are read by reflection from a field named items.
				List<OverlayItem> items = ReflectionHelpers.getField(o, "items");
				for (OverlayItem item : items) {
					// Case-insensitive prefix match: target "clark" matches a title starting
					// "Clark".
					if (item.getTitle() == null || !item.getTitle().toLowerCase().startsWith(target.trim().toLowerCase())) continue;
					int[] p = markerPixel(map, item);
					long now = SystemClock.uptimeMillis();
					map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
					map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p[0], p[1], 0));
					return true;
				}
			}
			return false;
		}

		private int[] markerPixel(MapView map, OverlayItem item) {
			try {
				// toPixels is called by reflection; any failure to find or call it becomes an
				// IllegalStateException, which the command loop prints.
				Method m = MapView.class.getDeclaredMethod("toPixels", com.google.android.maps.GeoPoint.class);
				m.setAccessible(true);
				android.graphics.Point p = (android.graphics.Point) m.invoke(map, item.getPoint());
				return new int[] { p.x, p.y - 4 };
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static boolean matches(CharSequence text, String target) {
			// Both sides are trimmed and case is ignored; null text never matches.
			return text != null && text.toString().trim().equalsIgnoreCase(target.trim());
		}

		private boolean containsText(View v, String target) {
			// Checks visibility of each view only, not of its ancestors.
			if (v.getVisibility() != View.VISIBLE) return false;
			if (v instanceof TextView) return matches(((TextView) v).getText(), target);
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++)
					if (containsText(g.getChildAt(i), target)) return true;
			}
			return false;
		}

		private String tabTitle(TabHost tabs, int i) {
			// Each tab view must hold a TextView with id title, or this call throws.
			return ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(com.ralvinia.ridechicago.R.id.title)).getText().toString();
		}

		/** The texts shown in a view, joined by " | ". */
		public String texts(View v) {
			List<String> parts = new ArrayList<String>();
			collectTexts(v, parts);
			return String.join(" | ", parts);
		}

		private void collectTexts(View v, List<String> parts) {
			if (v.getVisibility() != View.VISIBLE) return;
			// A checked Checkable that is not a TextView adds "[x]"; checkable TextViews show
			// either state with their text.
			if (v instanceof Checkable && !(v instanceof TextView) && ((Checkable) v).isChecked()) parts.add("[x]");
			if (v instanceof TextView) {
				// Newlines become spaces, so each part stays on one line.
				String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
				if (v instanceof Checkable) parts.add((((Checkable) v).isChecked() ? "[x] " : "[ ] ") + t);
				else if (!t.isEmpty()) parts.add(t);
			} else if (v instanceof ImageView && v.isSelected() && idName(v) != null) {
				parts.add("(" + idName(v) + " on)");
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), parts);
			}
		}

		// ---- the screen ----------------------------------------------------------------------

		public String screen() {
			StringBuilder s = new StringBuilder();
			MainActivity main = main();
			if (main != null) {
				TabHost tabs = main.getTabHost();
				s.append("tabs:");
				for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
					String title = tabTitle(tabs, i);
					// The current tab is bracketed: titles A, B, C with tab 1 current give "tabs:
					// A [B] C".
					s.append(i == tabs.getCurrentTab() ? " [" + title + "]" : " " + title);
				}
				s.append('\n');
			}
			// Noted, but the front activity is still described below.
			if (top.isFinishing()) s.append("(the app has finished)\n");
			Activity front = front();
			s.append("screen: ").append(front.getClass().getSimpleName()).append(front.isFinishing() ? " (finishing)" : "").append('\n');
			describe(front.getWindow().getDecorView(), s, "  ");
			Dialog d = dialog();
			if (d != null) {
				s.append("dialog:\n");
				if (d instanceof AlertDialog) {
					org.robolectric.shadows.ShadowAlertDialog a = shadowOf((AlertDialog) d);
					if (a.getTitle() != null && a.getTitle().length() > 0) s.append("  title: ").append(a.getTitle()).append('\n');
					if (a.getMessage() != null && a.getMessage().length() > 0) s.append("  message: ").append(a.getMessage()).append('\n');
					ListView items = ((AlertDialog) d).getListView();
					// Each list item is built through row() and numbered from 1.
					if (items != null && items.getAdapter() != null)
						for (int i = 0; i < items.getAdapter().getCount(); i++)
							s.append("  item ").append(i + 1).append(": ").append(texts(row(items, i))).append('\n');
					// Printed positive, neutral, negative, which differs from the order tap tries
					// them in.
					for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
						if (((AlertDialog) d).getButton(b) != null && ((AlertDialog) d).getButton(b).isShown())
							s.append("  button: ").append(((AlertDialog) d).getButton(b).getText()).append('\n');
					}
				} else {
					describe(d.getWindow().getDecorView(), s, "  ");
				}
			}
			List<Toast> toasts = shadowOf(app).getShownToasts();
			// Only toasts shown since the last screen: with 2 seen and 5 recorded, indices 2 to 4
			// are printed.
			for (int i = toastsSeen; i < toasts.size(); i++)
				s.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text")).append('\n');
			toastsSeen = toasts.size();
			return s.toString();
		}

		private void describe(View v, StringBuilder s, String indent) {
			// A hidden view and its whole subtree are left out.
			if (!v.isShown()) return;
			String id = idName(v);
			if (v instanceof MapView) {
				// A map without a resource name prints as "@null".
				s.append(indent).append("map @").append(id).append(((MapView) v).isSatellite() ? " (satellite)" : "").append('\n');
				for (Overlay o : ((MapView) v).getOverlays()) {
					if (!(o instanceof ItemizedOverlay)) continue;
					List<OverlayItem> items = ReflectionHelpers.getField(o, "items");
					for (OverlayItem item : items)
						s.append(indent).append("  marker: ").append(item.getTitle()).append(item.getSnippet() == null || item.getSnippet().isEmpty() ? "" : " - " + item.getSnippet())
								.append(String.format(" (%.5f, %.5f)", item.getPoint().getLatitudeE6() / 1E6, item.getPoint().getLongitudeE6() / 1E6)).append('\n');
				}
			} else if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				// A list with no adapter prints as 0 rows.
				int n = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
				s.append(indent).append("list @").append(id).append(" (").append(n).append(" rows)\n");
				for (int i = 0; i < n; i++) {
					View row = row(list, i);
					// Checked state comes from the list's own choice state, not from the row view.
					boolean checked = list instanceof AbsListView && ((AbsListView) list).isItemChecked(i);
					s.append(indent).append("  ").append(i + 1).append(". ").append(checked ? "[x] " : "").append(texts(row)).append('\n');
				}
				// Returns here, since rows were already printed from the adapter and the list's
				// children would repeat them.
				return;
			} else if (v instanceof TextView) {
				String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
				// Check boxes get their state, text boxes brackets and buttons angle brackets, so
				// roles show in plain text.
				if (v instanceof Checkable) t = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + t;
				else if (v instanceof EditText) t = "[" + t + "]";
				else if (v instanceof android.widget.Button) t = "<" + t + ">";
				// An empty text box still prints as "[]", so fields to type into stay visible.
				if (!t.isEmpty() || v instanceof EditText) s.append(indent).append(id == null ? "" : "@" + id + ": ").append(t).append('\n');
			} else if (v instanceof ImageView && id != null && v.isClickable()) {
				s.append(indent).append("(@").append(id).append(v.isSelected() ? ", on" : "").append(")\n");
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), s, indent);
			}
		}
	}
}
