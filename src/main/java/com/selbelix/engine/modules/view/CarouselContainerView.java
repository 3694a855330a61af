/*
 * A carousel module built on iCarousel that serves as its own data source and delegate. initialize
 * reads the carousel type, orientation, sensitivity and placeholder count from the configuration.
 * onMeasure derives the item width, height and spacing from the measured size and the percent
 * settings, and reloads the carousel whenever the size changes. getItemView creates each cell as a
 * module from "CellModule" and passes new and reused cells to configureCell. Item count, selection
 * and cell setup are hooks for subclasses; here getItemCount yields 0 through getStartOffset.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.helpers.CarouselAdapter;
import com.selbelix.engine.helpers.CarouselItemTransform;
import com.selbelix.engine.helpers.CarouselType;
import com.selbelix.engine.helpers.Releasable;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.helpers.iCarousel;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;
import com.selbelix.engine.modules.ModuleManager;

public class CarouselContainerView extends iCarousel implements CarouselAdapter, CarouselItemTransform, Module
{
	public CarouselContainerView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}

	public CarouselContainerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CarouselContainerView(Context context)
	{
		super(context);
	}

	/*
	 * Properties
	 */
	private ModuleData mModuleData = null;
	
	@Override
	public ModuleData getModuleData()
	{
		return mModuleData;
	}

	@Override
	public void setModuleData(ModuleData desc)
	{
		mModuleData = desc;
	}
	
	/*
	 * CarouselAdapter
	 */
	protected void configureCell(Module cell, int position)
	{
	}
	
	/**
	 * A non-null view is a reused cell and is treated as the Module it was created as. Only a null
	 * view creates a new cell.
	 */
	@Override
	final public View getItemView(iCarousel carousel, int position, View view)
	{
		Module cell;

		if (view == null)
		{
			Integer cell_module = ValueConverter.toInteger(getModuleData().conf.get("CellModule"));
			
			if (cell_module == null)
			{
				// With no CellModule configured, no cell view can be built.
				return null;
			}
			
			// create module
			cell = ModuleManager.getInstance().createModule(cell_module, this, false, getContext());
			
			// create view
			if (!(cell instanceof View))
			{
				// Cells must be Views to be placed in the carousel, so any other module gives no
				// view.
				return null;
			}
			
			view = (View)cell;
			
			// Half the spacing goes on each side: the vertical branch fills the second and fourth slots,
			// the other branch the first and third.
			if (vertical)
			{			
				// The spacing is split with integer division, so itemSpacing 21 puts 10 pixels on
				// each side.
				view.setLayoutParams(new iCarousel.LayoutParams(itemWidth, itemHeight, 0, itemSpacing/2, 0, itemSpacing/2));				
			}
			else
			{
				view.setLayoutParams(new iCarousel.LayoutParams(itemWidth, itemHeight, itemSpacing/2, 0, itemSpacing/2, 0));				
			}
			
		}
		else
		{
			// Reused views are always cells created above, so the cast holds.
			cell = (Module)view;
		}
	
		// Called for both new and reused cells, so a subclass can rebind content for each
		// position.
		configureCell(cell, position);
		
		return view;
	}
		
	
	@Override
	final public void recycleView(View view)
	{
		// Cells leaving the carousel free their resources when they support Releasable.
		if (view instanceof Releasable)
		{
			((Releasable)view).release();
		}		
	}
	
	@Override
	public final int getItemCount()
	{
		// The item count is delegated to getStartOffset, which returns 0 unless a subclass
		// overrides it.
		return getStartOffset();
	}
	
	@Override
	public final int getPlaceholderCount()
	{
		// The placeholder count is the VisibleCells setting, 7 by default.
		return visibleCells;
	}
	
	@Override
	public final float getOffset()
	{
		// Distance between neighbouring items along the scroll axis, e.g. width 200 with spacing
		// 20 gives 220.
		return (vertical) ? (float)(itemHeight + itemSpacing) : (float)(itemWidth + itemSpacing);
	}	
	
	protected int getStartOffset()
	{
		return 0;
	}
	
	/*
	 * CarouselItemTransform
	 */
	protected void onItemSelected(int position)
	{
		
	}
	
	@Override
	final public void onItemClick(iCarousel carousel, int position)
	{
		onItemSelected(position);
	}
	
	/*
	 * Internal
	 */
	protected int itemWidth;
	protected int itemHeight;
	protected int itemSpacing;
	protected int visibleCells;
	/**
	 * Size of the last measure, 0 until then; onMeasure recomputes item sizes only when the size
	 * changes.
	 */
	protected int lastWidth = 0;
	protected int lastHeight = 0;
	/**
	 * Makes the InitialAutoScrollCells scroll happen once per initialize.
	 */
	protected boolean autoScrollDone;
	
	/*
	 * Module
	 */
	@Override
	public void dispatchMessage(String event, Object data, Module caller)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.selbelix.engine.modules.Module#canNavigate(boolean, java.lang.String, com.selbelix.engine.modules.Module)
	 */
	@Override
	public final boolean canNavigate(boolean forward, String deeplink, Module origin)
	{
		return true;
	}
	
	@Override
	public void initialize()
	{
		// Reset so the initial auto-scroll runs again after reinitialization.
		autoScrollDone = false;
		
		// get the carousel type
		type = CarouselType.CoverFlow;
		String carousel_type = (String)getModuleData().conf.get("CarouselType");
		
		if (carousel_type != null)
		{
			// Unrecognised or differently cased names keep CoverFlow.
			if (carousel_type.equals("CoverFlow")) type = CarouselType.CoverFlow;
			if (carousel_type.equals("Wheel")) type = CarouselType.Wheel;
			if (carousel_type.equals("Cylinder")) type = CarouselType.Cylinder;
			if (carousel_type.equals("Linear")) type = CarouselType.Linear;
			if (carousel_type.equals("Rotary")) type = CarouselType.Rotary;
			if (carousel_type.equals("TimeMachine")) type = CarouselType.TimeMachine;
		}
		
		vertical = false;
		// This local Boolean hides the inherited vertical field, which is why the assignment below
		// uses this.vertical.
		Boolean vertical = ValueConverter.toBoolean(getModuleData().conf.get("Vertical"));
		
		if (vertical != null)
		{
			if (vertical)
			{
				this.vertical = true;
			}
		}
		
		Number sensitivity = ValueConverter.toNumber(getModuleData().conf.get("Sensitivity"));
		
		if (sensitivity != null)
		{
			// One value sets both drag and scroll sensitivity; when it is absent both keep their
			// existing values.
			dragSensitivity = sensitivity.floatValue();
			scrollSensitivity = sensitivity.floatValue();
		}
		
		visibleCells = 7;
		Integer visibleCellCount = ValueConverter.toInteger(getModuleData().conf.get("VisibleCells"));
		
		if (visibleCellCount != null)
		{
			visibleCells = visibleCellCount.intValue();
		}
		
		// load background 
		setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));
		
		// setup adapter
		setDelegate(this);
		// Set after all configuration is read, so the carousel only queries this adapter once it
		// is fully configured.
		setDataSource(this);
	}

	@Override
	public final void reloadData()
	{
		// The base reload runs first so numberOfItems reflects the current data.
		super.reloadData();
		
		// scroll once after the first layout with items
		if (getModuleData() != null && numberOfItems != 0 && autoScrollDone == false)
		{
			// The scroll only runs once there are items, so an empty first reload does not use up
			// the one-time scroll.
			Integer steps = ValueConverter.toInteger(getModuleData().conf.get("InitialAutoScrollCells"));			
			
			if (steps != null && steps.intValue() > 0)
			{
				// The duration grows with the distance: 3 cells give 6.0.
				scrollByNumberOfItems(steps.intValue(), steps.intValue()*2.0f);
			}
			
			// Set even when no steps are configured, so the check happens only once.
			autoScrollDone = true;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        
        // A zero height skips all size derivation and measures with the given specs.
        if (h > 0)
        {
            // Embedded carousels take their height from the width, e.g. width 1000 with ratio 0.5
            // gives exactly 500.
            if (getModuleData().embedded == true)
            {
                Number ratio = ValueConverter.toNumber(getModuleData().conf.get("TotalWidthHeightRatio"));

                if (ratio != null)
                {
                    int total_height = Math.round(ratio.floatValue()*w);

                    h = total_height;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(total_height, MeasureSpec.EXACTLY);
                }
            }
                        
            // Item sizes and the reload happen only when the size differs from the last measure.
            if (lastWidth != w || lastHeight != h)
            {
            	lastWidth = w;
            	lastHeight = h;

            	// default width is 70% of the parent width
                Number current_width_percent = ValueConverter.toNumber(getModuleData().conf.get("WidthPercent"));
                float current_width_percent_v = 70.0f;

                if (current_width_percent != null)
                {
                    current_width_percent_v = current_width_percent.floatValue();
                }
                
                // default no height constraint
                Number current_height_percent = ValueConverter.toNumber(getModuleData().conf.get("HeightPercent"));
                float current_height_percent_v = 0.0f;

                if (current_height_percent != null)
                {
                	current_height_percent_v = current_height_percent.floatValue();
                }

                // default no spacing
                Number current_spacing_percent = ValueConverter.toNumber(getModuleData().conf.get("SpacingPercent"));
                float current_spacing_percent_v = 0.0f;

                if (current_spacing_percent != null)
                {
                	current_spacing_percent_v = current_spacing_percent.floatValue();
                }

                // default widthheight ratio = 1
                Number current_widthheight_ratio = ValueConverter.toNumber(getModuleData().conf.get("WidthHeightRatio"));
                float current_widthheight_ratio_v = 1.0f;

                if (current_widthheight_ratio != null)
                {
                	current_widthheight_ratio_v = current_widthheight_ratio.floatValue();
                }
                
                // Spacing is a percent of the height when vertical is true, otherwise of the width.
                if (vertical)
    			{			
                	itemSpacing = Math.round(current_spacing_percent_v * h / 100.0f);				
    			}
    			else
    			{
    				itemSpacing = Math.round(current_spacing_percent_v * w / 100.0f);					
    			}
                
                // With the defaults and width 1000, items are 700 wide and 700 high.
                itemWidth = Math.round((current_width_percent_v * w / 100.0f));
                itemHeight = Math.round((current_widthheight_ratio_v * itemWidth));
                
                // HeightPercent can only shrink items, keeping the width-to-height ratio. For
                // example, height 500 at 80% gives 400, below 700, so items become 400 by 400.
                if (current_height_percent_v > 0.0f)
                {
                	int h_height = Math.round(h * current_height_percent_v / 100.0f);
                	int h_width = Math.round(h_height / current_widthheight_ratio_v);
                	
                	if (h_height < itemHeight)
                	{
                		itemHeight = h_height;
                		itemWidth = h_width;
                	}                	                	
                }
                
                // Calls the base reloadData directly, so the one-time auto-scroll in the override
                // is not checked on resize.
                super.reloadData();                
            }
            
        }
        
        // Passes on the height spec, which the embedded ratio may have replaced with an exact
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
}
