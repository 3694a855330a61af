/*
 * ViewController form of the overflow tab list: IconListItems given to setItems carry
 * ViewControllers as tags, are shown through an IconListAdapter once the view exists, and a tap
 * pushes the tag's controller onto this controller's navigationController with animation.
 */
package com.selbelix.engine.controllers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewController;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.helpers.IconListAdapter;
import com.selbelix.engine.helpers.IconListItem;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public final class MoreTabsViewController extends ViewController implements AdapterView.OnItemClickListener
{
	private ArrayList items;
	
	public MoreTabsViewController()
	{
		super();
	}
	
	/**
	 * Read only in onViewCreated, so it must be called before the view is built.
	 */
	public final void setItems(ArrayList more)
	{
		items = more;
	}
	
	@Override
	public final View createView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(LayoutResources.moretabscontroller, container, false);
	}
	
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
		ListView list = (ListView) view.findViewById(ViewIdResources.listView);
		if (items != null)
		{
			list.setAdapter(new IconListAdapter(getActivity(), items));
		}
		list.setOnItemClickListener(this);
    }

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Out-of-range positions return early; with 4 items only 0 to 3 push a controller.
		// NavigationController.push also ignores a controller that already has a
		// navigationController.
		if (position < 0 || position >= items.size())
			return;
		IconListItem nli = (IconListItem) items.get(position);
		ViewController vc = (ViewController) nli.tag;
		navigationController.push(vc, true);
	}
}
