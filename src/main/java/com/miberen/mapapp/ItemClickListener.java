package com.miberen.mapapp;

public interface ItemClickListener {

	/**
	 * Delivers a result.
	 * 
	 * @param result The result.
	 */
	public void onResult(Object result);

}
