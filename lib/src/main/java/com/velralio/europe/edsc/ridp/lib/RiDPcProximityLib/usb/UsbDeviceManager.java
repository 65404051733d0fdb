package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.List;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

/**
 * UsbDeviceManager is the manager of USB devices (actually Host class from which all devices are born)
 */
public class UsbDeviceManager 
{
	/**
	 * local copy of pointer to current instance
	 */
	private static UsbDeviceManager deviceImpl = null;
	/**
	 * Separate class UsbServices provides services to query and modify system-wide information on the state of attached USB devices.
	 */
	private UsbServices services = null;
	/**
	 * List of registered devices
	 */
	private Vector<UsbDevice> devices = null;
	
	/**
	 * Constructor
	 * @throws UsbException from getUsbServices()
	 */
	protected UsbDeviceManager()  throws UsbException
	{
		devices = new Vector<UsbDevice>();
		// A UsbException here propagates out of getInstance and reload.
		services = UsbHostManager.getUsbServices();
		UsbHub rootHub = services.getRootUsbHub();
		init(rootHub);
	}
	
	// collects all non-hub devices below the given device
	private void init(UsbDevice device)
	{
		// Depth-first walk. Hubs never appear in the list, and the first entry is the first leaf
		// reached.
		if(device.isUsbHub()){
			List attachedDevices = ((UsbHub)device).getAttachedUsbDevices();
			for(int i=0;i<attachedDevices.size();i++){
				init((UsbDevice) attachedDevices.get(i));
			}
		}
		else{
			devices.add(device);
		}
	}
	
	/**
	 * Provides the instance, creating it on first use
	 * @return current instance of UsbDeviceManager
	 */
	public static UsbDeviceManager getInstance() throws UsbException
	{
		// Created on first call. If construction throws, deviceImpl stays null and the next call
		// tries again.
		if(deviceImpl == null)
		{
			deviceImpl = new UsbDeviceManager();
		}
		return deviceImpl;
	}
	

	/**
	 * Method to add more UsbServicesListener objects to that event source.
	 * @param aLis is of type UsbServicesListener
	 */
	public void addUsbServicesListener(UsbServicesListener aLis)
	{
		RiDPcLog.getInstance().log(6,"UsbDeviceManager addUsbServicesListener ");
		services.addUsbServicesListener(aLis);
	}
	
	public void removeServicesListener(UsbServicesListener aLis)
	{
		RiDPcLog.getInstance().log(6,"UsbDeviceManager removeServicesListener ");
		services.removeUsbServicesListener(aLis);
	}
	
	/**
	 * Reloads the deviceImpl - reloads the device configuration.
	 */
	public void reload() throws UsbException
	{
		// Replaces the shared instance with a fresh scan. Callers holding the old instance keep
		// its old list.
		deviceImpl = new UsbDeviceManager();
	}
	
	
	public List getDevice()
	{
		// Returns the internal Vector itself, not a copy.
		return devices;
	}

	
}
