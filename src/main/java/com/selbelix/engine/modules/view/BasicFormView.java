/*
 * Builds a vertical form from the module's "Fields" configuration list and reports its contents to
 * the parent module. initialize creates one horizontal row per list entry and fills it through
 * buildField, giving each input control the id index + 10000, so getFieldValue, setFieldValue,
 * onFieldClicked, onSelected and onDataLoaded can map views back to config entries by index.
 * Selecting a value in a Select field rebuilds or hides every field whose DependsOnField points at
 * it, using option data kept in fieldOptions. saveAndSubmit writes fields marked with Persistency
 * to the default SharedPreferences, then validates the values and sends a FormUpdate CartAction to
 * the parent; a LogoutEvent removes values marked UntilLogout.
 */
package com.selbelix.engine.modules.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.selbelix.engine.StringResourceIds;
import com.selbelix.engine.asset.AssetImageView;
import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.CachePolicy;
import com.selbelix.engine.asset.LoadCallback;
import com.selbelix.engine.cart.model.CartAction;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.helpers.BitmapUtils;
import com.selbelix.engine.helpers.NotificationHelper;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.SelectField;
import com.selbelix.engine.helpers.SelectListener;
import com.selbelix.engine.helpers.ValueConverter;
import com.selbelix.engine.helpers.ValueHolder;
import com.selbelix.engine.modules.LinearViewModule;
import com.selbelix.engine.modules.Module;
import com.selbelix.engine.modules.ModuleManager;
import com.selbelix.engine.widget.CrystalButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

/**
 * Serves as the load callback for ValuesUrl plists and as the selection listener of every Select
 * control it builds.
 */
public class BasicFormView
	extends LinearViewModule
	implements LoadCallback, SelectListener
{
	/**
	 * One row layout per config index, kept aligned with the Fields list; the slot is null where
	 * an entry is not a map.
	 */
	protected ArrayList	fieldLayouts;
	/**
	 * Option plist per config index, loaded from that field's ValuesUrl, or null;
	 * getDependentField reads DependedFields from the controlling field's slot here.
	 */
	protected ArrayList	fieldOptions;
	/**
	 * Indices named by some field's DependsOnField; onSelected rebuilds dependants only when the
	 * changed control's index is in this set.
	 */
	protected HashSet	dependedFieldIds;
	protected int		padding;
	/**
	 * When true, every selection sends a FormUpdate with Cause "Change"; set from
	 * ReportFormChanges in initialize.
	 */
	protected boolean	reportChanges;
	
	/**
	 * Bounds-checked get, so an out-of-range index from configuration, such as a DependsOnField,
	 * yields null rather than an exception.
	 */
	private static Object getItemAt(ArrayList a, int offs)
	{
		return (offs >= 0 && offs < a.size()) ? a.get(offs) : null;
	}

	public BasicFormView(Context context)
	{
		super(context);
	}

	public BasicFormView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BasicFormView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Key for a field's stored value in the default SharedPreferences, scoped by module id and
	 * field Name; module 12 and Name "email" give "BasicFormView_12_email". Locale.US keeps the
	 * number in ASCII digits.
	 */
	private String getPreferenceKey(HashMap fi)
	{
		int module = getModuleData().id;
		String fieldName = (String)fi.get("Name");
		
		return String.format(Locale.US, "BasicFormView_%d_%s", module, fieldName);
	}
	
	/**
	 * Returns the text of a Text or Password control or the selected value of a Select. Returns
	 * null when the type is missing, when no control with id fieldId + 10000 exists, or when the
	 * type holds no value (Submit, Button, Image, Label).
	 */
	private String getFieldValue(HashMap fi, int fieldId)
	{
		String value = null;
		
		String fieldType = (String)fi.get("Type");
		
		if (fieldType == null)
			return null;
		
		// Controls carry the id index + 10000, so field 3 is looked up as 10003.
		View v = findViewById(fieldId + 10000);
		if (v == null)
			return null;
		
		if (fieldType.equals("Text") || fieldType.equals("Password"))
		{
			EditText et = (EditText)v;
			value = et.getText().toString();
			if (value == null)
				value = "";
		}
		else if (fieldType.equals("Select"))
		{
			SelectField sf = (SelectField)v;
			value = sf.getValue();
			if (value == null)
				value = "";
		}
		
		return value;
	}
	
	/**
	 * Acts only when a parent module is still reachable through parentRef; otherwise nothing is
	 * validated or sent.
	 */
	private void notifyFormUpdate(String cause)
	{
		Module m = null;
		
		if
		(
			(getModuleData().parentRef != null) &&
			((m = getModuleData().parentRef.get()) != null)
		)
		{
			HashMap fieldValues = getFieldValues();
			ArrayList errors = new ArrayList();
			
			// Invalid input never reaches the parent. Only the first collected error is shown,
			// with a generic text if no rule supplied one.
			if (validateFields(fieldValues, errors) == false)
			{
				String error = (errors.size() > 0) ? (String)errors.get(0) : "Invalid input";
				
				NotificationHelper.showErrorDialog(error, null);
			}
			else
			{
				// The parent receives Type "Update" and the Name-to-value map; the callers here
				// pass Cause "Submit" or "Change".
				CartAction a = new CartAction();
				a.data.put("Type", "Update");
				a.data.put("Value", fieldValues);
				
				if (cause != null)
					a.data.put("Cause", cause);
				
				ModuleManager.getInstance().deliverMessage("FormUpdate", a, this, m);
			}
		}
	}
	
	/**
	 * Counterpart of getFieldValue: writes text into Text or Password controls or selects a value
	 * in a Select; other types and missing controls are ignored.
	 */
	private void setFieldValue(HashMap fi, int fieldId, String value)
	{
		String fieldType = (String)fi.get("Type");
		
		if (fieldType == null)
			return;
		
		View v = findViewById(fieldId + 10000);
		if (v == null)
			return;

		if (fieldType.equals("Text") || fieldType.equals("Password"))
		{
			EditText et = (EditText)v;
			et.setText(value);
		}
		else if (fieldType.equals("Select"))
		{
			SelectField sf = (SelectField)v;
			sf.selectValue(value);
		}
	}
	
	/**
	 * Shared style for the 0.35-weight label column on the left of a row.
	 */
	private TextView createLabel(HashMap fi)
	{
		TextView labelView = new TextView(getContext());
		
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		labelView.setTextColor(getModuleData().getColor("Title", Color.BLACK));
		
		String label = (String)fi.get("Label");
		labelView.setText(label);
		return labelView;
	}
	
	/**
	 * Adds the controls for one config entry to row ll. Rows split their width by weight, 0.35 for
	 * the label and 0.65 for the control. Types without a label (Submit, Button, and Image without
	 * Label) set weight sum 1 and right gravity, so the 0.65 control sits at the right edge and
	 * the left 0.35 stays empty. An unknown or missing Type leaves the row empty.
	 */
	private void buildField(HashMap fi, int fieldId, LinearLayout ll)
	{
		String fieldType = (String)fi.get("Type");
		
		if (fieldType == null)
			return;
		
		if (fieldType.equals("Text"))
		{
			TextView labelView = createLabel(fi);
			ll.addView(labelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f));
			
			EditText et = new EditText(getContext());
			et.setId(fieldId + 10000);
			et.setSingleLine(true);
			et.setMaxLines(1);
			et.setHorizontallyScrolling(true);
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// IME_ACTION_NEXT makes the keyboard's action key move focus to the next field.
			et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			ll.addView(et, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.65f));
			
			//some hacks by validation type
			String validation = (String)fi.get("Validation");
			// Validation only chooses the keyboard type here; the Email check itself is done in
			// validateFields.
			if (validation != null)
			{
				if (validation.equals("Email"))
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				else if (validation.equals("Phone"))
					et.setInputType(InputType.TYPE_CLASS_PHONE);
				else if (validation.equals("Number"))
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
				else if (validation.equals("Zipcode"))
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
			}
			
			//persistancy?
			String persistency = (String)fi.get("Persistency");
			// Any non-null Persistency prefills the control from the value saved by saveAndSubmit,
			// if one exists.
			if (persistency != null)
			{
				String oldValue = loadPersistedValue(fi);
				
				if (oldValue != null)
					et.setText(oldValue);
			}
		}
		else if (fieldType.equals("Password"))
		{
			TextView labelView = createLabel(fi);
			ll.addView(labelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f));
			
			EditText et = new EditText(getContext());
			et.setId(fieldId + 10000);
			et.setSingleLine();
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
			ll.addView(et, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.65f));
			
			//persistancy?
			String persistency = (String)fi.get("Persistency");
			if (persistency != null)
			{
				String oldValue = loadPersistedValue(fi);
				
				if (oldValue != null)
					et.setText(oldValue);
			}
		}
		else if (fieldType.equals("Submit"))
		{
			//no label for these!
			
			CrystalButton cb = new CrystalButton(getContext());
			cb.setId(fieldId + 10000);
			String label = (String)fi.get("Label");
			// Submit falls back to the label "Submit"; Button entries have no such default.
			if (label == null)
				label = "Submit";
			cb.setText(label);
			cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			
			cb.setTextColor(getModuleData().getColor("ButtonTitle", Color.WHITE));
			cb.setTintColor(getModuleData().getColor("ButtonBackground", 0xff666666));
			cb.setOnClickListener(new FormClickListener(this));
			
			//right align!
			ll.setWeightSum(1);
			ll.setGravity(Gravity.RIGHT);
			ll.addView(cb, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.65f));
		}
		else if (fieldType.equals("Button"))
		{
			//no label for these!
			
			CrystalButton cb = new CrystalButton(getContext());
			cb.setId(fieldId + 10000);
			String label = (String)fi.get("Label");
			cb.setText(label);
			cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			
			cb.setTextColor(getModuleData().getColor("ButtonTitle", Color.WHITE));
			cb.setTintColor(getModuleData().getColor("ButtonBackground", 0xff666666));
			cb.setOnClickListener(new FormItemClickListener(this));
			
			//right align!
			ll.setWeightSum(1);
			ll.setGravity(Gravity.RIGHT);
			ll.addView(cb, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.65f));
		}
		else if (fieldType.equals("Image"))
		{
			String label = (String)fi.get("Label");
			
			if (label != null)
			{
				TextView labelView = createLabel(fi);
				ll.addView(labelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f));
			}
			
			AssetImageView img = new AssetImageView(getContext());
			img.setImageFromUrl((String)fi.get("ContentUrl"), CachePolicy.NoCache);
			img.setId(fieldId + 10000);
			img.setOnClickListener(new FormSelectClickListener(this));
			
			//right align!
			ll.setWeightSum(1);
			ll.setGravity(Gravity.RIGHT);
			// Fixed height of 32 dp; the width comes from the 0.65 weight.
			ll.addView(img, new LinearLayout.LayoutParams(0, BitmapUtils.dpToPx(32), 0.65f));
		}
		else if (fieldType.equals("Label"))
		{
			TextView labelView = new TextView(getContext());
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			labelView.setTextColor(getModuleData().getColor("Text", 0xff999999));
			
			String label = (String)fi.get("Label");
			labelView.setText(label);
			ll.setWeightSum(1);
			// Label entries span the whole row in a smaller grey style, unlike createLabel.
			ll.addView(labelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		}
		else if (fieldType.equals("Select"))
		{
			TextView labelView = createLabel(fi);
			ll.addView(labelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f));
			
			SelectField sf = new SelectField(getContext());
			
			//radio, spinner?
			Object o = fi.get("Values");
			
			//asset?
			if (o != null && (o instanceof String))
			{
				//this is an asset!
				sf.setItemsFromAsset((String)fi.get("Label"), (String)o);
			}
			else
			{
				ArrayList values = (ArrayList)o;
				sf.setItems((String)fi.get("Label"), values, null);
			}
			sf.setId(fieldId + 10000);
			sf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Registering this view routes every selection to onSelected, which drives the
			// dependent fields.
			sf.selectionListener = this;
			ll.addView(sf, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.65f));
		}
	}
	
	/**
	 * Checks each named field against its Validation rule and collects error texts into errors,
	 * which is cleared first and may be null. Only "Email" is checked; every other field passes.
	 * Returns true when there is no Fields list.
	 */
	private boolean validateFields(HashMap fieldValues, ArrayList errors)
	{
		boolean result = true;
		
		if (errors != null)
			errors.clear();
		
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields == null)
			return result;
		
		for (int i=0; i<fields.size(); i++)
		{
			HashMap fi = ValueConverter.toMap(fields.get(i));
			
			if (fi == null)
				continue;
			
			String fieldName = ValueConverter.toText(fi.get("Name"));
			
			if (fieldName == null)
				continue;
		
			String fieldValue = (String)fieldValues.get(fieldName);
			ValueHolder vholder = new ValueHolder(null);
			
			boolean ok = true;
			//now perform validations, that are defined in plist
			
			//email
			String validation = (String)fi.get("Validation");
			if (validation != null && validation.equals("Email"))
			{
				//this is it, lets fill our error message early
				vholder.value = AppDelegate.getInstance().getString(StringResourceIds.email_not_valid);
				
				//email validations
				if (fieldValue == null)
				{
					ok = false;
				}
				else
				{
					String[] components = fieldValue.split("@");
					if (components.length != 2)
					{
						ok = false;
					}
					else
					{
						String[] domain = components[1].split("\\.");
						if (domain.length < 2)
							ok = false;
					}
				}
			}
			
			if (ok == false)
			{
				if (vholder.value != null && errors != null)
					errors.add((String)vholder.value);
				
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the stored string, or null when nothing was saved under this field's key.
	 */
	private String loadPersistedValue(HashMap fi)
	{
		String result = null;
		String key = getPreferenceKey(fi);
		
		if (key != null)
		{
			//do we have a saved value?
			Context ctx = getContext();
			
			if (PreferenceManager.getDefaultSharedPreferences(ctx).contains(key) == true)
				result = PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
		}
		
		return result;
	}
	
	/**
	 * Computes the config a dependent field should be built with, given the current value of the
	 * controlling field at index fieldId. A null result means the field is hidden. That happens
	 * when neither DependsOverride nor DependsOnValuesKey is set, when the controller has no
	 * config or readable value, or when any step of the values lookup is missing.
	 */
	private HashMap getDependentField(HashMap fi, int fieldId)
	{
		HashMap result = null;
		
		//grab the values and see if we have any conditions from that
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		HashMap othSelector = ValueConverter.toMap(getItemAt(fields, fieldId));
		
		if (othSelector == null)
			return result;
		
		// The controller's control must exist. During initialize it exists only if the controller
		// comes earlier in the Fields list.
		String othFieldValue = getFieldValue(othSelector, fieldId);
		
		if (othFieldValue == null)
			return result;
		
		HashMap depOverride = ValueConverter.toMap(fi.get("DependsOverride"));
		String valuesKey = ValueConverter.toText(fi.get("DependsOnValuesKey"));
		
		if (depOverride != null || valuesKey != null)
		{
			// Works on a copy so the merged Values and overrides don't alter the config map;
			// HashMap.clone is shallow, so nested values are still shared.
			result = ValueConverter.toMap(fi.clone());
			
			if (valuesKey != null)
			{
				// Items come from the controller's ValuesUrl plist along the path DependedFields,
				// then valuesKey, then the controller's value, then Values. With valuesKey
				// "Regions" and controller value "DE", DependedFields.Regions.DE.Values become
				// this field's items.
				HashMap depOptions = (HashMap)getItemAt(fieldOptions, fieldId);
				
				if (depOptions == null)
					return null;
				
				HashMap depMap = ValueConverter.toMap(depOptions.get("DependedFields"));
				
				if (depMap == null)
					return null;
				
				depMap = ValueConverter.toMap(depMap.get(valuesKey));
				
				if (depMap == null)
					return null;
				
				depMap = ValueConverter.toMap(depMap.get(othFieldValue));
				
				if (depMap == null)
					return null;
				
				ArrayList valuesFound = ValueConverter.toList(depMap.get("Values"));
				
				if (valuesFound == null)
					return null;
				
				result.put("Values", valuesFound);
			}
			
			// DependsOverride maps controller values to key/value maps that are merged over the
			// copy. A value with no entry hides the field, even if a values list was found above.
			if (depOverride != null)
			{
				HashMap specialValuesFound = ValueConverter.toMap(depOverride.get(othFieldValue));
				
				if (specialValuesFound != null)
				{
					for (Object obj : specialValuesFound.keySet())
					{
						String key = (String)obj;
						result.put(key, specialValuesFound.get(key));
					}
				}
				else
				{
					//hide it
					result = null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Maps a tapped control's id back to its Fields entry. A Module index opens that module with
	 * Title. An Action with a Type is sent as an "Action" message to the resolved Action.Module
	 * target, or else to the parent.
	 */
	final void onFieldClicked(View v)
	{
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields != null)
		{
			HashMap fi = ValueConverter.toMap(getItemAt(fields, v.getId() - 10000));
			
			if (fi != null)
			{
				//target module?
				Integer targetModule = ValueConverter.toInteger(fi.get("Module"));
				
				HashMap action = ValueConverter.toMap(fi.get("Action"));
				String title = (String)fi.get("Title");
				
				if (targetModule != null)
				{
					//connect
					ModuleManager.getInstance().connectModule(targetModule, this, title);
				}
				
				if (action != null)
				{
					String actionType = (String)action.get("Type");
					
					if (actionType != null)
					{
						//target override?
						Integer actionModule = ValueConverter.toInteger(action.get("Module"));
						Module m = null;
						
						// The empty else-if only assigns the parent to m. If neither target
						// exists, m stays null and deliverMessage is still called with it.
						if (actionModule != null)
							m = ModuleManager.getInstance().resolveTarget(actionModule, this);
						else if
						(
							(getModuleData().parentRef != null) &&
							((m = getModuleData().parentRef.get()) != null)
						)
						{
						}
						
						//deliver the message in any case!
						ModuleManager.getInstance().deliverMessage("Action", actionType, this, m);
					}
				}
			}
		}
	}
	
	/**
	 * Runs after a selection in any Select built here. If the changed field controls others, each
	 * field whose DependsOnField equals its index is either rebuilt from getDependentField's
	 * result or hidden and cleared.
	 */
	@Override
	public final void onSelected(SelectField sf)
	{
		//OK, our values have been selected for this item!
		int fieldId = sf.getId() - 10000;
		
		//do we depend on a field
		if (dependedFieldIds.contains(fieldId))
		{
			//handle this
			ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
			HashMap othSelector = (fields != null) ? ValueConverter.toMap(getItemAt(fields, fieldId)) : null;
			
			if (othSelector != null)
			{
				fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
				
				if (fields != null)
				{
					for (int i=0; i<fields.size(); i++)
					{
						HashMap fi = ValueConverter.toMap(fields.get(i));
						
						if (fi == null)
							continue;
						
						Integer dependField = ValueConverter.toInteger(fi.get("DependsOnField"));
						
						if (dependField != null && dependField.intValue() == fieldId)
						{
							//that's us! - is our ow visible right now?
							ViewGroup viewGroup = (ViewGroup)fieldLayouts.get(i);
							
							//what's the value we have?
							HashMap depMap = getDependentField(fi, fieldId);
							
							if (depMap != null)
							{
								viewGroup.setVisibility(View.VISIBLE);
								// Old controls are removed first so the rebuilt control's id,
								// index + 10000, is not duplicated in the row.
								viewGroup.removeAllViews();
								buildField(depMap, i, (LinearLayout)viewGroup);
							}
							else
							{
								// A hidden field keeps its old control, so its value is cleared to
								// keep the earlier input out of getFieldValues.
								viewGroup.setVisibility(View.GONE);
								
								//reset value in any case
								this.setFieldValue(fi, i, null);
							}
						}
					}
				}
				//othSelector
			}
			//fieldId check
		}
		
		//always notify delegate if necessary
		if (reportChanges)
			notifyFormUpdate("Change");
	}
	
	/**
	 * Image results are not used by this view; option data arrives through onDataLoaded.
	 */
	@Override
	public final void onImageFailed(Throwable throwable, Object obj)
	{
	}

	@Override
	public final void onImageLoaded(RecyclableBitmapDrawable bitmap, Object obj)
	{
	}

	/**
	 * Receives a ValuesUrl plist. obj is the field index given to loadPlist along with this
	 * callback. The plist is stored at that index in fieldOptions, and that slot must already
	 * exist. Its Values then replace the items of a Select control at the same index.
	 */
	@Override
	public final void onDataLoaded(HashMap hashmap, Object obj)
	{
		if (hashmap == null || obj == null || (obj instanceof Integer) == false)
			return;
		
		int fieldId = ((Integer)obj).intValue();
		
		//save it
		fieldOptions.set(fieldId, hashmap);
		
		//insert onto the control
		ArrayList values = ValueConverter.toList(hashmap.get("Values"));
		
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields != null)
		{
			//get actual field data
			HashMap fi = ValueConverter.toMap(getItemAt(fields, fieldId));
			
			if (fi != null)
			{
				//find the control
				View v = findViewById(fieldId + 10000);
				
				if (v != null)
				{
					//special values?
					String fieldType = (String)fi.get("Type");
					
					if (fieldType != null && fieldType.equals("Select"))
					{
						SelectField sf = (SelectField)v;
						sf.applyItems(values);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the form from configuration. Each Fields entry adds exactly one slot to fieldLayouts
	 * and one to fieldOptions, in index order, so both lists stay indexable by field index. A
	 * dependant whose config resolves to null keeps an empty row.
	 */
	@Override
	public final void initialize()
	{
		getModuleData().scrollable = true;
		
		setOrientation(LinearLayout.VERTICAL);
		padding = BitmapUtils.dpToPx(10);
		setBackgroundDrawable(getModuleData().getDrawable("Background", Color.WHITE));

		reportChanges = false;
		
		//should we report form changes?
		Boolean formUpdateFlag = ValueConverter.toBoolean(getModuleData().conf.get("ReportFormChanges"));
		
		if (formUpdateFlag != null && formUpdateFlag.booleanValue())
			reportChanges = true;
		
		fieldLayouts = new ArrayList();
		fieldOptions = new ArrayList();
		//inside, there will be integers set, identifying index of a field, that these values depend on
		dependedFieldIds = new HashSet();
		
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields != null)
		{
			for (int i=0; i<fields.size(); i++)
			{
				HashMap fromPlist = ValueConverter.toMap(fields.get(i));
				
				if (fromPlist == null)
				{
					//keep rows and options aligned with field indices
					fieldLayouts.add(null);
					fieldOptions.add(null);
					continue;
				}
			
				LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(padding, padding/2, padding, padding/2);
				fieldLayouts.add(ll);
				addView(ll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				//dependent now?
				Integer dependsOn = ValueConverter.toInteger(fromPlist.get("DependsOnField"));
				HashMap fi = fromPlist;
				
				// Dependants are built from the controller's current value, which exists at this
				// point only for earlier fields.
				if (dependsOn != null)
				{
					dependedFieldIds.add(dependsOn);
					
					//depends-override? then we'll need the values in it instead of the default
					//depends-values-template?
					fi = getDependentField(fi, dependsOn.intValue());
					
					if (fi == null)
					{
						//keep options aligned with field indices
						fieldOptions.add(null);
						continue;
					}
				}
				
				buildField(fi, i, ll);
				
				//fetching values by url?
				String valuesUrl = ValueConverter.toText(fi.get("ValuesUrl"));
				HashMap hm = null;
				
				// loadPlist gets this view as the callback and the index as the tag; a non-null
				// return is applied at once.
				if (valuesUrl != null)
					hm = AssetLoader.getInstance().loadPlist(valuesUrl, CachePolicy.Cache, this, Integer.valueOf(i), getContext());
				
				if (hm != null)
				{
					fieldOptions.add(hm);
					// The call comes after the add so that fieldOptions.set in onDataLoaded finds
					// slot i.
					this.onDataLoaded(hm, Integer.valueOf(i));
				}
				else
				{
					fieldOptions.add(null);
				}
			}
		}
		
		//now some maintenance for persisted values
		ModuleManager.getInstance().addListener("LogoutEvent", this);
	}
	
	/**
	 * FormUpdate messages from nested modules are forwarded to the parent, except those sent by
	 * the parent itself, which would bounce back. LogoutEvent deletes stored values of fields with
	 * Persistency "UntilLogout"; other Persistency values survive logout.
	 */
	@Override
	public void dispatchMessage(String action, Object data, Module sender)
	{
		if (action.equals("FormUpdate"))
		{
			//pass this through
			Module m = getModuleData().parentRef != null ? getModuleData().parentRef.get() : null;
			
			if (sender == null || sender.equals(m) == false)
			{
				if (m != null)
					ModuleManager.getInstance().deliverMessage("FormUpdate", data, this, m);
			}
		}
		else if (action.equals("LogoutEvent"))
		{
			//remove persistent values that need deleting
			ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
			
			if (fields != null)
			{
				for (int i=0; i<fields.size(); i++)
				{
					HashMap fi = ValueConverter.toMap(fields.get(i));
					
					if (fi == null)
						continue;
					
					String persistency = (String)fi.get("Persistency");
					
					if (persistency != null && persistency.equals("UntilLogout"))
					{
						if ("Logout".equals("Logout"))
						{
							String key = getPreferenceKey(fi);
							
							//do we have a saved value?
							Context ctx = getContext();
							
							if
							(
								(key != null) &&
								(PreferenceManager.getDefaultSharedPreferences(ctx).contains(key) == true)
							)
							{
								//purge it
								SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
								edit.remove(key);
								edit.commit();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores every field that has Persistency and a readable value before validation runs, so
	 * values are saved even when notifyFormUpdate then rejects the input or finds no parent.
	 */
	final void saveAndSubmit()
	{
		//save persisted values in any case
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields != null)
		{
			for (int i=0; i<fields.size(); i++)
			{
				HashMap fi = ValueConverter.toMap(fields.get(i));
				
				if (fi == null)
					continue;
				
				String persistency = (String)fi.get("Persistency");
				
				if (persistency != null)
				{
					//real value
					String value = getFieldValue(fi, i);
					
					if (value != null)
					{
						String key = getPreferenceKey(fi);
						
						if (key != null)
						{
							SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
							edit.putString(key, value);
							edit.commit();
						}
					}
				}
			}
		}

		//then perform the transfer
		notifyFormUpdate("Submit");
	}
	
	/**
	 * Maps each field Name to its current value and leaves out fields without a readable control.
	 * Returns null only when there is no Fields list.
	 */
	HashMap getFieldValues()
	{
		HashMap result = null;
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields == null)
			return null;
		
		result = new HashMap();
		
		for (int i=0; i<fields.size(); i++)
		{
			HashMap fi = ValueConverter.toMap(fields.get(i));
			
			if (fi == null)
				continue;
			
			String fieldName = (String)fi.get("Name");
			
			if (fieldName == null)
				continue;
		
			String fieldValue = getFieldValue(fi, i);
			
			if (fieldValue != null)
				result.put(fieldName, fieldValue);
		}
		
		return result;
	}
	
	/**
	 * values must not be null. Names missing from it, or mapped to null, leave their controls
	 * unchanged.
	 */
	void setFieldValues(HashMap values)
	{
		ArrayList fields = ValueConverter.toList(getModuleData().conf.get("Fields"));
		
		if (fields == null)
			return;
		
		for (int i=0; i<fields.size(); i++)
		{
			HashMap fi = ValueConverter.toMap(fields.get(i));
			
			if (fi == null)
				continue;
			
			String fieldName = (String)fi.get("Name");
			
			if (fieldName == null)
				continue;
			
			String value = (String)values.get(fieldName);
			
			if (value != null)
				setFieldValue(fi, i, value);
		}
	}
}
