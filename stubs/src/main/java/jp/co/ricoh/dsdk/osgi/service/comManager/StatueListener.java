/*
 * Stand-in for the printer platform's StatueListener, told when the Xlet of a PID starts or stops.
 */
package jp.co.ricoh.dsdk.osgi.service.comManager;

public interface StatueListener
{
	public void activeProcess();

	public void stopProcess();
}
