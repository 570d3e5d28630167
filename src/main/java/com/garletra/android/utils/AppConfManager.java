/*
 * Looks up string settings by key, reading a Java properties file fresh on every get call and
 * falling back to an in-memory defaults map. A value in the file wins over the default, and a
 * missing or unreadable file is logged and treated as if the key were absent.
 */
package com.garletra.android.utils;

import com.dorrotro.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class AppConfManager 
{
	private static final String LOG_TAG = AppConfManager.class.getSimpleName();

	private HashMap<String, String> defaults = null;
	private File configFile = null;
	
	public AppConfManager(final HashMap<String, String> defaultsparam, final File configFileparam)
	{
		configFile = configFileparam;
		defaults = defaultsparam;
	}
	
	public AppConfManager(final HashMap<String, String> defaultsparam, final String configFileparam)
	{
		configFile = (configFileparam != null)? new File(configFileparam) : null;
		defaults = defaultsparam;
	}
	
	public String get(final String key)
	{
		String ret = null;
		FileInputStream fis = null;
		
		// For example, with a file holding "host=a" and defaults {host=b, port=1}, host gives "a",
		// port gives "1" and any other key gives null.
		if (configFile != null)
		{
			try
			{
				final Properties properties = new Properties();
				fis = new FileInputStream(configFile);
				properties.load(fis);
				
				ret = properties.getProperty(key);
			}
			catch (final FileNotFoundException e)
			{
				Logger.e(LOG_TAG, e);
			}
			catch (final IOException e)
			{
				Logger.e(LOG_TAG, e);
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						Logger.e(LOG_TAG, e);
					}
				}
			}
		}
		
		// Only a null from the file falls through, so a line "host=" yields "" rather than the
		// default.
		if ((ret == null) && (defaults != null))
		{
			ret = defaults.get(key);
		}
		
		return ret;
	}
}
