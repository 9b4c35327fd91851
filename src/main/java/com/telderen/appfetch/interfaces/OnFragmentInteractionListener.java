/*
 * Lets a fragment pass a Uri to its host; EditColorsFragment requires this.
 */
package com.telderen.appfetch.interfaces;

import android.net.Uri;

public interface OnFragmentInteractionListener
{
	public void onFragmentInteraction(Uri uri);
}
