/*
 * Shows a vertical list of shipping options that arrive as a message, builds one child view per
 * entry through an adapter, and reports the chosen entry to the parent module as an order update.
 * dispatchMessage copies the incoming list, creates a fresh adapter, and then either redraws an
 * empty list or selects entry 0, which also redraws. refreshViews reuses existing children in
 * place, keeps the optional header first, and adds the footer only when there are no items.
 * initialize creates the inflater, header and footer that later steps use, and leaves the view
 * hidden until the first refresh.
 */
package com.selbelix.engine.modules.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.selbelix.engine.DrawableIds;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.cart.model.PaymentRecord;
import com.selbelix.engine.cart.model.ShippingRecord;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class ShippingMethodListView extends LinearViewModule implements OnClickListener {

	/**
	 * Shallow copy of the last received list; selection casts its entries to PaymentRecord.
	 */
	protected ArrayList shippingMethods;
	protected ArrayAdapter adapter;
	protected View footerView;
	protected View headerView;
	protected LayoutInflater inflater;
	protected ShippingRecord locale;
	/**
	 * Stays -1 from initialize until an entry is selected.
	 */
	protected int selectedIndex;

	public ShippingMethodListView(Context context) {
		super(context);
	}
	
	public ShippingMethodListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ShippingMethodListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Callers pass only in-range positions: entry 0 of a non-empty list, or a tap position checked
	 * against the adapter count. The parent gets an "OrderUpdate" whose CartAction has Type
	 * "Update" and Value {"ShippingMethod": record.data}. That message is skipped when the parent
	 * reference is missing or cleared, but the redraw still happens.
	 */
	private void selectShippingMethod(int position) {
		selectedIndex = position;
		//update order through parent
		PaymentRecord record = (PaymentRecord)shippingMethods.get(position);
		if(getModuleData().parentRef!=null && getModuleData().parentRef.get()!=null && record!=null) {
			HashMap orderData = new HashMap();
			orderData.put("ShippingMethod", record.data);
			CartAction action = new CartAction();
			action.data.put("Type", "Update");
			action.data.put("Value", orderData);
			ModuleManager.getInstance().deliverMessage("OrderUpdate", action, this, getModuleData().parentRef.get());
		}
		refreshViews();
	}
	
	private void refreshViews() {
		if(adapter!=null) {
			//add header when there are no children yet
			if(getChildCount()==0 && headerView!=null) {
				addView(headerView);
			}
			int offset = 0;
			int itemCount = adapter.getCount();
			// i advances only when a child stays, because removeView shifts the next child into
			// slot i. Example: children [header, A, B, C] with 2 items skip the header, rebind A
			// and B to positions 0 and 1, and remove C.
			for(int i = 0; i < getChildCount();) {
				View view = getChildAt(i);
				//ignore header
				if(view==headerView) {
					i++;continue;
				}
				//remove footer
				if(view==footerView) {
					removeView(view);continue;
				}
				//remove overflow items
				if(offset>=itemCount) {
					removeView(view);continue;
				}
				//use view adapter
				View v = adapter.getView(offset, view, this);
				offset++;
				//refresh
				if(v!=view) {
					removeView(view);
					// A null result leaves the slot empty without advancing i.
					if(v==null) {
						continue;
					}
					addView(v,i);
				}
				i++;
			}
			// Appends items beyond the existing children, skipping nulls from the adapter.
			for(int j = offset; j < itemCount; j++) {
				View v = adapter.getView(j, null, this);
				if(v!=null) {
					addView(v);
				}
			}
			//add footer if empty
			if(itemCount==0 && footerView!=null) {
				addView(footerView);
			}
			//show self on update
			setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public final void dispatchMessage(String type, Object value, Module sender) {
		if(type.equals("ShippingMethodArray")) {
			// The clone keeps later changes to the sender's list from altering the displayed
			// entries.
			shippingMethods = (ArrayList)((ArrayList)value).clone();
			//regenerate views
			adapter = new ShippingMethodAdapter(this,getContext(),shippingMethods,inflater);
			// A non-empty list selects its first entry automatically, which also notifies the
			// parent.
			if(shippingMethods.size()==0) {
				refreshViews();
			} else {
				selectShippingMethod(0);
			}
		} else
		if(type.equals("Locale")) {
			locale = (ShippingRecord)value;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public final void initialize() {
		inflater = LayoutInflater.from(getContext());
		//set to embedded
		getModuleData().embedded = true;
		//setup views
		setOrientation(LinearLayout.VERTICAL);
		//set selection
		selectedIndex = -1;
		//footer
		View footer = inflater.inflate(LayoutResources.list_footer, null);
		TextView textView = (TextView)footer.findViewById(ViewIdResources.textviewLabel);
		textView.setTextColor(getModuleData().getColor("Text", 0xff999999));
		textView.setText(StringResourceIds.no_shipping_methods_found);
		textView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		ProgressBar progressBar = (ProgressBar)footer.findViewById(ViewIdResources.activityIndicator);
		progressBar.setVisibility(View.GONE);
		footerView = footer;
		//header
		View header = null;
		// A header is built only when "Label" is configured; otherwise headerView stays null and
		// refreshViews adds none.
		String label = (String)getModuleData().conf.get("Label");
		if(label!=null) {
			header = inflater.inflate(LayoutResources.list_header, null);
			textView = (TextView)header.findViewById(ViewIdResources.textviewLabel);
			textView.setTextColor(getModuleData().getColor("Label", 0xff333333));
			textView.setText(label.toString());
			View line = header.findViewById(ViewIdResources.divider);
			line.setBackgroundColor(getModuleData().getColor("Border", 0xffd0d0d0));
		}
		headerView = header;
		setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));
		// The thin divider is tinted with the Border color and drawn between children and after
		// the last one.
		GradientDrawable d = (GradientDrawable)getResources().getDrawable(DrawableIds.divider_thin);
		d.setColor(getModuleData().getColor("Border", 0xffd0d0d0));
		setDividerDrawable(d);
		setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
		int padding = BitmapUtils.dpToPx(16f);
		setPadding(padding,0, padding, BitmapUtils.dpToPx(5f));
		// Stays hidden until refreshViews first runs.
		setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// A view id is read as 10000 plus the item position, so id 10002 selects entry 2; ids
		// outside 0..count-1 are ignored.
		int position = v.getId()-10000;
		if(position>=0 && position<adapter.getCount()) {
			selectShippingMethod(position);
		}
	}

}
