/*
 * Callback receiving a primary and a secondary progress value as integers.
 */
package com.telderen.appfetch.interfaces;

public interface OnProgressChangedListener
{
	public void onProgressChanged(int value, int secondaryProgress);
}
