package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

/**
 * RiDPiUsbDeviceInfo allows finding out some info from device
 */
public interface RiDPiUsbDeviceInfo
{
	/**
	 * bus number of the device
	 */
	public int getBus();
	/**
	 * port of the device on its parent
	 */
	public int getParentport();
	/**
	 * vendorId we get from device
	 */
	public String getIdVendor();
	/**
	 * productId we get from device
	 */
	public String getIdProduct();
	/**
	 * Provides the vendor name of the device
	 */
	public String getNameVendor();
	/**
	 * release number of the device
	 */
	public String getBcdDevice();
	/**
	 * Get a String describing this USB device.
	 * 
	 */	
	public String toString();
	
}
