/*
 * Stacks item views at its centre and places each one only through a per-child static matrix,
 * computed from the item's distance in items from a fractional scroll offset. The data source
 * supplies views by index and how many to keep loaded. loadVisibleViews recycles views that leave
 * that window and loads the missing ones, then transformItems rebuilds each matrix and a depth
 * that sorts the drawing order. A drag moves the offset directly. On release or tap, an eased
 * animation run by the posted scroller carries the offset to a whole item index, and clampOffset
 * keeps every offset within 0 to numberOfItems - 1.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Carousel of item views laid out around a scroll offset counted in items. The data source
 * supplies the views and how many of them stay loaded, the delegate the distance between item
 * centres and the tap callback. Each item view carries an ItemInfo tag with the transform of its
 * place (by type) and its depth; deeper views are drawn first.
 */
public class iCarousel extends ViewGroup implements Releasable
{
	//region Settings read and written by callers

	/** The layout style of the items. */
	public CarouselType type = CarouselType.Linear;
	/** Items moved per item width dragged. */
	public float dragSensitivity = 1.0f;
	/** Strength of the glide after a fling. */
	public float scrollSensitivity = 1.0f;
	/** Items run top to bottom instead of left to right. */
	public boolean vertical = false;
	/** The number of items after the last reload. */
	public int numberOfItems = 0;

	//endregion

	//region State

	/** Length of one animation frame in ms; the animation clock advances at least this much per step. */
	private static final long FRAME_MS = 16;

	/**
	 * Either may be null: every use is guarded, and release() clears both.
	 */
	protected CarouselAdapter dataSource;
	protected CarouselItemTransform delegate;

	/** Loaded item views by item index. */
	protected HashMap<Integer, View> itemViews = new HashMap<Integer, View>();
	/** Item views in drawing order, deepest first. */
	protected ArrayList<View> drawOrder = new ArrayList<View>();

	/**
	 * Position in items: 2.5 is halfway between items 2 and 3, and item i sits i - scrollOffset
	 * steps from the centre.
	 */
	protected float scrollOffset = 0.0f;

	/**
	 * Posted to the view's queue when an animation starts, and removed from it when the animation
	 * stops.
	 */
	protected final ContinuousScroller scroller = new ContinuousScroller(this);
	protected final DepthComparator depthComparator = new DepthComparator(this);
	/**
	 * One Camera is reused for every item, and transformItem saves and restores it around each use
	 * so one item's moves do not carry over to the next.
	 */
	private final Camera camera = new Camera();

	/**
	 * While animating, the offset moves from startOffset to endOffset over duration ms counted
	 * from startTime; frameTime is the clock of the last step.
	 */
	private boolean animating = false;
	private float startOffset;
	private float endOffset;
	private long startTime;
	private long duration;
	private long frameTime;

	private boolean dragging = false;
	/**
	 * touchStart and touchStartOffset are the position along the axis and the scroll offset at
	 * touch down; touchDownX and touchDownY keep the raw point for finding a tapped item.
	 */
	private float touchStart;
	private float touchStartOffset;
	private float touchDownX;
	private float touchDownY;
	private VelocityTracker velocityTracker;
	/**
	 * Distance in px a finger must move along the carousel before the touch counts as a drag.
	 */
	private final int touchSlop;

	//endregion

	//region Construction

	public iCarousel(Context context)
	{
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		init();
	}

	public iCarousel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		init();
	}

	public iCarousel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		init();
	}

	private void init()
	{
		// Static transformations make the view ask getChildStaticTransformation for each child's
		// matrix, and a custom drawing order lets getChildDrawingOrder draw by depth. Children are
		// not clipped because their transforms carry them outside their laid-out bounds.
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
		setClipChildren(false);
	}

	//endregion

	//region Data source and delegate

	public void setDataSource(CarouselAdapter adapter)
	{
		dataSource = adapter;
		reloadData();
	}

	public void setDelegate(CarouselItemTransform transform)
	{
		delegate = transform;
		// Only rebuilds the transforms; no view is loaded or dropped.
		transformItems();
	}

	/**
	 * Hands every loaded item view back to the data source and loads the visible ones again.
	 */
	public void reloadData()
	{
		removeAllItemViews();
		numberOfItems = (dataSource != null) ? dataSource.getItemCount() : 0;
		// With zero items this clamps to 0, because min(offset, -1) is -1 and max(0, -1) is 0.
		scrollOffset = clampOffset(scrollOffset);
		if (animating)
		{
			// A running animation is retargeted into the new range, so it cannot end past the last
			// item.
			endOffset = clampOffset(endOffset);
		}
		loadVisibleViews();
		requestLayout();
		invalidate();
	}

	/**
	 * Scrolls by the given number of items (negative goes back) over the duration in seconds.
	 */
	public void scrollByNumberOfItems(int count, float seconds)
	{
		// Counts from the animation's target while one runs, so quick repeated calls add up.
		// Example: at 2.4 heading for 3, a count of 1 aims at 4.
		float target = clampOffset(Math.round(animating ? endOffset : scrollOffset) + count);
		scrollTo(target, seconds);
	}

	/** The index of the item nearest to the centre. */
	public int getCurrentItemIndex()
	{
		// Rounds half up, so offset 2.5 reports item 3.
		return Math.round(scrollOffset);
	}

	/** The loaded view of the item, or null when it is not loaded. */
	public View getItemView(int index)
	{
		return itemViews.get(index);
	}

	/**
	 * Stops the animation and hands every item view back to the data source; the carousel keeps no
	 * reference to its data source or delegate afterwards.
	 */
	@Override
	public void release()
	{
		stopAnimation();
		removeAllItemViews();
		dataSource = null;
		delegate = null;
		numberOfItems = 0;
	}

	//endregion

	//region Loading item views

	private float clampOffset(float offset)
	{
		// For an empty carousel the upper bound is -1, and the outer max lifts the result to 0.
		return Math.max(0.0f, Math.min(offset, numberOfItems - 1));
	}

	/** Distance between two item centres in px. */
	protected float itemPitch()
	{
		// Falls back to the carousel's length along its axis when the delegate gives no positive
		// offset, and to 1 px before layout, so dividing by the pitch never divides by zero.
		float pitch = (delegate != null) ? delegate.getOffset() : 0.0f;
		if (pitch <= 0.0f)
		{
			pitch = vertical ? getHeight() : getWidth();
		}
		return (pitch <= 0.0f) ? 1.0f : pitch;
	}

	private void removeAllItemViews()
	{
		// Views are removed without a layout request for each one; reloadData requests a single
		// layout afterwards.
		for (View view : itemViews.values())
		{
			removeViewInLayout(view);
			if (dataSource != null)
			{
				dataSource.recycleView(view);
			}
		}
		itemViews.clear();
		drawOrder.clear();
	}

	/**
	 * Keeps loaded the items within half the data source's count of visible items from the centre;
	 * views that move out are handed to the data source, which may not hand them back.
	 */
	protected void loadVisibleViews()
	{
		if (dataSource == null)
		{
			return;
		}
		// Example: a placeholder count of 5 at offset 7.4 keeps items 5 to 9. An even count of 4
		// also gives centre ±2, so it keeps five items as well.
		int visible = Math.max(1, dataSource.getPlaceholderCount());
		int center = Math.round(scrollOffset);
		int first = Math.max(0, center - visible / 2);
		int last = Math.min(numberOfItems - 1, center + visible / 2);

		boolean changed = false;
		// Entries are dropped while the map is walked, so removal has to go through the iterator.
		Iterator<Map.Entry<Integer, View>> it = itemViews.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, View> entry = it.next();
			int index = entry.getKey();
			if (index < first || index > last)
			{
				it.remove();
				removeViewInLayout(entry.getValue());
				dataSource.recycleView(entry.getValue());
				changed = true;
			}
		}
		for (int index = first; index <= last; index++)
		{
			if (itemViews.containsKey(index))
			{
				continue;
			}
			// A null view leaves the slot empty, and that index is asked for again on the next
			// load.
			View view = dataSource.getItemView(this, index, null);
			if (view == null)
			{
				continue;
			}
			// The tag is always replaced by an ItemInfo, which the transforms, drawing and hit
			// testing all read back; any tag the data source set is overwritten.
			view.setTag(new ItemInfo(this));
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Params of any other type are converted so that onMeasure and onLayout can cast every
			// child's params to this class's LayoutParams.
			if (params == null || !checkLayoutParams(params))
			{
				params = (params == null) ? generateDefaultLayoutParams() : generateLayoutParams(params);
			}
			// Added without an immediate layout request; one requestLayout follows below if
			// anything changed.
			addViewInLayout(view, -1, params, true);
			itemViews.put(index, view);
			changed = true;
		}
		if (changed)
		{
			requestLayout();
		}
		// Runs even when no view changed, because the offset itself may have moved.
		transformItems();
	}

	//endregion

	//region Transforms

	/**
	 * Computes the transform and depth of every loaded view for the current scroll offset and
	 * sorts the drawing order by depth.
	 */
	protected void transformItems()
	{
		float pitch = itemPitch();
		// Rebuilt from the map on every call, so drawOrder holds exactly the loaded views.
		drawOrder.clear();
		for (Map.Entry<Integer, View> entry : itemViews.entrySet())
		{
			View view = entry.getValue();
			ItemInfo info = (ItemInfo)view.getTag();
			float offset = entry.getKey() - scrollOffset;
			transformItem(view, info, offset, pitch);
			drawOrder.add(view);
		}
		Collections.sort(drawOrder, depthComparator);
		invalidate();
	}

	/**
	 * Builds the matrix of one item: x runs along the carousel, y across it, z towards the viewer
	 * (all in px).
	 */
	private void transformItem(View view, ItemInfo info, float offset, float pitch)
	{
		float x = 0.0f, y = 0.0f, z = 0.0f;
		float rotateAlong = 0.0f; // degrees about the axis across the carousel
		float rotateFlat = 0.0f; // degrees about the viewing axis
		// Number of item slots around a full circle: the placeholder count bounded by the item
		// count, but never below 3. Example: 10 items with 5 placeholders give 5, and 2 items give
		// 3.
		int count = Math.max(3, Math.min(numberOfItems, dataSource != null ? dataSource.getPlaceholderCount() : numberOfItems));
		double arc = Math.PI * 2.0;
		// The radius puts neighbouring slots one pitch apart, with half a pitch as the lower
		// bound. Example: count 4 and pitch 200 give 100 / tan(45°) = 100 px; count 3 gives 57.7,
		// which is raised to 100.
		float radius = (float)Math.max(pitch / 2.0f, pitch / 2.0f / Math.tan(arc / 2.0 / count));
		// Each step of offset turns the angle by 360° / count.
		double angle = offset / count * arc;

		switch (type)
		{
			case Rotary:
			case InvertedRotary:
			case Cylinder:
			case InvertedCylinder:
			{
				if (type == CarouselType.InvertedRotary || type == CarouselType.InvertedCylinder)
				{
					radius = -radius;
				}
				x = radius * (float)Math.sin(angle);
				// Subtracting the radius keeps the centred item (angle 0) at z 0, so it stays at
				// its laid-out size while the others swing away.
				z = radius * (float)Math.cos(angle) - radius;
				// a cylinder also turns each item to face out from the axis
				if (type == CarouselType.Cylinder || type == CarouselType.InvertedCylinder)
				{
					rotateAlong = (float)Math.toDegrees(angle);
				}
				break;
			}
			case Wheel:
			case InvertedWheel:
			{
				float wheelRadius = radius * 2.0f;
				if (type == CarouselType.InvertedWheel)
				{
					wheelRadius = -wheelRadius;
				}
				x = wheelRadius * (float)Math.sin(angle);
				// y is 0 for the centred item and grows as items move round the wheel. Each item
				// also turns in the screen plane by its angle.
				y = wheelRadius - wheelRadius * (float)Math.cos(angle);
				rotateFlat = (float)Math.toDegrees(angle);
				break;
			}
			case CoverFlow:
			case CoverFlow2:
			{
				float tilt = 0.9f;
				float spacing = 0.25f;
				// Example: offset 0.5 and pitch 200 give x = (0.225 + 0.125) × 200 = 70, z = -50
				// and a turn of -40.5°. Beyond one step the tilt and depth stay fixed, and x grows
				// by a quarter pitch per item.
				float clamped = Math.max(-1.0f, Math.min(1.0f, offset));
				if (type == CarouselType.CoverFlow2)
				{
					// items turn within half a step of the centre
					clamped = Math.max(-1.0f, Math.min(1.0f, offset * 2.0f));
				}
				x = (clamped * 0.5f * tilt + offset * spacing) * pitch;
				z = Math.abs(clamped) * -pitch * 0.5f;
				rotateAlong = -clamped * 90.0f * tilt;
				break;
			}
			case TimeMachine:
			case InvertedTimeMachine:
			{
				float tilt = 0.3f;
				float sign = (type == CarouselType.InvertedTimeMachine) ? -1.0f : 1.0f;
				// Each step of offset moves an item one pitch along z and 0.3 pitch across; the
				// inverted type flips both signs.
				y = -sign * offset * pitch * tilt;
				z = sign * offset * pitch;
				break;
			}
			case Linear:
			case Custom:
			default:
			{
				// Linear and Custom both space items one pitch apart in a straight line; no
				// transform here belongs to Custom alone.
				x = offset * pitch;
				break;
			}
		}

		Matrix matrix = info.transformation.getMatrix();
		camera.save();
		// In vertical mode the along-axis distance goes to the camera's y and the rotation turns
		// about x, so the items run down the screen instead of across it.
		if (vertical)
		{
			camera.translate(y, -x, -z);
			camera.rotateX(rotateAlong);
		}
		else
		{
			camera.translate(x, -y, -z);
			camera.rotateY(rotateAlong);
		}
		camera.rotateZ(-rotateFlat);
		camera.getMatrix(matrix);
		camera.restore();
		float cx = view.getWidth() / 2.0f;
		float cy = view.getHeight() / 2.0f;
		// Moves the pivot to the view's centre, so the camera's moves and turns are applied around
		// the middle of the item and not its top-left corner.
		matrix.preTranslate(-cx, -cy);
		matrix.postTranslate(cx, cy);
		info.transformation.setTransformationType(Transformation.TYPE_MATRIX);
		// Farther items are deeper; among items at one depth the ones off centre are deeper.
		info.depth = -z + Math.abs(offset);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		Object tag = child.getTag();
		if (!(tag instanceof ItemInfo))
		{
			return false;
		}
		// Copies the item's matrix into the transformation used to draw that child.
		t.set(((ItemInfo)tag).transformation);
		return true;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		// Falls back to natural order when drawOrder and the children differ in number.
		if (drawOrder.size() == childCount)
		{
			int index = indexOfChild(drawOrder.get(i));
			if (index >= 0)
			{
				return index;
			}
		}
		return i;
	}

	//endregion

	//region Layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every child is measured against the carousel's own size minus its margins, independently
		// of the others, since all of them are stacked at the centre.
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams)child.getLayoutParams();
			child.measure(childSpec(params.width, width - params.leftMargin - params.rightMargin),
					childSpec(params.height, height - params.topMargin - params.bottomMargin));
		}
	}

	private static int childSpec(int size, int available)
	{
		// Fixed sizes are exact, MATCH_PARENT fills the room exactly and WRAP_CONTENT may use up
		// to it. Negative room left after margins becomes 0.
		if (size >= 0)
		{
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		}
		int mode = (size == LayoutParams.MATCH_PARENT) ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
		return MeasureSpec.makeMeasureSpec(Math.max(0, available), mode);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams)child.getLayoutParams();
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// centred in the carousel, margins included
			int left = (width - cw - params.leftMargin - params.rightMargin) / 2 + params.leftMargin;
			int top = (height - ch - params.topMargin - params.bottomMargin) / 2 + params.topMargin;
			child.layout(left, top, left + cw, top + ch);
		}
		// The transforms depend on the children's new sizes (the pivot) and on the pitch, which
		// can fall back to the new width or height.
		transformItems();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}

	/**
	 * Size and margins of an item view; the item is centred in the carousel with its margins.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams
	{
		public LayoutParams(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source)
		{
			super(source);
		}

		public LayoutParams(int width, int height, int left, int top, int right, int bottom)
		{
			super(width, height);
			setMargins(left, top, right, bottom);
		}

		public void setItemMargins(int left, int top, int right, int bottom)
		{
			setMargins(left, top, right, bottom);
		}
	}

	//endregion

	//region Scrolling

	private void scrollTo(float target, float seconds)
	{
		startOffset = scrollOffset;
		endOffset = target;
		// At least 1 ms, so step never divides by zero: 0.4 s becomes 400 ms.
		duration = Math.max(1L, (long)(seconds * 1000.0f));
		startTime = SystemClock.uptimeMillis();
		frameTime = startTime;
		// A running animation is only retargeted from the current offset; the scroller is posted
		// only when no animation is running.
		if (!animating)
		{
			animating = true;
			post(scroller);
		}
	}

	private void stopAnimation()
	{
		animating = false;
		removeCallbacks(scroller);
	}

	/**
	 * One animation frame: moves the offset along an ease-in-out curve and stops the scroller at
	 * the end.
	 */
	public void step()
	{
		if (!animating)
		{
			removeCallbacks(scroller);
			return;
		}
		// The clock moves at least one frame per step, so the animation always ends within
		// duration / 16 steps: a 400 ms scroll takes at most 25.
		frameTime = Math.max(SystemClock.uptimeMillis(), frameTime + FRAME_MS);
		float time = Math.min(1.0f, (frameTime - startTime) / (float)duration);
		// Cubic ease-in-out. Example: time 0.25 gives 0.5 × 0.5³ = 0.0625, time 0.5 gives 0.5 and
		// time 0.75 gives 0.9375.
		float eased = (time < 0.5f) ? 0.5f * (float)Math.pow(time * 2.0f, 3.0f)
				: 0.5f * (float)Math.pow(time * 2.0f - 2.0f, 3.0f) + 1.0f;
		scrollOffset = startOffset + (endOffset - startOffset) * eased;
		if (time >= 1.0f)
		{
			// Lands exactly on the target, so rounding in the curve cannot leave it short.
			scrollOffset = endOffset;
			stopAnimation();
		}
		// Also runs on the final frame, so the views at the final offset are loaded and
		// transformed.
		loadVisibleViews();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// A carousel removed mid-animation jumps to where the animation was heading, so the offset
		// is not left part way.
		if (animating)
		{
			scrollOffset = endOffset;
			stopAnimation();
		}
		super.onDetachedFromWindow();
	}

	//endregion

	//region Touch

	private float along(MotionEvent event)
	{
		return vertical ? event.getY() : event.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Children receive the down event. A move past touchSlop along the axis takes the gesture
		// from them, and once dragging every later event is taken.
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				return false;
			case MotionEvent.ACTION_MOVE:
				return dragging || Math.abs(along(event) - touchStart) > touchSlop;
			default:
				return dragging;
		}
	}

	private void startTouch(MotionEvent event)
	{
		stopAnimation();
		// Stopping the animation freezes the offset where it is, and the drag starts from that
		// offset.
		scrollOffset = clampOffset(scrollOffset);
		dragging = false;
		touchStart = along(event);
		touchStartOffset = scrollOffset;
		touchDownX = event.getX();
		touchDownY = event.getY();
		if (velocityTracker != null)
		{
			// A tracker left from an unfinished gesture is recycled before a new one is obtained.
			velocityTracker.recycle();
		}
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// With no items the carousel does not consume touches, so they reach the views behind it.
		if (numberOfItems == 0)
		{
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			startTouch(event);
			return true;
		}
		if (velocityTracker != null)
		{
			velocityTracker.addMovement(event);
		}
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
			{
				float delta = along(event) - touchStart;
				if (!dragging && Math.abs(delta) > touchSlop)
				{
					dragging = true;
					// Once the carousel drags, ancestors such as scrolling lists can no longer
					// take the gesture from it.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (dragging)
				{
					// One pitch dragged moves dragSensitivity items, and moving toward positive x
					// or y lowers the offset. Example: pitch 200 and delta -100 from offset 2 give
					// 2.5.
					scrollOffset = clampOffset(touchStartOffset - delta / itemPitch() * dragSensitivity);
					loadVisibleViews();
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			{
				if (dragging)
				{
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
					// glide a quarter second at the release speed, then settle on an item
					float glide = -velocity / itemPitch() * 0.25f * scrollSensitivity;
					float target = clampOffset(Math.round(scrollOffset + glide));
					scrollTo(target, Math.min(1.0f, 0.25f + Math.abs(target - scrollOffset) * 0.1f));
				}
				else
				{
					// A touch that never became a drag is a tap. The front-most item under the
					// down point is scrolled to the centre in 0.4 s and reported to the delegate.
					int index = indexOfItemAt(touchDownX, touchDownY);
					if (index >= 0)
					{
						scrollTo(index, 0.4f);
						if (delegate != null)
						{
							delegate.onItemClick(this, index);
						}
					}
				}
				endTouch();
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				if (dragging)
				{
					// A cancelled drag settles on the nearest item.
					scrollTo(clampOffset(Math.round(scrollOffset)), 0.25f);
				}
				endTouch();
				return true;
			}
			default:
				// Other actions, such as a second pointer, are consumed and change nothing.
				return true;
		}
	}

	private void endTouch()
	{
		dragging = false;
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * The index of the front-most item whose transformed bounds hold the point, or -1.
	 */
	protected int indexOfItemAt(float x, float y)
	{
		Matrix inverse = new Matrix();
		float[] point = new float[2];
		// drawOrder runs deepest first, so walking it from the end tests the front-most item
		// first. Items whose matrix cannot be inverted are skipped.
		for (int i = drawOrder.size() - 1; i >= 0; i--)
		{
			View view = drawOrder.get(i);
			ItemInfo info = (ItemInfo)view.getTag();
			if (!info.transformation.getMatrix().invert(inverse))
			{
				continue;
			}
			// The matrix works in the child's own coordinates, so the point is first made relative
			// to the child's laid-out corner and then mapped back through the inverse.
			point[0] = x - view.getLeft();
			point[1] = y - view.getTop();
			inverse.mapPoints(point);
			if (point[0] >= 0 && point[0] < view.getWidth() && point[1] >= 0 && point[1] < view.getHeight())
			{
				// Views do not store their own index, so it is found by searching the map.
				for (Map.Entry<Integer, View> entry : itemViews.entrySet())
				{
					if (entry.getValue() == view)
					{
						return entry.getKey();
					}
				}
			}
		}
		return -1;
	}

	//endregion
}
