package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.Vector;

import javax.usb.UsbPipe;

/**
 * RiDPcUsbThread class reads data from the card reader and forwards it to the listeners
 */
public class RiDPcUsbThread extends Thread
{
	/**
	 * Name of Usb thread
	 */
	private String name; //Thread's name

	/**
	 * Holds maximum number of messages to be stored
	 */
	final static int MAXQUEUE = 5;
	/**
	 * Vector of strings for messages received
	 */
	private Vector<String> messages = new Vector<String>();
	/**
	 * Flag that tells the thread to stop
	 */
	private volatile boolean endFlag;


	/**
	 * Each read asks for at most this many bytes.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Pipe for reading data from the USB device
	 */
	private UsbPipe pipe = null;

	/**
	 * List of card listeners container
	 */
	private Vector<CardListener> listeners = null;

	/**
	 * Constructor
	 * @param aName - name of the thread
	 * @param aPipe - A pipe for communication to USB device
	 * @param aListeners - vector with references to CardListener objects, to which information is being sent
	 */
	public RiDPcUsbThread (String aName, UsbPipe aPipe, Vector<CardListener> aListeners)
	{
		super(aName);
		name = aName;
		pipe = aPipe;
		listeners = aListeners;
		RiDPcLog.getInstance().log(6," [" + name + "] Constructor. ");
	}

	/**
	 * Reads the pipe until stopped and informs the listeners
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		RiDPcLog.getInstance().log(6," [" + name + "] is started. ");
		//notification about connect
		synchronized (listeners)
		{
			// Sent once per run, before the first read, only to listeners present at that moment.
			for (int j = 0 ; j<listeners.size() ; j++)
			{
				CardListener local_lis = listeners.get(j);
				local_lis.connected();
				RiDPcLog.getInstance().log(6," [" + name + "] connect listener no: " + j);
			}
		}
						
		// Reset on entry, so a stop flag set before the thread started has no effect.
		endFlag = false;
		try
		{			
			while (!endFlag)
			{
				try
				{
					byte[] temp = new byte[BUFFER_SIZE];

					// Blocks until the transfer completes and sizes the buffer to the bytes
					// received, e.g. 8 bytes read gives an 8-byte copy of temp.
					byte[] buffer = new byte[pipe.syncSubmit(temp)];

					boolean _foundData = false;
					
					//Copy data and look if card has been detected to change device state
					for (int i = 0; i < buffer.length; i++)
					{
						buffer[i] = temp[i];
						// A report of only zero bytes counts as no card.
						if (buffer[i] != 0)	_foundData = true;
					}
					
					RiDPcLog.getInstance().dumpBufferWithoutZero(6, buffer);
					
					if (!_foundData)
					{
						// Sleeps 50 ms only when idle; data is forwarded without delay.
						sleep(50); //wait 50 ms before the next read
					}
					else
					{
						//Go through all of the listeners and inform about the card
						synchronized (listeners)
						{
							for (int j = 0 ; j<listeners.size() ; j++)
							{
								CardListener local_lis = listeners.get(j);
								// All listeners receive the same array instance.
								local_lis.readByte(buffer);
							}
						}
					}
				}
				//on error close the pipe, stop and notify about disconnect
				catch (Exception e)
				{
					// Any failure, including an interrupt during the sleep, ends the loop: the
					// pipe is closed if open, then disconnected is sent once.
					RiDPcLog.getInstance().log(2," [" + name + "] exception of send command " + e);
					
					if (pipe.isOpen())
					{
						try
						{
							pipe.close();
							RiDPcLog.getInstance().log(6," [" + name + "] pipe is closed ");
						}
						catch (Exception e1)
						{
							
						}
					}
					
					endFlag = true; 
					RiDPcLog.getInstance().log(6," [" + name + "] set stop flag ");
					
					//send notification about disconnect
					synchronized (listeners)
					{
						for (int j = 0 ; j<listeners.size() ; j++)
						{
							CardListener local_lis = listeners.get(j);
							local_lis.disconnected();
							RiDPcLog.getInstance().log(6," [" + name + "] disconnect listener no: " + j);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			RiDPcLog.getInstance().log(6," [" + name + "] thread was interrupted ");
		}
		finally
		{
			RiDPcLog.getInstance().log(6," [" + name + "] ...thread is stopped ");
			endFlag=true; //in case of interruption
		}
	}

    /**
	 * Puts given message on the local messages queue synchronously
	 * @param aMsg - message to be put on the queue
	 * @throws InterruptedException
	 */
	public synchronized void sendMessage(String aMsg) throws InterruptedException
	{
		// Blocks the caller while MAXQUEUE (5) messages are queued, waiting on this thread
		// object's monitor.
		while (messages.size() == MAXQUEUE)
		{
			wait();
		}
		messages.addElement(aMsg);
		notify();
	}

	/**
	 * Emulates I/O thread
	 */
	public void simulateIOThread()
	{
		try
		{
			sendMessage("simulate");
		}
		catch (InterruptedException e)
		{
			RiDPcLog.getInstance().log(2, " RiDPcUsbThread.simulateIOThread() [" + name + "] failed: " + e.getMessage());
		}
	}
	
	/**
	 * Send stop end loop flag to the thread
	 */
	public void sendStopFlag()
	{
		RiDPcLog.getInstance().log(6," [" + name + "] send stop flag ");
		this.endFlag = true;
	}

	/**
	 * Interrupt the thread
	 */
	public void sendInterrupt()
	{
		try
		{
			RiDPcLog.getInstance().log(6," [" + name + "] send interrupt ");
			this.endFlag = true;
			
			// Wakes a pending 50 ms sleep, which the read loop then treats as a failure.
			interrupt();
			RiDPcLog.getInstance().log(6," [" + name + "] set end flag ");

			// Waits at most 100 ms, so the thread may still be running afterwards.
			waitToClose();
		}
		catch (Throwable t)
		{
			RiDPcLog.getInstance().log(2, " RiDPcUsbThread.sendInterrupt() [" + name + "] failed: " + t.getMessage());
		}
	}

	public void startThread()
	{
		// A join on a thread that has not started returns at once. A Thread can be started only
		// once, so a second call throws IllegalThreadStateException.
		waitToClose();
		start();
	}

	public void waitToClose()
	{
		boolean _needToClose = isAlive();
		
		try
		{
			join (100); //wait some time
		}
		catch (InterruptedException e)
		{
			RiDPcLog.getInstance().log(2, " RiDPcUsbThread.waitToClose [" + name + "] failed: " + e.getMessage());
		}
		// Logs only if the thread was alive before the join, even if it is still running after it.
		if (_needToClose)
		{	
			RiDPcLog.getInstance().log(4," [" + name + "] thread is finished. ");
		}
	}
	
	/**
	 * Adds card proximity listener to the list of listeners
	 * @param aListener - local pointer to the listener
	 */
	public void addListener(CardListener aListener)
	{
		RiDPcLog.getInstance().log(6, " RiDPcUsbThread: add card listener");
		synchronized(listeners)
		{
			listeners.add(aListener);
		}
	}
	
	/**
	 * removes card proximity listener to the list of listeners
	 * @param aListener - local pointer to the listener
	 */
	public void removeListener(CardListener aListener)
	{
		RiDPcLog.getInstance().log(6, " RiDPcUsbThread: remove card listener");
		synchronized(listeners)
		{
			RiDPcLog.getInstance().log(6, "listener.size = " + listeners.size());
			for (int i=0;i<listeners.size();i++)
			{
				CardListener cl = listeners.get(i);
				// Identity comparison. Only the first matching entry is removed.
				if (cl == aListener)
				{
					listeners.remove(i);
					RiDPcLog.getInstance().log(6, "RiDPcUsbThread: card listener removed: " +i);
					break;
				}
			}
		}
	}
}
