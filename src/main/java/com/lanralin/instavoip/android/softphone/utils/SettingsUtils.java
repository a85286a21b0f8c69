/*
 * Applies per-view setting rules stored in the database to a layout. Each view is keyed by the id
 * name after ":id/" in its resource name. The visibility map from DatabaseManager is loaded on
 * first use and kept in a static field. adjustVisibility walks the view tree through
 * getAvailableIds, disabling views flagged 1 and hiding views flagged 2. The default-value helpers
 * fetch a field's default and write it into a CheckBox or TextView.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsUtils
{
	/**
	 * Assigned only in getSettingsMap, so database changes made after the first load are not seen
	 * by these methods.
	 */
	private static Map<String, Integer> settingsMap;

	private static Map<String, Integer> getSettingsMap()
	{
		if (settingsMap == null)
			settingsMap = DatabaseManager.getInstance().getSettingsVisibilityAsMap();

		return settingsMap;
	}

	/**
	 * Lists depth first as (full resource name, id) every descendant whose id resolves, with a
	 * container's children added before the container. Views such as those with View.NO_ID throw
	 * Resources.NotFoundException and are skipped.
	 */
	public static List<Pair<String, Integer> > getAvailableIds(ViewGroup viewGroup)
	{
		List<Pair<String, Integer> > list=new ArrayList<>();
		for (int i=0, count=viewGroup.getChildCount(); i < count; ++i)
		{
			View child=viewGroup.getChildAt(i);
			if (child instanceof ViewGroup)
			{
				list.addAll(getAvailableIds((ViewGroup) child));
			}
			try
			{
				String resourceName=child.getResources().getResourceName(child.getId());
				list.add(new Pair<>(resourceName, child.getId()));
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		}
		return list;
	}

	public static void adjustVisibility(ViewGroup viewGroup)
	{
		for (Pair<String, Integer> pair : getAvailableIds(viewGroup))
		{
			String resourceName=pair.getElement0();
			// For "pkg:id/server_host", indexOf finds ":id/" and +4 skips past it, leaving
			// "server_host" as the map key.
			String resourceIdName=resourceName.substring(resourceName.indexOf(":id/") + 4);
			Integer visFlag = getSettingsMap().get(resourceIdName);
			if (visFlag == null)
				continue;
			View view=viewGroup.findViewById(pair.getElement1());
			// Any flag other than 1 or 2 leaves the view unchanged.
			switch (visFlag)
			{
				case 1:
					view.setEnabled(false);
					break;
				case 2:
					view.setVisibility(View.GONE);
					break;
			}
		}
	}


	public static void setDefaultText(View view) {
		String resourceName = view.getResources().getResourceName(view.getId());
		String resourceIdName = resourceName.substring(resourceName.indexOf(":id/") + 4);
		// Only ids that appear in the visibility map receive a database default.
		if (getSettingsMap().containsKey(resourceIdName)) {
			String defaultValue = DatabaseManager.getInstance().getFieldDefaultValue(resourceIdName);
			// CheckBox is a TextView subclass, so it must be tested first. Boolean.valueOf is true
			// only for "true" in any case, and false for null.
			if (view instanceof CheckBox) {
				((CheckBox) view).setChecked(Boolean.valueOf(defaultValue));
			} else if (view instanceof TextView) {
				((TextView) view).setText(defaultValue);
			}
		}
	}

	/**
	 * Uses the given name directly as the key, with no visibility-map check.
	 */
	public static void setDefaultValue(View view, String resourceName)
	{
		String defaultValue = DatabaseManager.getInstance().getFieldDefaultValue(resourceName);
		if (view instanceof CheckBox)
		{
			((CheckBox) view).setChecked(Boolean.valueOf(defaultValue));
		}
		else if (view instanceof TextView)
		{
			((TextView) view).setText(defaultValue);
		}
	}

	public static String getDefaultText(View view)
	{
		String resourceName=view.getResources().getResourceName(view.getId());
		String resourceIdName=resourceName.substring(resourceName.indexOf(":id/") + 4);
		// Returns null for ids that are not in the map.
		return getSettingsMap().containsKey(resourceIdName) ? DatabaseManager.getInstance().getFieldDefaultValue(resourceIdName) : null;
	}

	public static void setTextForView(Integer defaultEmpty, View view, String defaultValue)
	{
		if (!(view instanceof TextView))
			throw new RuntimeException("Attempting to set text on invalid view");
		TextView textView=(TextView) view;
		String defaultText=getDefaultText(view);
		// With a null defaultEmpty, the database default is always used, even when it is null.
		// Otherwise defaultValue is used only when the id has no default, e.g. defaultEmpty=1 and
		// an unmapped id gives defaultValue.
		textView.setText(defaultEmpty == null || defaultText != null? defaultText : defaultValue);
	}

	public static void setOptionForCheckBox(Integer defaultNull, CheckBox checkBox, Boolean defaultValue)
	{
		String defaultText=getDefaultText(checkBox);
		// Same rule as setTextForView; an unmapped id with null defaultNull gives
		// Boolean.valueOf(null), which is false.
		checkBox.setChecked(defaultNull == null || defaultText != null? Boolean.valueOf(defaultText) : defaultValue);
	}
}
