package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardReaderManager;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardReaderService;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

/**
 * CardWaiterUsbService is the class, which searches for the device. It controls IO. It is usb service listener.
 */
public class CardWaiterUsbService implements UsbServicesListener
{
	protected Vector<UsbDevice> devices = new Vector<UsbDevice>();
	protected List<UsbServicesListener> usbServiceListeners = new ArrayList<UsbServicesListener>();

	protected RiDPiCardListener cardListener = null;

	protected UsbDeviceInfo udi;
	
	protected CardReaderService readerService = null;
	
	/**
	 * Static, so it is shared by every instance; the path passed to the most recently constructed
	 * instance is the one used.
	 */
	protected static String installedPath = "";
				
	/*
	 * Constructor
	 */
	public CardWaiterUsbService(RiDPiCardListener aCardListener, String aInstalledPath) throws UsbException
	{
		this.cardListener = aCardListener;
		installedPath = aInstalledPath;
		// Registers a reader for the first device found now. If none is found, readerService stays
		// null until a device is attached.
		registerReaderService();
	}	
	
	protected CardWaiterUsbService() throws UsbException
	{
	}

	/**
	 * Copy of device information.
	 * @return a copy of information about USB device.
	 */
	public UsbDeviceInfo getUsbDeviceInfo()
	{
		return udi;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.usb.event.UsbServicesListener#usbDeviceAttached(javax.usb.event.UsbServicesEvent)
	 * This function is called by UsbServices after the device is connected to the computer.
	 */

	public void usbDeviceAttached(UsbServicesEvent aUse)
	{
		RiDPcLog.getInstance().log(6,"attached device");
		// Reload first so that registerReaderService below scans a device list that already
		// contains the new device.
		updatedevice();
			
		UsbDevice ud = aUse.getUsbDevice();
		// Hubs are neither tracked nor forwarded to listeners, but registerReaderService still
		// runs for them.
		if (!ud.isUsbHub())
		{
			devices.add(ud);
			
			for (int i = 0; i < this.usbServiceListeners.size(); i++)
			{
				UsbServicesListener lis = this.usbServiceListeners.get(i);
				lis.usbDeviceAttached(aUse);
			}
		}
		
		// try to register reader after plug in device
		try
		{
			// Uses the first device in the reloaded list, which need not be the device just
			// attached.
			registerReaderService();
			start();
		} catch (UsbException e)
		{
			RiDPcLog.getInstance().log(2, "CardWaiterUsbService.usbDeviceAttached: unable to register reader service: "+e.getMessage());
		}		
	}

	public int getDevicesSize()
	{
		return devices.size();
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.usb.event.UsbServicesListener#usbDeviceDetached(javax.usb.event.UsbServicesEvent)
	 * 
	 * This function is called by UsbServices after the device is disconnected to the computer.
	 */
	public void usbDeviceDetached(UsbServicesEvent aUse)
	{
		RiDPcLog.getInstance().log(6,"detached device");
		updatedevice();
		UsbDevice ud = aUse.getUsbDevice();

		// remove the detached device from the local list
		for (int i = 0; i < devices.size(); i++)
		{
			UsbDevice listedDevice = devices.get(i);
			// Identity comparison: it matches only the same UsbDevice object that was added on
			// attach.
			if (ud == listedDevice)
			{
				RiDPcLog.getInstance().log(6,"remove device");

				devices.remove(i);
				break;
			}
		}

		for (int i = 0; i < this.usbServiceListeners.size(); i++)
		{
			UsbServicesListener lis = this.usbServiceListeners.get(i);
			lis.usbDeviceDetached(aUse);
		}

		// Listeners are told about the detach before the card listener is removed. Only the reader's
		// own detach removes it and its service; with udi null, getUsbDeviceInfo returns null until
		// the next registration.
		if (readerService != null && readerService.getDevice() == ud)
		{
			removeCardListener();
			readerService = null;
			this.udi = null;
		}
	}

	/**
	 * Removes this.cardListener. Method is used when we disconnect device. 
	 */
	protected void removeCardListener()
	{
		if (cardListener != null && readerService != null)
		{
			readerService.removeListener(cardListener);
		}
	}

	protected void updatedevice()
	{
		try
		{
			UsbDeviceManager.getInstance().reload();
		} catch (UsbException e)
		{
			 e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void start()
	{
		// Does nothing until a reader service is registered for a tracked device; usbDeviceAttached
		// calls start again later. The card listener is added once, when the reader starts.
		if (devices.size() > 0 && readerService != null)
		{
			RiDPcLog.getInstance().log(6, "CardWaiterUsbService.start() ");
			if (!readerService.isActive())
			{
				readerService.addListener(cardListener);
				readerService.startReader();
			}
		} else
		{
			RiDPcLog.getInstance().log(6, "CardWaiterUsbService.start() no devices found. Waiting for somebody plugs in device");
		}
	}

	public void stop()
	{
		RiDPcLog.getInstance().log(6, "CardWaiterUsbService.stop() ");
		
		if (readerService != null && readerService.isActive())
		{
			readerService.stopReader();
		}
		// Must run before cardListener is cleared, or removeCardListener would skip the removal.
		removeCardListener();
		cardListener = null;
	
		devices.clear();
		usbServiceListeners.clear();
	}

	protected void registerReaderService() throws UsbException
	{
		UsbDeviceManager _deviceManager = UsbDeviceManager.getInstance();	
		List _list = _deviceManager.getDevice();
		
		// An empty list leaves udi and readerService as they were.
		if (_list.size() == 0)
		{
			RiDPcLog.getInstance().log(4, "CardWaiterUsbService.registerReaderService: No CardReader is registered." );
		}
		else
		{
			//prepare info of the first found device
			this.udi = new UsbDeviceInfo((UsbDevice)_list.get(0));
			RiDPcLog.getInstance().log(5, "device information =" + this.udi.toString());
			
			// A separator is appended, e.g. "/opt/app" becomes "/opt/app/".
			readerService = CardReaderManager.getInstance().getCardReaderService((UsbDevice)_list.get(0), installedPath+"/");
			if (!devices.contains(_list.get(0)))
			{
				devices.add((UsbDevice)_list.get(0));
			}
		}	
	}

}
