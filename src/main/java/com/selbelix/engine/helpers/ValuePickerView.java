/*
 * White, clickable list of plist-style items that tracks either one selected position or, in
 * multi-select mode, a map from item index to item. Items come from a plist asset, either returned
 * at once by loadFromAsset or later through onDataLoaded, which goes through setItems and then
 * applies what was asked for while items were missing: a pending selected value first, otherwise a
 * pending default refresh. Changes to the single selection call listener.onScrollStart and changes
 * to the multi-selection call listener.onScrollEnd.
 */
package com.selbelix.engine.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

@SuppressLint("UseSparseArrays")
public class ValuePickerView
  extends ListView
  implements LoadCallback
{
  public ValuePickerView(Context context)
  {
    super(context);

    setBackgroundColor(Color.WHITE);
    setClickable(true);
    setOnItemClickListener(new PickerItemClickListener(this));
  }
  
  protected ArrayList<?> items;
  protected int selectedPosition = -1;
  protected String pendingValue = null;
  protected boolean pendingRefresh = false;
  public DragCallbacks listener;
  
  /**
   * Selects the first item whose Value text equals value; with no items yet the value is only
   * remembered. A value matching no item leaves the selection and listener untouched, while null
   * clears the selection.
   */
  private void applySelectedValue(String value)
  {
    if (items == null)
    {
      pendingValue = value;
      return;
    }
    if (value != null) {
      for (int i = 0; i < items.size(); i++)
      {
        HashMap<?, ?> item = ValueConverter.toMap(items.get(i));
        Object itemValue = item.get("Value");
        String itemText = ValueConverter.toText(itemValue);
        if ((itemText != null) && (itemText.equals(value)))
        {
          selectedPosition = i;
          
          notifyAdapterChanged();
          if (selectedPosition != -1) {
            smoothScrollToPosition(selectedPosition);
          }
          if (listener != null) {
            listener.onScrollStart();
          }
          return;
        }
      }
    } else {
      selectedPosition = -1;
      
      notifyAdapterChanged();
      if (listener != null) {
        listener.onScrollStart();
      }
    }
  }
  
  private void rebuildAdapter()
  {
    adapter = new ValuePickerAdapter(this, getContext(), items);
    setAdapter(adapter);
  }
  
  private void notifyAdapterChanged()
  {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  
  protected ArrayAdapter adapter;
  public boolean multiSelect;
  protected HashMap multiSelectedValues;
  
  private void setItems(ArrayList<?> aList)
  {
    items = aList;
    
    rebuildAdapter();
    // A pending value takes precedence, so a pending default refresh is not applied by the same
    // load.
    if (pendingValue != null) {
      applySelectedValue(pendingValue);
    } else if (pendingRefresh) {
      applyDefaultSelections();
    }
  }
  
  /**
   * Replaces the multi-selection with the items whose Default is true, e.g. Default on items 0 and
   * 2 of four gives keys 0 and 2. Before items exist it only sets pendingRefresh; outside
   * multi-select mode it does nothing.
   */
  public final void applyDefaultSelections()
  {
    if (items == null)
    {
      pendingRefresh = true;
      return;
    }
    if (!multiSelect) {
      return;
    }
    multiSelectedValues.clear();
    for (int i = 0; i < items.size(); i++)
    {
      HashMap<?, ?> itemMap = ValueConverter.toMap(items.get(i));
      Boolean defaultValue = ValueConverter.toBoolean(itemMap.get("Default"));
      if ((defaultValue != null) && (defaultValue.booleanValue())) {
        multiSelectedValues.put(Integer.valueOf(i), itemMap);
      }
    }
    notifyAdapterChanged();
    if (listener != null)
    {
      listener.onScrollEnd();
    }
  }
  
  public boolean selectionPending = false;
  public boolean singleSelectMode = false;
  
  final void toggleItem(int position)
  {
    if (items == null) {
      return;
    }
    // Positions outside the list are ignored.
    if ((position < 0) || (position >= items.size())) {
      return;
    }
    HashMap itemValue = ValueConverter.toMap(items.get(position));
    if (multiSelect)
    {
      // In singleSelectMode a tap while every item is selected clears them first, e.g. three items
      // all selected and a tap on 1 leave only item 1.
      if ((singleSelectMode) && (multiSelectedValues.size() == items.size())) {
        multiSelectedValues.clear();
      }
      if (multiSelectedValues.containsKey(Integer.valueOf(position))) {
        multiSelectedValues.remove(Integer.valueOf(position));
      } else {
        multiSelectedValues.put(Integer.valueOf(position), itemValue);
      }
      if (listener != null)
      {
        listener.onScrollEnd();
      }
    }
    else
    {
      // In single mode a tap sets the position; tapping the selected item again keeps it selected.
      selectedPosition = position;
      if (listener != null) {
        listener.onScrollStart();
      }
    }
    notifyAdapterChanged();
  }
  
  public final void onImageLoaded(RecyclableBitmapDrawable image, Object cookie) {}
  
  public final void loadFromAsset(String assetName, boolean shouldMultiSelect)
  {
    HashMap<?, ?> data = AssetLoader.getInstance().loadPlist(assetName, CachePolicy.Cache, this, null, 
      getContext());
    if (data != null)
    {
      // Items returned at once replace the list and adapter here; otherwise they arrive through
      // onDataLoaded.
      items = ValueConverter.toList(data.get("Values"));
      
      rebuildAdapter();
    }
    // Each multi-select call starts a fresh empty map, dropping earlier picks.
    multiSelect = shouldMultiSelect;
    if (multiSelect) {
      multiSelectedValues = new HashMap();
    }
    // A default refresh asked for before the items came applies to items returned at once.
    if (data != null && pendingRefresh) {
      applyDefaultSelections();
    }
  }
  
  public final void onImageFailed(Throwable exception, Object cookie) {}
  
  public final void onDataLoaded(HashMap data, Object cookie)
  {
    if (data != null) {
      setItems(ValueConverter.toList(data.get("Values")));
    } else {
      setItems(null);
    }
  }
  
  /**
   * Returns the field itself, so callers see later changes; it stays null until loadFromAsset runs
   * with multi-select on.
   */
  public HashMap getMultiSelectedValues()
  {
    return multiSelectedValues;
  }
  
  public HashMap getSelectedValue()
  {
    // A position of -1, or one beyond a shorter list, yields null.
    if ((selectedPosition == -1) || (items == null)) {
      return null;
    }
    if ((selectedPosition < 0) || (selectedPosition >= items.size())) {
      return null;
    }
    return ValueConverter.toMap(items.get(selectedPosition));
  }
}
