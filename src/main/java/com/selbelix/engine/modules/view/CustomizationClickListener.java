/*
 * Edits one customization value of an order item. A click opens a text prompt filled with the
 * field's current text, and OK hands the entered text to setValue. setValue shows the text, finds
 * or creates the entry with this id in the Customization list inside the order item's Combination
 * map, sets its Value, and asks the customizations view to send the update. Cancel changes
 * nothing.
 */
package com.selbelix.engine.modules.view;

import android.content.DialogInterface;
import android.view.View;

import com.selbelix.engine.cart.model.CartItem;
import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

/**
 * Value field of one customization: asks for the text, shows it in the field and stores it in the
 * order item as Combination.Customization {Id, Value}, then sends the order item update.
 */
final class CustomizationClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

	final ItemCustomizationsView customizationsView;
	final TextView valueView;
	final String title;
	final String id;

	/** the text input of the open prompt */
	EditText input;

	
	CustomizationClickListener(ItemCustomizationsView customizationsView, TextView valueView, String title, String id) {
		this.customizationsView = customizationsView;
		this.valueView = valueView;
		this.title = title;
		this.id = id;
	}
	
	@Override
	public final void onClick(View v) {
		// The prompt starts with the text already entered in the field.
		input = new EditText(v.getContext());
		input.setText(valueView.getText());
		new AlertDialog.Builder(v.getContext())
				.setTitle(title)
				.setView(input)
				.setPositiveButton("OK", this)
				.setNegativeButton("Cancel", null)
				.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		setValue(input.getText().toString());
	}

	/**
	 * Shows the value in the field and writes it to the order item; the entry for this Id is
	 * replaced, other customizations are kept.
	 */
	@SuppressWarnings("unchecked")
	final void setValue(String value) {
		valueView.setText(value);

		CartItem orderItem = customizationsView.orderItem;
		// Without an order item the text is only shown; nothing is stored or sent.
		if (orderItem == null) {
			return;
		}

		HashMap<String, Object> combination = ValueConverter.toMap(orderItem.data.get("Combination"));
		// When toMap yields no map, a new empty one is put under Combination in the order item's
		// data before the list is looked up.
		if (combination == null) {
			combination = new HashMap<String, Object>();
			orderItem.data.put("Combination", combination);
		}

		ArrayList<Object> customizations = DataMap.getOrCreateList(combination, "Customization", true);
		HashMap<String, Object> target = null;
		for (Object obj : customizations) {
			HashMap<String, Object> customization = ValueConverter.toMap(obj);
			// Entries that are not maps are skipped, and an entry is matched only when its Id
			// equals this id.
			if (customization != null && id.equals(customization.get("Id"))) {
				target = customization;
				break;
			}
		}

		if (target == null) {
			target = new HashMap<String, Object>();
			target.put("Id", id);
			// A new entry is appended only when none matches, so edits made here keep a single
			// entry for each Id.
			customizations.add(target);
		}

		target.put("Value", value);

		customizationsView.sendOrderItemUpdate();
	}

}
