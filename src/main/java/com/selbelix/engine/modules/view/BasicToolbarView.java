/*
 * A toolbar module with a horizontally scrolling row of text buttons, one per map in the "Buttons"
 * configuration list, above a stack of 50dp panels, one per button, all hidden at start. Buttons
 * get id 10000+index and panels 20000+index, so a click recovers the index from the button id and
 * finds its panel by id. Clicking a button collapses the open panel with a HeightAnimation, and
 * ToolbarAnimationListener receives the clicked index to open next; clicking the open button asks
 * only for a collapse. selectedIndex holds the open panel, -1 meaning none.
 */
package com.selbelix.engine.modules.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.HeightAnimation;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.modules.LinearViewModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class BasicToolbarView extends LinearViewModule implements View.OnClickListener
{
	/*
	 * Initialization
	 */
	public BasicToolbarView(Context context)
	{
		super(context);
	}

	public BasicToolbarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BasicToolbarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/*
	 * Properties
	 */
	protected HorizontalScrollView scrollView;
	protected LinearLayout buttonRow;
	protected int horizontalPadding;
	protected int verticalPadding;
	/**
	 * Index of the open panel, or -1 for none; reset in initialize and set by selectButton.
	 */
	protected int selectedIndex;

	/*
	 * Internal
	 */
	final View findTitleView(int index)
	{
		// Panels use the 20000 id range, so index 2 looks up id 20002.
		return findViewById(index + 20000);
	}

	/**
	 * Overridable; initialize skips any null result, so such a button gets no panel.
	 */
	View createTitleView(HashMap<String, Object> buttonConf)
	{
		TextView view = new TextView(getContext());
		int height = BitmapUtils.dpToPx(50);
		view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		view.setBackgroundColor(Color.WHITE);
		view.setText(ValueConverter.toText(buttonConf.get("Title")));
		view.setGravity(Gravity.CENTER_VERTICAL);
		
		return view;
	}
	
	/*
	 * Animation
	 */
	private void animateSelection(final int index)
	{
		// When a panel is open it is collapsed first, and the listener receives the index that
		// should open next.
		if(selectedIndex != -1)
		{
			View view = findTitleView(selectedIndex);
			
			// If the open panel is missing or already gone, no animation runs and the requested
			// index is not opened.
			if(view != null && view.getVisibility() != GONE)
			{
				Animation animation = new HeightAnimation(view, 1);
				animation.setAnimationListener(new ToolbarAnimationListener(this, index));
				view.startAnimation(animation);
			}
		}
		else
		{
			// Nothing is open, so the requested panel opens directly.
			selectButton(index);
		}
	}
	
	final void selectButton(int index)
	{
		// -1 is a close-only request and opens nothing.
		if(index != -1)
		{
			// make view visible
			View view = findTitleView(index);
			
			if(view != null)
			{
				selectedIndex = index;
				
				// set button background
				View button = scrollView.findViewById(index + 10000);
				if(button != null)
				{
					// Highlights the clicked button, grey by default.
					button.setBackgroundColor(getModuleData().getColor("SelectedButton", 0xff888888));
				}
				
				// show
				Animation animation = new HeightAnimation(view, 0);
				// The HeightAnimation with 0 expands the panel, while animateSelection uses 1 to
				// collapse it.
				view.startAnimation(animation);
			}
		}
	}

	/*
	 * Clicks
	 */
	@Override
	public void onClick(View view)
	{
		// get row items
		ArrayList<Object> buttonList = ValueConverter.toList(getModuleData().conf.get("Buttons"));

		if(buttonList != null)
		{
			// select button
			int index = view.getId() - 10000;
			
			// Ignores clicks whose id falls outside the configured buttons.
			if(index >= 0 && index < buttonList.size())
			{
				// get button
				HashMap<String, Object> buttonConf = ValueConverter.toMap(buttonList.get(index));
				
				if(buttonConf != null)
				{
					// Clicking the open button closes its panel; any other button switches the
					// selection.
					if(selectedIndex == index)
					{
						animateSelection(-1);
					}
					else
					{
						animateSelection(index);
					}
				}
			}
		}
	}
	/*
	 * Initialize
	 */
	@SuppressLint("NewApi")
	@Override
	public void initialize()
	{
		Context context = getContext();
		
		// set the main linear
		setOrientation(LinearLayout.VERTICAL);
		
		// create scrollview
		scrollView = new HorizontalScrollView(context);
		scrollView.setBackgroundDrawable(getModuleData().getDrawable("Toolbar", 0xffdddddd));
		addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// create linear
		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable divider = (GradientDrawable)getResources().getDrawable(DrawableIds.divider_vertical_thin);
		// A faint, mostly transparent white separates the buttons.
		divider.setColor(0x10ffffff);
		buttonRow.setDividerDrawable(divider);
		buttonRow.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		scrollView.addView(buttonRow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		horizontalPadding = BitmapUtils.dpToPx(10);
		verticalPadding = BitmapUtils.dpToPx(10);
		
		// get row items
		ArrayList<Object> buttonList = ValueConverter.toList(getModuleData().conf.get("Buttons"));
		selectedIndex = -1;
		
		if(buttonList != null)
		{
			for(int index = 0; index < buttonList.size(); index++)
			{
				// get button
				HashMap<String, Object> buttonConf = ValueConverter.toMap(buttonList.get(index));
				
				// Non-map entries are skipped, but the index still advances, so ids keep matching
				// positions in the list that onClick reads.
				if(buttonConf != null)
				{
					// create button view
					String title = ValueConverter.toText(buttonConf.get("Title"));
					TextView button = new TextView(context);
					button.setText(title);
					button.setId(10000 + index);
					button.setTextColor(Color.WHITE);
					button.setGravity(Gravity.CENTER);
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
					buttonRow.addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					button.setOnClickListener(this);
					
					// create title view
					View title_view = createTitleView(buttonConf);
					
					if (title_view != null)
					{
						// Using the same index links this panel to its button.
						title_view.setId(20000 + index);
						title_view.setVisibility(View.GONE);
						// Panels are added after the scroll view in this vertical layout, so they
						// appear below the button row.
						addView(title_view);
					}					
				}
			}
			
			// hide scroll bars
			scrollView.setHorizontalScrollBarEnabled(false);
		}
		
	}
}
