package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.io.UnsupportedEncodingException;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

/**
 * UsbDeviceInfo holds a copy of the information read from a USB device when it was found.
 */
public class UsbDeviceInfo implements RiDPiUsbDeviceInfo
{
	private int bus;
	private int parentport;
	private String idVendor;
	private String idProduct;
	private String nameVendor;
	private String bcdDevice;

	/**
	 * Constructor
	 * @param aDevice the device to read the information from
	 * @throws UsbException if the device cannot be asked for its manufacturer string
	 */
	public UsbDeviceInfo(UsbDevice aDevice) throws UsbException
	{
		UsbDeviceDescriptor _descriptor = aDevice.getUsbDeviceDescriptor();
		idVendor = UsbUtil.toHexString(_descriptor.idVendor());
		idProduct = UsbUtil.toHexString(_descriptor.idProduct());
		bcdDevice = UsbUtil.toHexString(_descriptor.bcdDevice());
		parentport = UsbUtil.unsignedInt(aDevice.getParentUsbPort().getPortNumber());
		// javax.usb has no bus number: each bus is a hub on the virtual root hub, numbered by its port there.
		UsbDevice _top = aDevice;
		while (!_top.getParentUsbPort().getUsbHub().isRootUsbHub())
		{
			_top = _top.getParentUsbPort().getUsbHub();
		}
		bus = UsbUtil.unsignedInt(_top.getParentUsbPort().getPortNumber());
		try
		{
			nameVendor = aDevice.getManufacturerString();
		}
		catch (UnsupportedEncodingException e)
		{
			RiDPcLog.getInstance().log(2, "UsbDeviceInfo: unable to read the manufacturer string: " + e.getMessage());
		}
	}

	public int getBus()
	{
		return bus;
	}

	public int getParentport()
	{
		return parentport;
	}

	public String getIdVendor()
	{
		return idVendor;
	}

	public String getIdProduct()
	{
		return idProduct;
	}

	public String getNameVendor()
	{
		return nameVendor;
	}

	public String getBcdDevice()
	{
		return bcdDevice;
	}

	public String toString()
	{
		return "bus: " + bus + " port: " + parentport + " vendor: " + idVendor + " product: " + idProduct
				+ " name: " + nameVendor + " bcdDevice: " + bcdDevice;
	}
}
