/*
 * Draws a horizontal two-thumb range selector and turns touches into a selected low and high
 * position, both kept as fractions from 0 to 1 in normalizedMin and normalizedMax. Touch handling
 * picks the thumb under the finger, converts the pointer x to a fraction with pixelToNormalized,
 * snaps it to the nearest entry of values when a list is set, and stores it through clamping
 * setters that keep min at or below max; onDraw maps the fractions back to pixels. Value text and
 * tick labels need updateLabels to set the offsets that onMeasure also reserves height for. The
 * listener gets onComplete on release and, optionally, while dragging.
 */
package com.selbelix.engine.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.selbelix.engine.DrawableIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class RangeSeekBar extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap thumbNormal =
            BitmapFactory.decodeResource(getResources(), DrawableIds.scrubber_control_normal_holo);
    private final Bitmap thumbPressed =
            BitmapFactory.decodeResource(getResources(), DrawableIds.scrubber_control_pressed_holo);
    /**
     * Every size below comes from the normal thumb bitmap: a 40 px square thumb gives half width
     * 20, touch padding 26, a 2 px background bar and a 4.6 px selected bar.
     */
    private final float thumbWidth = thumbNormal.getWidth();
    private final float thumbHalfWidth = 0.5f * thumbWidth;
    private final float thumbHalfHeight = 0.5f * thumbNormal.getHeight();
    /**
     * Inset at each end of the track, larger than half a thumb, so a thumb centred at fraction 0
     * or 1 is drawn fully inside the view.
     */
    private final float touchPadding = thumbHalfWidth * 1.3f;
    private final float backgroundBarHeight = 0.10f * thumbHalfHeight;
    private final float selectedBarHeight = 0.23f * thumbHalfHeight;
    /**
     * Minimum gap in milliseconds between two listener.onComplete calls while dragging.
     */
    private final int notifyIntervalMillis = 2000;
    /**
     * Both pairs are set from the same constructor arguments; only minValue and maxValue take part
     * in value conversion, while absoluteMin and absoluteMax are just returned by their getters.
     */
    private final double minValue;
    private final double maxValue;
    private final float absoluteMin;
    private final float absoluteMax;

    /**
     * format is a String.format pattern for the text above each thumb and null hides that text;
     * minLabel and maxLabel replace it at the ends; a non-null values list makes the thumbs snap
     * to its items and take their text from them.
     */
    public String format;
    public String minLabel;
    public String maxLabel;
    public ArrayList values;

    /**
     * Kept within 0 <= normalizedMin <= normalizedMax <= 1 by setNormalizedMinValue and
     * setNormalizedMaxValue.
     */
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    /**
     * Null while no thumb is held; trackTouch moves only the thumb named here.
     */
    private SizeBound pressedThumb = null;
    private boolean isDragging;
    private boolean notifyWhileDragging = false;
    private Callback listener;

    /**
     * X of the active pointer when it went down, the origin for the touch-slop test in
     * ACTION_MOVE.
     */
    private float lastTouchX;
    private long lastNotifyTimeMillis;
    /**
     * onMeasure sets both rects; onDraw then replaces the left and right of selectedRect on every
     * draw.
     */
    private RectF backgroundRect = new RectF();
    private RectF selectedRect = new RectF();
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both stay 0 until updateLabels runs, leaving no room for value text.
     */
    private int labelBaseline = 0;
    private int labelPadding = 0;
    /**
     * Maps item index to that item's Label text; filled by updateLabels only when values is set.
     */
    private HashMap tickLabels;


    private int activePointerId = 255;
    private int touchSlop;

    /**
     * Each view constructor ignores the attributes and uses the fixed range 0 to 100.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(0, 100, context);
    }

    public RangeSeekBar(Context context) {
        this(0, 100, context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(0, 100, context);
    }

    public RangeSeekBar(final float min, final float max, final Context context) {
        super(context);
        this.absoluteMin = min;
        this.absoluteMax = max;

        this.minValue = min;
        this.maxValue = max;

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Distance a pointer must move before a not-yet-dragging touch becomes a drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();


        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setTextSize(BitmapUtils.dpToPx(12.0F));


        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(0xFF808080);
        labelPaint.setTextSize(BitmapUtils.dpToPx(10.0F));

    }

    /**
     * Maps a value into the range, e.g. 25 in 0..100 gives 0.25; it does not clamp, so 150 gives
     * 1.5 and the setters clamp later. A zero span gives 0.
     */
    private double valueToNormalized(float value) {
        if (0 == maxValue - minValue) {
            return 0d;
        }
        return (value - minValue) / (maxValue - minValue);
    }

    /**
     * Rounds to the nearest item and back to a fraction. With 5 values, 0.6 gives index round(2.4)
     * = 2, which becomes 0.5. A single value gives 0.
     */
    private double snapToIndex(double norm) {
        return values.size() > 1 ? (double) normalizedToIndex(norm) / (values.size() - 1) : 0d;
    }

    /**
     * Needs values to be non-null; the index is the fraction scaled to the last index and rounded.
     */
    private int normalizedToIndex(double d) {
        return (int) Math.round((values.size() - 1) * d);
    }

    /**
     * Centres the bitmap on screenCoord horizontally and on the view's middle vertically.
     */
    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord - thumbHalfWidth, 0.5f * getHeight() - thumbHalfHeight, paint);
    }

    /**
     * Fraction to x inside the padded track, e.g. width 500 and padding 26: 0.5 gives 26 + 0.5 *
     * 448 = 250.
     */
    private float normalizedToPixel(double normalized) {
        return (float) (touchPadding + normalized * (getWidth() - 2 * touchPadding));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Background bar first, then the selected span, then the thumbs, so the thumbs paint on
        // top of the bars.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(defaultColor);
        paint.setAntiAlias(true);
        canvas.drawRect(backgroundRect, paint);

        selectedRect.left = normalizedToPixel(normalizedMin);
        selectedRect.right = normalizedToPixel(normalizedMax);

        paint.setColor(selectedColor);
        canvas.drawRect(selectedRect, paint);

        float screenCoord = normalizedToPixel(normalizedMin);
        // The thumb being dragged is drawn with the pressed bitmap.
        drawThumb(screenCoord, SizeBound.MIN.equals(pressedThumb), canvas);

        float maxScreenCoord = normalizedToPixel(normalizedMax);
        drawThumb(maxScreenCoord, SizeBound.MAX.equals(pressedThumb), canvas);

        // With a values list the format string itself is not applied; the text comes from the item
        // under each thumb.
        if (format != null) {
            if (values != null) {
                HashMap leftItem = getItemAt(normalizedMin);
                if (leftItem != null) {
                    // Text falls back from ValueLabel to Label to Value.
                    String text = ValueConverter.toText(leftItem.get("ValueLabel"));
                    if (text == null) text = ValueConverter.toText(leftItem.get("Label"));
                    if (text == null) text = ValueConverter.toText(leftItem.get("Value"));
                    canvas.drawText(text, screenCoord, labelBaseline - labelPadding, valuePaint);
                }

                HashMap rightItem = getItemAt(normalizedMax);
                if (rightItem != null) {
                    String text = ValueConverter.toText(rightItem.get("ValueLabel"));
                    if (text == null) text = ValueConverter.toText(rightItem.get("Label"));
                    if (text == null) text = ValueConverter.toText(rightItem.get("Value"));
                    canvas.drawText(text, maxScreenCoord, labelBaseline - labelPadding, valuePaint);
                }
            } else {

                // Clamping in the setters and pixelToNormalized puts an end position at exactly 0
                // or 1, so the exact comparison finds the track ends.
                if (minLabel != null && normalizedMin == 0) {
                    canvas.drawText(minLabel, screenCoord, labelBaseline - labelPadding, valuePaint);
                } else {
                    // Locale.US keeps the decimal point a '.' whatever the device locale.
                    canvas.drawText(String.format(Locale.US, format, getSelectedMinValue()), screenCoord, labelBaseline - labelPadding, valuePaint);
                }

                if (maxLabel != null && normalizedMax == 1) {
                    canvas.drawText(maxLabel, maxScreenCoord, labelBaseline - labelPadding, valuePaint);
                } else {
                    canvas.drawText(String.format(Locale.US, format, getSelectedMaxValue()), maxScreenCoord, labelBaseline - labelPadding, valuePaint);
                }
            }
        }

        if (tickLabels != null) {
            for (Map.Entry entry : (Set<Map.Entry>) tickLabels.entrySet()) {
                // Each key is an item index, placed where the thumbs snap to that item.
                double normalized = values.size() > 1 ? (Integer) entry.getKey() / (double) (values.size() - 1) : 0d;
                // With 5 values, key 3 sits at 3 / 4 = 0.75 of the track.
                final float coord = normalizedToPixel(normalized);

                // Tick labels sit labelPadding above the bottom edge, below the bars.
                canvas.drawText((String) entry.getValue(), coord, getHeight() - labelPadding, labelPaint);
            }
        }

    }

    /**
     * Inverse of valueToNormalized: 0.25 in 0..100 gives 25.
     */
    private float normalizedToValue(double normalized) {
        return (float) (minValue + normalized * (maxValue - minValue));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 200 px when the parent sets no width.
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Room for the thumb plus value text above and tick labels below, e.g. a 40 px thumb and
        // labelBaseline 54 give 148.
        int height = thumbNormal.getHeight() + labelBaseline * 2;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            // Any given height caps the wanted height; it never enlarges it.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);

        // Both bars are centred vertically and inset by touchPadding at each end.
        backgroundRect.set(touchPadding, (height - backgroundBarHeight) * 0.5f, width - touchPadding, (height + backgroundBarHeight) * 0.5f);
        selectedRect.set(touchPadding, (height - selectedBarHeight) * 0.5f, width - touchPadding, (height + selectedBarHeight) * 0.5f);

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState: the parent's state under SUPER and the
        // two fractions under MIN and MAX.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    /**
     * Requires values to be non-null; an index outside the list yields null.
     */
    public final HashMap getItemAt(double normalized) {
        int index = normalizedToIndex(normalized);
        if (index >= 0 && index < values.size()) {
            return ValueConverter.toMap(values.get(index));
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing, so touches pass on.
        if (!isEnabled()) {
            return false;
        }

        int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // The last pointer in the down event becomes the active one that all later x
                // readings follow.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                lastTouchX = event.getX(pointerIndex);

                final float touchX = lastTouchX;
                // A thumb is in reach when the touch is within half a thumb width of its centre.
                final boolean minThumbPressed = isNearThumb(touchX, normalizedMin);
                final boolean maxThumbPressed = isNearThumb(touchX, normalizedMax);
                if (minThumbPressed && maxThumbPressed) {
                    // When both thumbs are in reach, a touch on the right half takes the min thumb
                    // and one on the left half the max thumb; with both at the right end this lets
                    // the min thumb pull the pair apart, since the max thumb cannot pass below
                    // min.
                    pressedThumb = (touchX / getWidth() > 0.5f) ? SizeBound.MIN : SizeBound.MAX;
                } else if (minThumbPressed) {
                    pressedThumb = SizeBound.MIN;
                } else if (maxThumbPressed) {
                    pressedThumb = SizeBound.MAX;
                } else {
                    pressedThumb = null;
                }

                // A touch away from both thumbs is handed to the ImageView handling and changes no
                // selection.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();
                isDragging = true;

                // The thumb jumps to the finger at once; the parent is then told not to take over
                // the gesture.
                trackTouch(event);
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    // ACTION_DOWN already sets isDragging, so the slop test only runs when a thumb
                    // is held but dragging is off.
                    if (isDragging) {
                        trackTouch(event);
                    } else {
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);

                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            isDragging = true;
                            trackTouch(event);

                            disallowParentIntercept();
                        }
                    }

                    // Mid-drag notification is opt-in and throttled to one call per
                    // notifyIntervalMillis.
                    if (notifyWhileDragging && listener != null) {
                        long now = System.currentTimeMillis();
                        if (now - lastNotifyTimeMillis > notifyIntervalMillis) {
                            lastNotifyTimeMillis = now;
                            getSelectedMinValue();
                            getSelectedMaxValue();
                            listener.onComplete();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                // trackTouch applies the release position to the held thumb; with no thumb held it
                // changes nothing.
                if (isDragging) {
                    trackTouch(event);
                    isDragging = false;
                    setPressed(false);
                } else {
                    isDragging = true;
                    trackTouch(event);
                    isDragging = false;
                }

                pressedThumb = null;
                invalidate();


                // A release always reports the final selection; the 2000 ms throttle is only for
                // the notifications while dragging, and its count starts again here.
                if (listener != null) {
                    long now = System.currentTimeMillis();
                    lastNotifyTimeMillis = now;
                    getSelectedMinValue();
                    getSelectedMaxValue();
                    listener.onComplete();
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The last pointer in the event takes over as the active pointer.
                pointerIndex = event.getPointerCount() - 1;
                lastTouchX = event.getX(pointerIndex);
                activePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends dragging without notifying the listener.
                if (isDragging) {
                    isDragging = false;
                    setPressed(false);
                }
                invalidate();
                break;
            default:
                break;
        }
        // Events that get past the enabled check and the missed-thumb case are all consumed.
        return true;
    }

    /**
     * Reads the active pointer's x and moves only the held thumb: continuous without values,
     * snapped to the nearest item with them.
     */
    private final void trackTouch(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);
        if (SizeBound.MIN.equals(pressedThumb)) {
            if (values == null) {
                setNormalizedMinValue(pixelToNormalized(x));
            } else {
                double normalized = pixelToNormalized(x);
                setNormalizedMinValue(snapToIndex(normalized));
            }
        } else if (SizeBound.MAX.equals(pressedThumb)) {
            if (values == null) {
                setNormalizedMaxValue(pixelToNormalized(x));
            } else {
                double normalized = pixelToNormalized(x);
                setNormalizedMaxValue(snapToIndex(normalized));
            }
        }
    }

    /**
     * These return the constructor bounds, not the current selection.
     */
    public float getAbsoluteMinValue() {
        return absoluteMin;
    }

    public float getAbsoluteMaxValue() {
        return absoluteMax;
    }

    /**
     * Selected positions converted back into the range, e.g. 0.3 in 0..100 gives 30.
     */
    public float getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    public float getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    public double getSelectedMinNormalized() {
        return normalizedMin;
    }

    public double getSelectedMaxNormalized() {
        return normalizedMax;
    }

    /**
     * With a zero span the min thumb goes to 0 and the max thumb to 1.
     */
    public void setSelectedMinValue(float value) {
        if (0 == (maxValue - minValue)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    public void setSelectedMaxValue(float value) {
        if (0 == (maxValue - minValue)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Clamps to [0, normalizedMax], e.g. with max 0.4 a request of 0.7 gives 0.4; the max setter
     * likewise clamps to [normalizedMin, 1].
     */
    public void setNormalizedMinValue(double value) {
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    public void setNormalizedMaxValue(double value) {
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * X to fraction, e.g. width 500 and padding 26: x 250 gives 224 / 448 = 0.5; x outside the
     * track clamps to 0 or 1, and a view no wider than both paddings gives 0.
     */
    private double pixelToNormalized(float coord) {
        int width = getWidth();
        if (width <= 2 * touchPadding) {
            return 0d;
        } else {
            double result = (coord - touchPadding) / (width - 2 * touchPadding);
            return Math.min(1d, Math.max(0d, result));
        }
    }
    
	/**
	 * With a 20 px half width and the thumb centred at 250, touches from 230 to 270 count.
	 */
	private boolean isNearThumb(float touchX, double normalizedThumbValue) {
		return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbHalfWidth;
	}

    private void onSecondaryPointerUp(MotionEvent ev) {
        // Index of the pointer that went up, taken from the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // Picks index 0 or 1, whichever did not lift, and takes over its x so the drag
            // continues from it.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Stops a scrolling parent from claiming the gesture once a thumb is held.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    public void setOnRangeSeekBarChangeListener(final Callback listener) {
        this.listener = listener;
    }

    /**
     * Sets the label offsets from the value text size and builds tickLabels from each item's
     * Label; with no values, format or labels set it does nothing.
     */
    public final void updateLabels() {
        if (values == null && format == null && minLabel == null && maxLabel == null) return;
        int height = Math.round(valuePaint.getTextSize());
        // E.g. a 36 px text size gives padding 18 and baseline 54, so value text is drawn 36 px
        // from the top.
        labelPadding = height / 2;
        labelBaseline = height + labelPadding;

        if (values != null) {
            HashMap<Integer, String> labels = new HashMap<Integer, String>();
            tickLabels = labels;

            for (int i = 0; i < values.size(); ++i) {
                HashMap item = ValueConverter.toMap(values.get(i));
                if (item == null) continue;

                String label = ValueConverter.toText(item.get("Label"));
                if (label == null) continue;

                labels.put(i, label);
            }
        }
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Colours onDraw uses for the selected span and the background bar.
     */
    public static final int selectedColor = Color.argb(0xFF, 0x33, 0xb5, 0xe5);
    public static final int defaultColor = Color.argb(53, 100, 100, 100);
}
