/*
 * Titleless dialog listing three fixed actions, Refresh, Clear Cookies and Sign Out, above the
 * app's CodebaseVersion value; each row's tag string picks what a tap does. Refresh restarts the
 * configuration update with the current confId and confType, Clear Cookies logs the cart out and
 * clears cookies and the web cache, and Sign Out logs an analytics event and resets ConfigManager.
 */
package com.selbelix.engine.controllers;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ResStyle;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.cart.CartManager;
import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.ConfigManager;
import com.selbelix.engine.helpers.IconListAdapter;
import com.selbelix.engine.helpers.IconListItem;

import java.util.ArrayList;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public final class VisualizerMenuDialog extends Dialog implements AdapterView.OnItemClickListener {
	private ArrayList items;

	public VisualizerMenuDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutResources.appixiavisualizermenucontroller);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.windowAnimations = ResStyle.ModalDialogAnimation;
		items = new ArrayList();
		IconListItem item = new IconListItem();
		item.label = "Refresh";
		item.tag = "refresh";
		items.add(item);
		item = new IconListItem();
		item.label = "Clear Cookies";
		item.tag = "clearcookies";
		items.add(item);
		item = new IconListItem();
		item.label = "Sign Out";
		item.tag = "signout";
		items.add(item);
		ListView list = (ListView) findViewById(ViewIdResources.listView);
		list.setAdapter(new IconListAdapter(context, items));
		list.setOnItemClickListener(this);
		TextView tv = (TextView) findViewById(ViewIdResources.textviewVersion);
		// Requires appPlist to hold a CodebaseVersion entry, since toString is called on it
		// directly.
		String version = ConfigManager.getInstance().appPlist.get("CodebaseVersion").toString();
		tv.setText(version);
	}

	public final void onItemClick(AdapterView parent, View view, int pos, long id) {
		if (pos < 0 || pos >= items.size())
			return;
		IconListItem item = (IconListItem) items.get(pos);
		// The tags are the strings set in the constructor, so a row's label can change without
		// touching this dispatch.
		String tag = item.tag.toString();
		if (tag.equals("refresh")) {
			// Each branch dismisses the dialog; refresh and sign out do so before starting their
			// work, clear cookies after it.
			dismiss();
			ConfigManager.getInstance().startUpdate(ConfigManager.getInstance().confId,
					ConfigManager.getInstance().confType);
		}
		if (tag.equals("clearcookies")) {
			CartManager.getInstance().logout();
			WebSession.getInstance().clearCookies();
			WebSession.clearCache();
			dismiss();
		}
		if (tag.equals("signout")) {
			dismiss();
			Analytics.getInstance().logEvent("visualizerLogout", "");
			ConfigManager.getInstance().reset();
		}
	}
}
