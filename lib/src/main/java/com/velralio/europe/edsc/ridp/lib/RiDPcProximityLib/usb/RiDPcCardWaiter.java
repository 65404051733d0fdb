package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.io.IOException;
import java.util.List;

import javax.usb.UsbException;

/**
 * RiDPcCardWaiter class is responsible for the processing of the USB proximity reader device. Provides proximity information to the RiDP framework via RiDPiCardListener interface. 
 * 
 */
public class RiDPcCardWaiter
{
	/**
	 * myUsbService is the pointer to local class "usb service", which is responsible for creation of specific cardReader.
	 * 
	 */
	private CardWaiterUsbService myUsbService = null;
	/**
	 * Pointer to card listener to be able to forward events received from the reader
	 */
	private RiDPiCardListener myCardListener = null;

	/**
	 * Constructor
	 * @param aCardListener local pointer to listener interface.
	 * @throws UsbException
	 * @throws IOException  
	 */
	public RiDPcCardWaiter(RiDPiCardListener aCardListener, String aInstalledPath) throws UsbException, IOException
	{
		this.myCardListener = aCardListener;
		UsbDeviceManager deviceManager = UsbDeviceManager.getInstance();
		// Constructing the service already registers a reader for the first device present.
		myUsbService = new CardWaiterUsbService(myCardListener, aInstalledPath);
		// Only attach and detach events that occur after this registration reach the service.
		deviceManager.addUsbServicesListener(myUsbService);
	}	
	
	/**
	 * Provides information about the USB device
	 * @return device information
	 */
	public RiDPiUsbDeviceInfo getUsbDeviceInfo()
	{
		// Null if no device was found at construction or after the reader's detach.
		return myUsbService.getUsbDeviceInfo();
	}
	
	/**
	 * Changes global log to new value
	 * @param aLogLevel - new value
	 */
	public void setLogLevel(int aLogLevel)
	{
		RiDPcLog.getInstance().setLoglevel(aLogLevel);
	}
	
	/**
	 * Tries to start USB communication with device
	 */
	public void start()
	{
		myUsbService.start();
	}

    /**
	 * Stops USB communication with device
	 */
	public void stop()
	{
		// Stops the reader and drops the card listener before the service stops receiving USB
		// events.
		this.myUsbService.stop();
		try
		{
			UsbDeviceManager deviceManager = UsbDeviceManager.getInstance();
			
			deviceManager.removeServicesListener(this.myUsbService);
			// Counts non-hub devices from the manager's last scan, not registered listeners.
			List list = deviceManager.getDevice();
			
			if (list.size() == 0)
			{
				RiDPcLog.getInstance().log(6, "RiDPcCardWaiter: USB service was removed ");
			}
			else
			{
				RiDPcLog.getInstance().log(2, "RiDPcCardWaiter: there are USB services left in list. Number: " +list.size());
			}
		} catch (UsbException e)
		{
			RiDPcLog.getInstance().log(2, "RiDPcCardWaiter: exception of stop " + e);
		}
	}
}
