package com.selbelix.engine.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbelix.engine.general.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The widgets that no screen creates yet (RangeSeekBar, ValuePickerView), and the cases of the
 * screens' helper widgets that their screens' flows don't reach.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Counts drags reported by the listener that bar() installs. JUnit makes a new instance for
	 * each test, so each test starts at zero.
	 */
	private int completed;

	/** A bar of 300 px whose listener counts the completed drags. */
	private RangeSeekBar bar(float min, float max) {
		RangeSeekBar bar = new RangeSeekBar(min, max, RuntimeEnvironment.getApplication());
		bar.setOnRangeSeekBarChangeListener(() -> completed++);
		// The width is exactly 300 so that the positions from at() line up with the bar. The
		// height is whatever the bar asks for, up to 200, and drag() touches at its middle.
		bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
		bar.layout(0, 0, 300, bar.getMeasuredHeight());
		return bar;
	}

	/** Presses at x, moves to toX and lets go there. */
	private static void drag(RangeSeekBar bar, float x, float toX) {
		// All three events share the down time t. The move lands halfway, so the bar gets a move
		// before the up.
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** The x of a fraction of the track: the track is inset by 1.3 half thumbs (32 px thumb). */
	private static float at(double fraction) {
		// For example, pad is 20.8 and the track is 258.4 px wide, so at(0.25) is 85.4 and at(0.5)
		// is 150.
		float pad = 16 * 1.3f;
		return (float) (pad + fraction * (300 - 2 * pad));
	}

	@Test
	public void rangeDraggedByItsThumbsReportsItsValues() {
		RangeSeekBar bar = bar(0, 200);
		// On a 0 to 200 range, a quarter of the track is 50, and 0.6 of it later gives 120.
		drag(bar, at(0), at(0.25));
		assertEquals(50f, bar.getSelectedMinValue(), 0.5f);
		assertEquals(1, completed);
		drag(bar, at(1), at(0.6));
		assertEquals(120f, bar.getSelectedMaxValue(), 0.5f);
		// a quick second drag is reported as well
		assertEquals(2, completed);
		// the max thumb stops at the min thumb
		drag(bar, at(0.6), at(0.1));
		// The min thumb sits at 0.25 here, so dragging the max to 0.1 leaves both values equal.
		assertEquals(bar.getSelectedMinValue(), bar.getSelectedMaxValue(), 0f);
	}

	@Test
	public void rangeWithValuesSnapsToThem() {
		RangeSeekBar bar = bar(10, 50);
		// Five items, 10 to 50, give snap points at normalized 0, 0.25, 0.5, 0.75 and 1.
		// updateLabels runs only after values and format are set.
		bar.values = new ArrayList();
		for (int v = 10; v <= 50; v += 10) {
			HashMap item = new HashMap();
			item.put("Value", Integer.valueOf(v));
			item.put("Label", v + " cm");
			bar.values.add(item);
		}
		bar.format = "%.0f";
		bar.updateLabels();
		// 0.6 is nearest to 0.5, so the max snaps to the third item, 30. The min dragged to 0.2
		// then snaps to 0.25, the item 20.
		drag(bar, at(1), at(0.6));
		assertEquals(0.5, bar.getSelectedMaxNormalized(), 0);
		assertEquals(30f, bar.getSelectedMaxValue(), 0f);
		assertEquals(30, bar.getItemAt(bar.getSelectedMaxNormalized()).get("Value"));
		drag(bar, at(0), at(0.2));
		assertEquals(20, bar.getItemAt(bar.getSelectedMinNormalized()).get("Value"));
		// each item's label sits under the point that the thumbs snap to for it
		HashMap<String, Float> drawn = new HashMap<String, Float>();
		// This canvas records each text with its x instead of painting it, so label positions can
		// be compared with at().
		bar.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.put(text, x);
			}
		});
		assertEquals(at(0.5), drawn.get("30 cm"), 0.5f);
	}

	/** Puts sizes.plist (S, M and L; Small and Large are its defaults) among the conf files. */
	private static Application sizes() throws Exception {
		// Writes to the real conf path of the test application and creates its directory first.
		// REPLACE_EXISTING lets a second call overwrite the file.
		Application app = RuntimeEnvironment.getApplication();
		File file = FileHelper.getFile(ConfigManager.confPath("sizes.plist"), app);
		file.getParentFile().mkdirs();
		try (InputStream in = WidgetsTest.class.getResourceAsStream("/widgets/sizes.plist")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return app;
	}

	/** A picker on the conf file sizes.plist. */
	private static ValuePickerView picker(boolean multi) throws Exception {
		ValuePickerView picker = new ValuePickerView(sizes());
		picker.loadFromAsset("conf://sizes.plist", multi);
		return picker;
	}

	private static boolean checked(ValuePickerView picker, int position) {
		// Builds a fresh row with no recycled view, so it shows the checked state the adapter
		// holds now.
		return ((CheckedTextView) picker.getAdapter().getView(position, null, picker)).isChecked();
	}

	@Test
	public void pickerReturnsTheChosenValue() throws Exception {
		ValuePickerView picker = picker(false);
		assertEquals(3, picker.getAdapter().getCount());
		// Rows follow the plist order S, M, L, so position 1 is M. The single picker then checks
		// only that row.
		picker.performItemClick(null, 1, 1);
		assertEquals("M", picker.getSelectedValue().get("Value"));
		assertTrue(checked(picker, 1));
		assertFalse(checked(picker, 0));
	}

	@Test
	public void multiPickerAppliesItsDefaultsAndReturnsTheChosenValues() throws Exception {
		ValuePickerView picker = picker(true);
		// The two defaults select two rows, one of them at position 2. Clicking that row unchecks
		// it and clicking M adds M, so keys 0 and 1 end up holding S and M.
		picker.applyDefaultSelections();
		assertEquals(2, picker.getMultiSelectedValues().size());
		assertTrue(checked(picker, 2));
		picker.performItemClick(null, 2, 2);
		picker.performItemClick(null, 1, 1);
		HashMap chosen = picker.getMultiSelectedValues();
		assertEquals(2, chosen.size());
		assertEquals("S", ((HashMap) chosen.get(0)).get("Value"));
		assertEquals("M", ((HashMap) chosen.get(1)).get("Value"));
		assertFalse(checked(picker, 2));
	}

	@Test
	public void shownMultiPickerChecksItsDefaultRows() throws Exception {
		ValuePickerView picker = picker(true);
		// Laying out before and after the defaults are applied tests the rows already on screen,
		// which checked() does not reach.
		layout(picker);
		picker.applyDefaultSelections();
		layout(picker);
		assertTrue(((CheckedTextView) picker.getChildAt(2)).isChecked());
	}

	private static void layout(android.view.View view) {
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 600);
	}

	@Test
	public void selectFieldTakesAValueChosenBeforeItsItems() throws Exception {
		// M is chosen while the field has no items, and loading the items afterwards keeps it.
		SelectField field = new SelectField(sizes());
		field.selectValue("M");
		field.setItemsFromAsset(null, "conf://sizes.plist");
		assertEquals("M", field.getValue());
	}

	@Test
	public void imagePickerStopsAdvancingAtADelayOfZero() {
		HorizontalImagePicker picker = new HorizontalImagePicker(RuntimeEnvironment.getApplication());
		ArrayList pages = new ArrayList();
		for (int i = 0; i < 3; i++)
			pages.add(new TextView(RuntimeEnvironment.getApplication()));
		picker.setImagesWithViews(new ArrayList(pages), pages, -1);
		// A delay of 1 and one second of looper time move the picker one page. A delay of 0 then
		// stops it, so two more queued tasks still leave page 1.
		picker.startAutoScroll(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, picker.getCurrentItem());
		picker.startAutoScroll(0);
		for (int i = 0; i < 2; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(1, picker.getCurrentItem());
	}

	@Test
	public void overlayShownAgainWhileFadingOutStays() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(activity);
		activity.setContentView(screen);
		// Shown again right after hide, before the fade-out has run, the overlay must still be the
		// top child after a second of looper time.
		OverlayActivityIndicator.show(screen, OverlayStyle.BlackOverlay);
		OverlayActivityIndicator.hide(screen);
		OverlayActivityIndicator.show(screen, OverlayStyle.BlackOverlay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.getChildAt(screen.getChildCount() - 1) instanceof OverlayActivityIndicator);
	}
}
