/*
 * Stand-in for the printer platform's ComManager, which carries messages between bundles and
 * Xlets. Here it keeps the registered listeners and prints each message on one line.
 */
package jp.co.ricoh.dsdk.osgi.service.comManager;

import java.util.HashMap;
import java.util.Map;

public class ComManager
{
	private static final ComManager instance = new ComManager();
	private final Map<String, StatueListener> listeners = new HashMap<String, StatueListener>();

	public static ComManager getInstance()
	{
		return instance;
	}

	public synchronized void addRegStatueListener(String aPid, StatueListener aListener)
	{
		listeners.put(aPid, aListener);
	}

	/**
	 * Prints what would be sent to the Xlet with the PID aPid.
	 */
	public void sendMessage(String aPid, String aMessage)
	{
		System.out.println(new StringBuffer("ComManager.sendMessage ").append(aPid).append(" ").append(aMessage).toString());
	}
}
