/*
 * Filtering callbacks, one each for a character, a category name or a color value.
 */
package com.telderen.appfetch.interfaces;

public interface AppFilter
{
	void onNewCharacter(String character);
	void onNewCategory(String category);
	void onNewColor(int color);
}
