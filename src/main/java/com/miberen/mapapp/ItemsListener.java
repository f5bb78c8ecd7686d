/*
 * Callback told of changed items: their type, the kind of change, and their ids.
 */
package com.miberen.mapapp;

public interface ItemsListener {
	
	public void onItemsChanged(RouteChangeListener.ItemType type, int changeType, long... ids);
}
