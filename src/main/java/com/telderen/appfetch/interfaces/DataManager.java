/*
 * Storage contract for App records: save one, list all, or find one by package.
 */
package com.telderen.appfetch.interfaces;

import com.telderen.appfetch.dataModels.App;

import java.util.List;

public interface DataManager
{
	public void SaveApp(App app);

	public List<App> getAllApps();

    public App getAppByPackage(String packageName);
}
