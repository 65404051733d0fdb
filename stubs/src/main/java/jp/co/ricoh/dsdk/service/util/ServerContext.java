/*
 * Stand-in for the printer platform's ServerContext: a property comes from the bundle context,
 * so from the framework's properties or else the system properties.
 */
package jp.co.ricoh.dsdk.service.util;

import org.osgi.framework.BundleContext;

public class ServerContext
{
	public static Object getProperty(BundleContext aContext, String aName)
	{
		return aContext.getProperty(aName);
	}
}
