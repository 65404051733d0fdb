package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox;

import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

/**
 * The <CODE>CardReaderManager</CODE> is a singleton, which encapsulates the
 * instance management of card reader instances for different usb-devices. The
 * instances are gained through the <code>getInstance() method</code>
 * 
 * 
 */

public class CardReaderManager {

	/** The name of the default properties file */
	private static final String property_file = "card.reader.properties";

	/** The default instance */
	private static CardReaderManager instance = null;

	/** A collection of card reader instances the library handles */
	protected static Vector services = new Vector();

	/**
	 * Constructor with visibility <CODE> protected</CODE> to avoid explicit
	 * instantiations
	 * 
	 */
	protected CardReaderManager() {
	}

	/**
	 * Get the singleton instance of this object
	 * 
	 * @return The singleton instance of the class.
	 */
	public static CardReaderManager getInstance() {

		// Created on first call; all instances share the static services cache.
		if (instance == null)
			instance = new CardReaderManager();
		return instance;
	}

	/**
	 * Get the <CODE>CardReaderService</CODE> interface to the provider
	 * instance, which manages the card reader specific methods and attributes.
	 * A provider is detected using the corresponding vendor and product id of
	 * the device.
	 * 
	 * @param aDevice
	 *            The javax.usb device instance
	 * @return The corresponding card reader service
	 * @exception UsbException
	 */
	public CardReaderService getCardReaderService(UsbDevice aDevice)
			throws UsbException {
		RiDPcLog.getInstance().log(6, "CardReaderManager.getCardReaderService(aDevice) >>>>");

		// Reuse the service already created for an equal device, so each device gets one provider
		// instance.
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i) instanceof CardReaderService) {
				if (((CardReaderService) services.get(i)).getDevice().equals(
						aDevice)) {
					RiDPcLog.getInstance().log(6, "CardReaderManager.getCardReaderService() device equals.");
					return (CardReaderService) services.get(i);
				}
			}
		}

		RiDPcLog.getInstance().log(6, "CardReaderManager.getCardReaderService() getService");
		// getService throws when no provider fits, so a failed lookup adds nothing to the cache.
		CardReaderService service = getService(aDevice);
		services.add(service);
		return service;
	}

	/**
	 * Get the <CODE>CardReaderService</CODE> interface to the provider
	 * instance, which manages the card reader specific methods and attributes.
	 * A provider is detected using the corresponding vendor and product id of
	 * the device.
	 * 
	 * @param aDevice
	 *            The javax.usb device instance
	 * @param aFileName
	 *            the path of property files location
	 * @return The corresponding card reader service
	 * @exception UsbException
	 */
	public CardReaderService getCardReaderService(UsbDevice aDevice,
			String aFileName) throws UsbException {
		RiDPcLog.getInstance().log(6, "CardReaderManager.getCardReaderService(aDevice,aFileName) >>>>");

		for (int i = 0; i < services.size(); i++) {
			if (services.get(i) instanceof CardReaderService) {
				if (((CardReaderService) services.get(i)).getDevice().equals(
						aDevice)) {
					RiDPcLog.getInstance().log(6, "CardReaderManager getCardReaderService return instance");
					return (CardReaderService) services.get(i);
				}
			}
		}

		// The path is aFileName plus the file name with no separator added, so aFileName must end
		// with one, e.g. "conf/" gives "conf/card.reader.properties".
		CardReaderService service = getService(aDevice, aFileName);
		RiDPcLog.getInstance().log(6, "CardReaderManager getCardReaderService addListener");
		services.add(service);
		return service;
	}

	private CardReaderService getService(UsbDevice aDevice) throws UsbException {
		/*
		 * Load the properties info from the properties file
		 */
		Properties _props = new Properties();
		InputStream _in = null;
		try {
			_in = CardReaderManager.class.getClassLoader().getResourceAsStream(
					property_file);
			if (_in == null)
				throw new FileNotFoundException(property_file);
			_props.load(_in);

		} catch (IOException e) {
			// A load failure, or no such file on the class path, only prints; the empty properties
			// then make selectService throw UsbException.
			System.err.println("not found the " + property_file + " file.");
		} finally {
			if (_in != null) {
				try {
					_in.close();
				} catch (Exception e) {
				}
			}
		}

		return selectService(aDevice, _props);
	}

	private CardReaderService getService(UsbDevice aDevice, String afileName)
			throws UsbException {
		/*
		 * Load the properties info from the properties file
		 */
		Properties _props = new Properties();
		InputStream _in = null;
		try {
			File file = new File(afileName + property_file);
			_in = new FileInputStream(file);
			_props.load(_in);
		} catch (FileNotFoundException e) {
			System.err.println("not found the " + afileName + "-file.");
		} catch (IOException e) {
			System.err.println("not found the " + afileName + "-file.");
		} finally {
			if (_in != null) {
				try {
					_in.close();
				} catch (Exception e) {
				}
			}
		}

		return selectService(aDevice, _props);
	}

	/**
	 * Releases the interfaces of every cached service; the services stay cached.
	 */
	public void releaseUsbInterfaceAll() throws UsbException {
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i) instanceof CardReaderService) {
				((CardReaderService) services.get(i)).releaseUsbInterface();
			}
		}

	}

	private CardReaderService selectService(UsbDevice aDevice, Properties aProps)
			throws UsbException {

		Object _classObj = null;
		CardReaderService _readerService = null;
		String _className = "";

		// Keys are matched against these hex strings: vendor id alone, or vendor id followed by
		// product id.
		String _venderId = UsbUtil
				.toHexString(aDevice.getUsbDeviceDescriptor().idVendor());
		String _productId = UsbUtil.toHexString(aDevice
				.getUsbDeviceDescriptor().idProduct());

		for (Enumeration _key = aProps.keys(); _key.hasMoreElements();) {
			Object _keyObj = _key.nextElement();
			if (_keyObj instanceof String) {
				// check vendor entries
				String _venderKey = (String) _keyObj;
				RiDPcLog.getInstance().log(6, "CardReaderManager.selectService vendor key: " + _venderKey);

				// compare the vendor prefix case-insensitively
				String _lowCaseVendKey = _venderKey.toLowerCase();
				String _lowCaseVendId = _venderId.toLowerCase();

				// Any key starting with the vendor id is a candidate.
				if (_lowCaseVendKey.startsWith(_lowCaseVendId)) {
					String _combination = _venderId + _productId;

					// An exact vendor plus product key wins and ends the scan. Otherwise the key
					// of the vendor id alone is taken; another product's key is not.
					if (_combination.equalsIgnoreCase(_venderKey)) {
						// exact match found
						_className = aProps.getProperty(_venderKey);
						break;
					} else if (_lowCaseVendKey.equals(_lowCaseVendId)) {
						// vendor match found
						_className = aProps.getProperty(_venderKey);
					}
				}
			}
		}

		if (_className.length() > 0) {
			/*
			 * Get the class, which implements the service and set the
			 * corresponding device
			 */
			try {
				// The configured class must be loadable by this class loader and have an
				// accessible no-argument constructor; failures are printed and end in UsbException
				// below.
				Class _classCl = CardReaderManager.class.getClassLoader()
						.loadClass(_className);
				_classObj = _classCl.newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}

			// A class that does not implement CardReaderService is ignored.
			if (_classObj instanceof CardReaderService) {
				_readerService = (CardReaderService) _classObj;
				_readerService.setDevice(aDevice);
			}
		}

		// Callers never receive null: no key, a load failure or a wrong type all throw here.
		if (_readerService == null) {
			throw new UsbException("CardReader is not registered.");
		}
		return _readerService;
	}

	public void stopAll() {
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i) instanceof CardReaderService) {
				((CardReaderService) services.get(i)).stopReader();
			}
		}
	}

}
