/*
 * Starts and stops the bundle's services as an OSGi bundle activator. start records the install
 * path, reads the receiver PID and registers a status listener for it with ComManager. It then
 * starts the bitsConnections socket thread and a card waiter that reports to a CardListener. stop
 * halts the waiter, sends "stop" to the socket thread's loopback port and waits for that thread to
 * end.
 */
package Activator;

import CardService.CardListener;

import Socket.bitsConnections;

import Utilitys.ReadDalpFile;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.RiDPcCardWaiter;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.StatueListener;
import jp.co.ricoh.dsdk.service.util.ServerContext;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Main implements BundleActivator
{  
	private RiDPcCardWaiter  myWaiter   = null;
	private RiDPiCardListener myListener = null;
	private Slistener sl = null;
	private bitsConnections connections;
	public static String installedPath ="";
	private String recvPID = "";

	/*
	 *  (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception 
	{
		// Must come first: ReadDalpFile, which the CardListener and bitsConnections constructors
		// also call, builds its file path from this static field.
		installedPath = (String)ServerContext.getProperty(context, "installpath");
		try
		{
			System.out.println("Read Dalp File");
			ReadDalpFile read = new ReadDalpFile();
			recvPID = read.getIdetificationNumber();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer("BITS SERVICE || exception getting recvPID:").append(e.getMessage()).toString());
			// Same fallback PID that ReadDalpFile returns when the file is missing or unreadable.
			recvPID = "320000224";
		}
		finally
		{
			System.out.println(new StringBuffer("PID of Xlet : ").append(recvPID).toString());
		}

		// Each setup step sits in its own try, so a failure in one still lets the later ones run.
		try
		{
			sl = new Slistener();
			ComManager.getInstance().addRegStatueListener(recvPID,sl);
		}catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		
		try
		{
			// The constructor binds port 2506; start runs the accept loop on its own thread.
			connections = new bitsConnections();
			connections.start();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer("Critical Socket Failure: ").append(e.getMessage()).toString());
		}
		//Create new Listener
		try
		{
			myListener = new CardListener();
			myWaiter = 
				new RiDPcCardWaiter(myListener,installedPath);
			myWaiter.setLogLevel(7);
			myWaiter.start();
			myWaiter.setLogLevel(7);
		}
		catch ( Throwable t )
		{
			System.out.println(new StringBuffer("Serious Error! Unable to start RiDPcIneproLibSampleBasic cause: ").append(t.getMessage()).toString());
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception 
	{
		myWaiter.stop();
		Socket cs;
		PrintWriter out = null;
		try
		{
			// Port 2506 must match the one bitsConnections binds. The text "stop", written with no
			// newline, is the exact payload its loop treats as shutdown.
			cs = new Socket(InetAddress.getLoopbackAddress(),2506);
			out = new PrintWriter(cs.getOutputStream(),true);
			out.write("stop");
		}catch(IOException ie)
		{
			System.out.println(new StringBuffer("client socket IO exception: ").append(ie.getMessage()).toString());
		}catch(Exception e)
		{
			System.out.println(new StringBuffer("general client socket exception: ").append(e.getMessage()).toString());
		}
		finally
		{
			// Flushing pushes the buffered "stop", and closing gives the listener end of stream,
			// so its read loop returns the message.
			if(out != null)
			{
				out.flush();
				out.close();
			}
		}
		try
		{
			// Waits at most 100000 ms, or 100 seconds, for the listener thread to leave its loop.
			connections.join(100000L);
		}
		catch(Exception e )
		{
			System.out.println(new StringBuffer("exception joining connections:").append(e.getMessage()).toString());
		} 
		finally
		{
			connections = null;
		}
	}
	
	/**
	 * Registered with ComManager under recvPID; both callbacks do nothing.
	 */
	private class Slistener implements StatueListener
	{
		public void activeProcess() 
		{
		}
		
		public void stopProcess()
		{
		}   
	}
}
