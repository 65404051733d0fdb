package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox;

import javax.usb.UsbDevice;
import javax.usb.UsbException;

/**
 * Interface <CODE>CardReaderService</CODE> declares the card reader
 * interface functions, which have to be implemented by a provider
 * 
 */
public interface CardReaderService {

	public void addListener(RiDPiCardListener aListener);

	public void removeListener(RiDPiCardListener aListener);

	/**
	 * The manager calls this right after instantiating a provider, binding it to the device used
	 * as cache key.
	 */
	public void setDevice(UsbDevice aDevice) throws UsbException;

	public UsbDevice getDevice();

	public void startReader();

	public void stopReader();
	
	public boolean isActive();

	public void releaseUsbInterface() throws UsbException;

}
