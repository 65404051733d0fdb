package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.RiDPcUsbThread;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardReaderService;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.List;
import java.util.Vector;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbPipe;

/*
 * Base class for the USB card reader services of the RiDPcProximity
 * solution.
 */
abstract class AbstractCardReader implements CardReaderService {
	// attributes
	private UsbDevice device = null;
	private UsbPipe pipe = null;
	private UsbInterface interf = null;
	private Vector lis = null;
	/**
	 * Cast to byte gives -127, the signed value that bEndpointAddress() returns for 0x81, so the
	 * comparison in the first search pass matches.
	 */
	private final byte SCHOMAKER_ENDPOINT_ADDR = (byte) 0x81;
	private RiDPcUsbThread myThread = null;

	/**
	 * Constructor for the class
	 */

	public AbstractCardReader() {
		// This vector is handed to the reader thread when init() opens the pipe.
		lis = new Vector();
	}

	/**
	 * Sets the device that is connected
	 * 
	 * @param device
	 *            the UsbDevice attached
	 */
	public void setDevice(UsbDevice device) throws UsbException {
		this.device = device;
		// init() runs at once, so the device must already be configured; its UsbException reaches
		// the caller.
		init();
	}

	/*
	 * 
	 * This method claims the first interface of the active configuration and
	 * opens a pipe on its interrupt IN endpoint (0x81 preferred)
	 */
	protected void init() throws UsbException {
		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: init() ");

		UsbConfiguration config = null;
		config = device.getActiveUsbConfiguration();
		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: got USB configuration ");

		UsbEndpoint endptIn = null;
		UsbEndpoint ep = null;

		if (config != null) {
			// Only interface 0 of the active configuration is used.
			interf = config.getUsbInterface((byte) 0);
		}

		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: got USB interface ");

		// claim interface
		try {
			// Claim failures are only logged, and the endpoint search still runs on this
			// interface.
			if (!interf.isClaimed()) {
				interf.claim();
				RiDPcLog.getInstance().log(6,
						"AbstractCardReader: interface is claimed ");
			} else {
				RiDPcLog.getInstance().log(6,
						"AbstractCardReader: the interface was already claimed ");
			}
		} catch (UsbClaimException e) {
			RiDPcLog.getInstance()
					.log(2,
							"UsbClaimException was catched, but the processing go on.");
		} catch (UsbNotActiveException e) {
			RiDPcLog.getInstance()
					.log(2,
							"UsbNotActiveException was catched, but the processing go on.");
		} catch (UsbDisconnectedException e) {
			RiDPcLog.getInstance()
					.log(2,
							"UsbDisconnectedException was catched, but the processing go on.");
		}

		List eps = interf.getUsbEndpoints();
		int numEps = eps.size();
		int t = -1;

		boolean foundEp = false;

		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: got endpoints ");
		for (int j = 0; j < numEps; j++) {
			ep = (UsbEndpoint) eps.get(j);
			t = ep.getType();
			RiDPcLog.getInstance().log(
					6,
					new StringBuffer("AbstractCardReader endpointaddress: ")
							.append(
									ep.getUsbEndpointDescriptor()
											.bEndpointAddress()).toString());
			// First pass: an interrupt IN endpoint whose address is exactly 0x81.
			if ((t == UsbConst.ENDPOINT_TYPE_INTERRUPT)
					&& (ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN)
					&& (ep.getUsbEndpointDescriptor().bEndpointAddress() == SCHOMAKER_ENDPOINT_ADDR)) {
				endptIn = ep;
				RiDPcLog.getInstance().log(6,
						"AbstractCardReader endpoint is selected ");
				foundEp = true;
				break;
			}

		}

		// Have to search another endpoint with the next best properties...
		if (!foundEp) {
			RiDPcLog.getInstance()
					.log(6,
							"AbstractCardReader Have NOT found endpoint with address 0x81 try next best ");

			for (int j = 0; j < numEps; j++) {
				ep = (UsbEndpoint) eps.get(j);
				t = ep.getType();
				RiDPcLog.getInstance().log(
						6,
						new StringBuffer("AbstractCardReader endpointaddress: ")
								.append(
										ep.getUsbEndpointDescriptor()
												.bEndpointAddress()).toString());
				// Second pass: the first interrupt IN endpoint in list order, whatever its
				// address.
				if ((t == UsbConst.ENDPOINT_TYPE_INTERRUPT)
						&& (ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN)) {
					endptIn = ep;
					RiDPcLog.getInstance().log(6,
							"AbstractCardReader endpoint is selected ");
					foundEp = true;
					break;
				}
			}// end of for loop

		} // end of if !foundEp
		RiDPcLog.getInstance().log(
				6,
				new StringBuffer("endpoint information = ").append(
						endptIn.getUsbEndpointDescriptor()).toString());
		pipe = endptIn.getUsbPipe();
		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: got pipe ");
		// The reader thread is created only when this call opens the pipe; an already open pipe
		// keeps the thread this object already had.
		if (pipe.isOpen() == false) {
			pipe.open();
			RiDPcLog.getInstance().log(6,
					"AbstractCardReader: open pipe ");
			myThread = new RiDPcUsbThread("RiDPcUsbThread", pipe, lis);
		}

	}

	/**
	 * Defines the listener of the library
	 * 
	 * @param aListener
	 *            the listener to add
	 */
	public void addListener(CardListener aListener) {
		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: add listener");

		// Needs the thread from init(), so setDevice() must have run first.
		myThread.addListener(aListener);

	}

	/**
	 * Removes the mine listener
	 * 
	 * @param aListener
	 *            Listener to remove
	 */
	public void removeListener(CardListener aListener) {
		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: remove listener");
		myThread.removeListener(aListener);
	}

	/**
	 * This method returns the USB Device in use
	 * 
	 * @return The USB device in use
	 */
	public UsbDevice getDevice() {
		return device;
	}

	/**
	 * This method stops the reader
	 * 
	 */
	public void stopReader() {
		// Only signals the thread; isActive() reports whether it is still alive.
		myThread.sendInterrupt();
	}

	/**
	 * This method indicates if the reader is reading information
	 * 
	 * @return true if the reader is active. False otherwise.
	 */
	public boolean isActive() {
		return myThread.isAlive();
	}

	public void releaseUsbInterface() throws UsbException {
		RiDPcLog.getInstance().log(6,
				"AbstractCardReader: releaseUsbInterface()");
		// The pipe is closed first so that no pipe is open on the interface when it is released.
		pipe.close();
		interf.release();
	}

	public void startReader () {
		// Starts the thread built in init().
		myThread.startThread();
	}
}
