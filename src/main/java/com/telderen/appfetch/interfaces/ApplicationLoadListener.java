/*
 * A single callback reporting a load change, identified by an integer specifier.
 */
package com.telderen.appfetch.interfaces;

public interface ApplicationLoadListener
{
	public void onChange(int specifier);
}
