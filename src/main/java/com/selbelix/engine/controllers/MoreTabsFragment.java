/*
 * Fragment listing overflow tabs: setItems supplies IconListItems whose tags are AppFragments,
 * onViewCreated binds them to the list through an IconListAdapter, and a tap pushes the tapped
 * item's fragment onto this fragment's own fragmentController with animation.
 */
package com.selbelix.engine.controllers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selbelix.engine.AppFragment;
import com.selbelix.engine.LayoutResources;
import com.selbelix.engine.ViewIdResources;
import com.selbelix.engine.helpers.IconListAdapter;
import com.selbelix.engine.helpers.IconListItem;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public final class MoreTabsFragment extends AppFragment implements AdapterView.OnItemClickListener
{
	private ArrayList items;
	
	public MoreTabsFragment()
	{
		super();
	}
	
	/**
	 * Items are read only in onViewCreated, so they must be set before the view is created to
	 * appear in the list.
	 */
	public final void setItems(ArrayList items)
	{
		this.items = items;
	}
	
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(LayoutResources.moretabscontroller, container, false);
	}
	
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
		ListView list = (ListView) view.findViewById(ViewIdResources.listView);
		if (items != null)
		{
			list.setAdapter(new IconListAdapter(getSupportActivity(), items));
		}
		list.setOnItemClickListener(this);
    }

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Ignores any position outside 0 to items.size() - 1; with 3 items, position 3 returns
		// without pushing.
		if (position < 0 || position >= items.size())
			return;
		IconListItem nli = (IconListItem) items.get(position);
		AppFragment fc = (AppFragment) nli.tag;
		fragmentController.push(fc, true);
	}
}
