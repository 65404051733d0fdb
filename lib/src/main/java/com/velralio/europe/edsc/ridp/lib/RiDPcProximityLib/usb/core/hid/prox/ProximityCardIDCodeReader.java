package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;

import java.util.Vector;

/**
 * The card reader which passes the raw data read from the proximity card
 * to the application as a string.
 *
 * This class represents the access to the ProximityCardIDCodeReader.
 * This class delas the messages and will notify the application
 *
 */

public class ProximityCardIDCodeReader extends ProximityCardReader {

	/**
	 * The one callback registered by addListener walks this whole list.
	 */
	private Vector<RiDPiCardListener> listeners = null;

	private CardListener myListener = null;

	/**
	 * The constructor: init the listener list
	 */
	public ProximityCardIDCodeReader() {
		listeners = new Vector<RiDPiCardListener>();
	}

	/**
	 * method to add a listener to the ProximityCardIDCodeReader
	 */
	public void addListener(final RiDPiCardListener aListener) {
		synchronized (listeners) {
			listeners.add(aListener);
		}
		if (myListener != null) {
			return;
		}
		// The callback passes each report on as a string built from all its bytes with the
		// platform default charset, zero bytes included. No keyboard decoding is applied here.
		myListener = new CardListener() {

			@Override
			public void readByte(final byte[] aData) {

				synchronized (listeners) {
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.get(i) instanceof RiDPiCardListener) {
							RiDPiCardListener lis = listeners.get(i);
							String _str = new String(aData);
							lis.readMagic(_str);
						}
					}
				}
			}

			@Override
			public void disconnected() {
				synchronized (listeners) {
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.get(i) instanceof RiDPiCardListener) {
							RiDPiCardListener lis = listeners.get(i);
							lis.disconnected();
						}
					}
				}
			}

			@Override
			public void connected() {
				synchronized (listeners) {
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.get(i) instanceof RiDPiCardListener) {
							RiDPiCardListener lis = listeners.get(i);
							lis.connected();
						}
					}
				}
			}

		};
		super.addListener(myListener);

	}

	/**
	 * Removes the listener from this reader's own list, and the callback with the last listener.
	 */
	public void removeListener(final RiDPiCardListener aListener) {
		synchronized (listeners) {
			listeners.remove(aListener);
		}
		if (listeners.isEmpty()) {
			super.removeListener(myListener);
			myListener = null;
		}
	}
}
