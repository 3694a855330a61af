/*
 * Shows a list whose rows act as rows of grid cells, sized from the module configuration.
 * initialize reads the column count, spacing, margin and cell ratio, adds configured modules as
 * list headers, prepares the empty and loading footers and then runs the createAdapter hook.
 * onMeasure turns the percentages into pixel sizes for the current width before the list measures.
 * refreshData advances the page, swaps footers and notifies the adapter, and onClick maps a
 * clicked cell view back to a flat cell index from view ids. createAdapter, createFooterView,
 * configureCell, onCellClick and loadNextPage are protected hooks that do nothing here.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleData;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class GridContainerView extends ListView implements View.OnClickListener, Module {

	/**
	 * Forwards every message to each header module, with this view as sender. Before initialize,
	 * or when no header modules are configured, the list is null and the message is dropped.
	 */
	@Override
	public void dispatchMessage(String msg, Object userData, Module sender) {
		if (tableTopViews != null) {
			for (Module module: (ArrayList<Module>)tableTopViews)
				ModuleManager.getInstance().deliverMessage(msg, userData, this, module);
		}
	}

	private ModuleData moduleData;
	@Override
	public ModuleData getModuleData() {
		return moduleData;
	}
	@Override
	public void setModuleData(ModuleData moduleData) {
		this.moduleData = moduleData;
	}
	
	/**
	 * Header modules built from the TableTopViews configuration; stays null when that list is
	 * absent or empty.
	 */
	protected ArrayList tableTopViews;
	
    protected int columns;
    
    /**
     * Percentages of the measured width. A negative vertical percent means vertical spacing copies
     * the horizontal spacing.
     */
    protected float spacingPercent, verticalSpacingPercent;
    
    protected float horizontalMarginPercent;
    
    protected float widthHeightRatio;
    
    /**
     * Pixel sizes derived in onMeasure from the percentage fields and the offered width.
     */
    protected int cellWidth;
    protected int cellHeight;
    
    protected int spacing;
    protected int verticalSpacing;
    
    protected int horizontalMargin;
    
    protected int totalWidth;
    
    protected int rowHeight;
    
    protected int halfVerticalSpacing; // rounded to the nearest integer
    
    protected ArrayAdapter adapter;
    /**
     * Each footer's visibility records whether it is attached: VISIBLE means added as a footer,
     * GONE means removed.
     */
    protected View loadingFooterView, emptyFooterView;
    protected boolean loading;
    /**
     * Starts at 0 in initialize and grows by one for each refreshData call with next set.
     */
    protected int page;
    protected int idBase;
    // Row view ids of each page start at page * 10000
    private void updateIdBase() {
    	idBase = page * 10000;
    }

    public GridContainerView(Context context) {
		super(context);
	}
	public GridContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GridContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected View createFooterView(LayoutInflater inflater) {
		return null;
	}

	protected void onCellClick(int index) {}
	
	protected void configureCell(Module module, int index) {}
	
	@Override
	public void onClick(View v) {
		if (v instanceof Module) {
			// Cell ids start at 5000, row ids at idBase
			int index = v.getId() - 5000;
			int row = ((View)v.getParent()).getId() - idBase; 
			// Example on page 0 (idBase 0): a cell with id 5002 inside a row view with id 3, in a
			// 4-column grid, gives index 2 + 4 * 3 = 14.
			index += columns * row;
			
			setSelection(row);
			onCellClick(index);
		}
	}
	
	protected void loadNextPage() {}
    
    /**
     * Advancing the page moves new row ids into the next 10000 block. Once loading has finished,
     * at most one footer stays attached: the empty footer when the adapter has no items, the
     * loading footer while loading is set, otherwise neither. Each footer is added or removed only
     * when its visibility shows the opposite state, so repeated calls never add it twice. The
     * adapter is notified whether or not loading has finished.
     */
    final void refreshData(boolean next, boolean loadingFinished) {
    	if (next) {
    		++page;
    		updateIdBase();
    	}

    	if (loadingFinished) {
	    	if (adapter.getCount() == 0) {
	    		if (loadingFooterView != null && loadingFooterView.getVisibility() == View.VISIBLE) {
	    			removeFooterView(loadingFooterView);
	    			loadingFooterView.setVisibility(View.GONE);
	    		}
	    		if (emptyFooterView != null && emptyFooterView.getVisibility() == View.GONE) {
	    			emptyFooterView.setVisibility(View.VISIBLE);
	    			addFooterView(emptyFooterView);
	    		}
	    	} else {
	    		if (loading) {
		    		if (emptyFooterView != null && emptyFooterView.getVisibility() == View.VISIBLE) {
		    			removeFooterView(emptyFooterView);
		    			emptyFooterView.setVisibility(View.GONE);
		    		}
		    		if (loadingFooterView != null && loadingFooterView.getVisibility() == View.GONE) {
		    			loadingFooterView.setVisibility(View.VISIBLE);
		    			addFooterView(loadingFooterView);
		    		}
	    		} else {
		    		if (loadingFooterView != null && loadingFooterView.getVisibility() == View.VISIBLE) {
		    			removeFooterView(loadingFooterView);
		    			loadingFooterView.setVisibility(View.GONE);
		    		}
		    		if (emptyFooterView != null && emptyFooterView.getVisibility() == View.VISIBLE) {
		    			removeFooterView(emptyFooterView);
		    			emptyFooterView.setVisibility(View.GONE);
		    		}
	    		}
	    	}
    	}
    	
    	if (adapter != null)
    		adapter.notifyDataSetChanged();
	}
    
    /**
     * Example: width 1000, 3 columns, SpacingPercent 2, HorizontalMarginPercent 5 and no vertical
     * percent give spacing 20, verticalSpacing 20 and margin 50. cellWidth is (1000 - 80 - 100) /
     * 3 = 273 by integer division, so the rounding leaves it unchanged. Ratio 1 then gives
     * cellHeight 273, rowHeight 293 and halfVerticalSpacing 10.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// Embedded grids get an exact height of width times TotalWidthHeightRatio, e.g. 1000 * 0.5
		// = 500. Without that setting the parent's height spec is kept.
		if (getModuleData().embedded) {
			Number totalWidthHeightRatio = ValueConverter.toNumber(getModuleData().conf.get("TotalWidthHeightRatio"));
		    if (totalWidthHeightRatio != null)
		    	heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(widthSize * totalWidthHeightRatio.floatValue()), MeasureSpec.EXACTLY);
		}
		
	    spacing = Math.round(widthSize * spacingPercent / 100.0f);
	    // initialize stores -1 when VerticalSpacingPercent is absent, which selects the else
	    // branch.
	    if (verticalSpacingPercent >= 0)
	    	verticalSpacing = Math.round(widthSize * verticalSpacingPercent / 100.0f);
	    else
	    	verticalSpacing = spacing;
	    
	    horizontalMargin = Math.round(widthSize * horizontalMarginPercent / 100.0f);
	    
		cellWidth = Math.round((widthSize - ((columns+1)*spacing) - horizontalMargin * 2) / columns);
		cellHeight = Math.round(cellWidth * widthHeightRatio);
		
		totalWidth = widthSize;
		rowHeight = Math.round(cellHeight + verticalSpacing);
		halfVerticalSpacing = Math.round(verticalSpacing/2.0f);
		
		// The derived fields are already updated for this width when the list measures.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public final boolean canNavigate(boolean animated, String navBarTitle, Module sender) {
		return true;
	}
	protected void createAdapter(Context context) {
		
	}
    /**
     * Must run after setModuleData, because every step reads the module configuration.
     */
    @Override
    public void initialize() {
		final Context context = getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// INITIAL LAYOUT SETUP:
		
		page = 0;
		updateIdBase();
		
	    // Defaults: 1 column, no spacing or margin, vertical spacing following horizontal spacing,
	    // and width/height ratio 1.
	    Integer columns_ = ValueConverter.toInteger(getModuleData().conf.get("Columns"));
	    columns = 1;
	    if (columns_ != null)
	    	columns = columns_;
	    
	    Number spacingPercent_ = ValueConverter.toNumber(getModuleData().conf.get("SpacingPercent"));
	    spacingPercent = 0;
	    if (spacingPercent_ != null)
		    spacingPercent = spacingPercent_.floatValue();

	    Number verticalSpacingPercent_ = ValueConverter.toNumber(getModuleData().conf.get("VerticalSpacingPercent"));
	    verticalSpacingPercent = -1;
	    if (verticalSpacingPercent_ != null)
	    	verticalSpacingPercent = verticalSpacingPercent_.floatValue();
	    
	    Number horizontalMarginPercent_ = ValueConverter.toNumber(getModuleData().conf.get("HorizontalMarginPercent"));
	    horizontalMarginPercent = 0;
	    if (horizontalMarginPercent_ != null)
	    	horizontalMarginPercent = horizontalMarginPercent_.floatValue();
	    
	    Number widthHeightRatio_ = ValueConverter.toNumber(getModuleData().conf.get("WidthHeightRatio"));
	    widthHeightRatio = 1.0f;
	    if (widthHeightRatio_ != null)
	    	widthHeightRatio = widthHeightRatio_.floatValue();
		    
	    // Table Top Views
	    ArrayList tableTopViewsDefs = ValueConverter.toList(getModuleData().conf.get("TableTopViews"));
	    // Entries that are not maps, have no Module id, or create a module that is not a View are
	    // skipped.
	    if (tableTopViewsDefs != null && tableTopViewsDefs.size() > 0) {
	    	tableTopViews = new ArrayList();
	    	for (Object tableTopViewDef: tableTopViewsDefs) {
	    		HashMap viewDef = ValueConverter.toMap(tableTopViewDef);
	    		if (viewDef == null) continue;
	    		
	    		Integer moduleId = ValueConverter.toInteger(viewDef.get("Module"));
	    		if (moduleId == null) continue;

				Module module = ModuleManager.getInstance().createModule(moduleId, this, true, context);
	    		if (module != null && module instanceof View) {
	    			addHeaderView((View)module);
	    			tableTopViews.add(module);
	    		}
	    	}
	    }
	    
	    // Background
	    setBackgroundDrawable(getModuleData().getDrawable("Background", 0xffffffff));
	    
	    // Footer views
		emptyFooterView = createFooterView(inflater);
		if (emptyFooterView != null) {
			emptyFooterView.setVisibility(View.GONE);
			addFooterView(emptyFooterView);
		}
		
	    // The loading label uses the Text colour, with grey as the default.
	    View loadingIndicator = inflater.inflate(LayoutResources.list_footer, null);
	    TextView loadingTextView = (TextView)loadingIndicator.findViewById(ViewIdResources.textviewLabel);
	    loadingTextView.setTextColor(getModuleData().getColor("Text", 0xff999999));
	    loadingTextView.setText(StringResourceIds.loading_more);
    	loadingFooterView = loadingIndicator;
    	loadingFooterView.setVisibility(View.GONE);
    	addFooterView(loadingFooterView);

    	// Loading detection
    	loading = false;
		setOnScrollListener(new GridScrollListener(this));
		
		// Both footers are attached when the createAdapter hook runs and are detached right after
		// it. They are left with visibility GONE, matching the convention refreshData relies on to
		// re-add them.
		createAdapter(context);
		
		// Remove footers
		if (emptyFooterView != null) removeFooterView(emptyFooterView);
	    if (loadingFooterView != null) removeFooterView(loadingFooterView);
	    
	    // Normal mode layouting
	    Boolean hideRowSeparator = ValueConverter.toBoolean(getModuleData().conf.get("HideRowSeparator"));
	    // HideRowSeparator set to true removes dividers. Otherwise a 1-pixel Border divider is
	    // drawn between rows, but not before footers.
	    if (hideRowSeparator != null && hideRowSeparator == true)
	    	setDividerHeight(0);
	    else {
	    	setFooterDividersEnabled(false);
	    	setDivider(getModuleData().getDrawable("Border", 0xffd0d0d0));
		    setDividerHeight(1);
	    }
    }

}
