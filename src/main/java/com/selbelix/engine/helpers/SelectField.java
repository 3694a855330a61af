/*
 * Drop-down of plist-style items whose selection is identified by the text of each item's Value
 * key. Items come either straight through setItems or from a plist asset: setItemsFromAsset
 * applies any data AssetLoader returns at once, with this view as the LoadCallback, and
 * onDataLoaded applies data delivered through the callback. A value chosen before an adapter
 * exists is held in pendingValue until applyItems installs one. selectionListener is told of each
 * change made through selectValue.
 */
package com.selbelix.engine.helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import org.holoeverywhere.widget.Spinner;

public class SelectField
  extends Spinner
  implements LoadCallback
{
  public SelectListener selectionListener;
  
  public SelectField(Context context)
  {
    super(context, 0);
    setOnItemSelectedListener(new SelectItemListener(this));
  }
  
  public final void onImageLoaded(RecyclableBitmapDrawable image, Object cookie) {}
  
  protected String pendingValue;
  protected int textColor = 0;
  protected float textSize = 0.0F;
  protected int textSizeUnit;
  
  public final void selectValue(String value)
  {
    // With no adapter yet the value is only held; applyItems selects it once items arrive, while
    // setItems selects its own argument directly.
    SelectFieldAdapter adapter = (SelectFieldAdapter)getAdapter();
    if (adapter == null)
    {
      pendingValue = value;
    }
    else
    {
      String selectedValue = getValue();
      // Null clears the selection to position -1 and notifies only if something was selected; a
      // value equal to the current one or missing from the adapter changes nothing and notifies
      // nobody.
      if (value == null)
      {
        if (selectedValue != null)
        {
          setSelection(-1, false);
          if (selectionListener != null) {
            selectionListener.onSelected(this);
          }
        }
      }
      else if (!value.equals(selectedValue))
      {
        int index = adapter.findPositionByValue(value);
        if (index != -1)
        {
          setSelection(index, true);
          if (selectionListener != null) {
            selectionListener.onSelected(this);
          }
        }
      }
    }
  }
  
  public final void setItemsFromAsset(String prompt, String assetName)
  {
    if (prompt != null) {
      setPrompt(prompt);
    }
    HashMap<?, ?> data = AssetLoader.getInstance().loadPlist(assetName, CachePolicy.Cache, this, null, 
      getContext());
    if (data != null) {
      applyItems(ValueConverter.toList(data.get("Values")));
    }
  }
  
  public final void setItems(String prompt, ArrayList<?> items, String selectedValue)
  {
    if (prompt != null) {
      setPrompt(prompt);
    }
    setAdapter(new SelectFieldAdapter(this, getContext(), items));
    if (selectedValue != null) {
      selectValue(selectedValue);
    }
  }
  
  public final void onImageFailed(Throwable exception, Object cookie) {}
  
  public final void applyItems(ArrayList<?> value)
  {
    setAdapter(new SelectFieldAdapter(this, getContext(), value));
    if (pendingValue != null) {
      selectValue(pendingValue);
      pendingValue = null;
    }
  }
  
  public final void onDataLoaded(HashMap data, Object cookie)
  {
    if (data != null) {
      applyItems(ValueConverter.toList(data.get("Values")));
    } else {
      // A failed load still installs an adapter built from null, so later selectValue calls no
      // longer land in pendingValue.
      applyItems(null);
    }
  }
  
  /**
   * Returns the Value text of the selected item, or null when nothing is selected.
   */
  public String getValue()
  {
    HashMap item = ValueConverter.toMap(getSelectedItem());
    if (item == null) {
      return null;
    }
    Object value = item.get("Value");
    
    return ValueConverter.toText(value);
  }
  
  /**
   * Colour and text size are only stored in protected fields; nothing in this class applies them.
   */
  public void setTextColor(int aColor)
  {
    textColor = aColor;
  }
  
  public void setTextSize(int anUnit, float aSize)
  {
    textSize = aSize;
    textSizeUnit = anUnit;
  }
}
