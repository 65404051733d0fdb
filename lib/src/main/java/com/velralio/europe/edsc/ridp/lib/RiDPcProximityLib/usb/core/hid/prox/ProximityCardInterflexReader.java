/*
 * Decodes the keyboard reports of a card reader into a card string and passes it, along with
 * connect, disconnect and card-removed events, to the application listeners. addListener stores
 * each listener and, on its first call, builds one CardListener callback and registers it with the
 * superclass. That callback's readByte turns non-zero bytes into characters through KeyBoard until
 * an end byte, then tells every listener. The listeners list is the lock shared by the callback
 * and both listener methods. str_data carries characters from one report to the next until an end
 * byte arrives.
 */
package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.Vector;

import javax.usb.util.UsbUtil;

/**
 * This class represents the access to the ProximityCardInterflexReader.
 * It decodes the keyboard reports of the reader and notifies the application.
 */

public class ProximityCardInterflexReader extends AbstractCardReader {

	/**
	 * Application listeners, also used as the lock around every walk and change of the list.
	 */
	private Vector<RiDPiCardListener> listeners = null;

	/**
	 * Characters collected across reports; replaced by a new buffer once an end byte has been
	 * handled.
	 */
	private StringBuffer str_data = null;

	private CardListener myListener = null;

	/**
	 * The last string reported to a listener, or empty after a card removal; readByte writes it to
	 * the log beside each new read.
	 */
	private String oldData = "";

	/**
	 * Looked up with a byte's hex form and whether the byte 02 came just before it.
	 */
	private KeyBoard keyboard = null;

	/**
	 * Constructor for the class. Sets a Vector for the listeners.
	 */
	public ProximityCardInterflexReader() {
		RiDPcLog.getInstance().log(6, "Constructor ProximityCardInterflexReader");
		listeners = new Vector<RiDPiCardListener>();
		str_data = new StringBuffer();
		keyboard = new KeyBoard();
	}

	/**
	 * This method adds the listener to the ProximityCardInterflexReader and
	 * registers the callback which delivers the messages to the
	 * application.
	 */

	public void addListener(final RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6, "ProximityCardInterflexReader addListener");
		synchronized (listeners) {
			listeners.add(aListener);
		}
		// The first call builds the callback and registers it; it serves every listener added after
		// it, and removeListener unregisters it once no listener is left.
		if (myListener != null) {
			return;
		}
		myListener = new CardListener() {

			@Override
			public void readByte(final byte[] aData) {
				RiDPcLog.getInstance().log(6, "InterflexReader readByte: " + aData.length);
				boolean endflag = false;
				boolean badflag = false;
				boolean shiftOption = false;
				for (int i = 0; i < aData.length; i++) {
					RiDPcLog.getInstance().dumpByte(6, aData[i]);
					// A byte whose hex form is 28 or 2b ends the card string; the loop stops there
					// and ignores the bytes after it.
					if (UsbUtil.toHexString(aData[i]).equals("28")
							|| UsbUtil.toHexString(aData[i]).equals("2b")) {
						endflag = true;
					}
					if (endflag) {
						break;
					} else {
						// Bytes 00 add nothing. The byte 02 adds no character either, but makes
						// the next key look up with the flag set; any key lookup clears the flag,
						// so it holds for one key only.
						if(!UsbUtil.toHexString(aData[i]).equals("00"))
						{
							if(UsbUtil.toHexString(aData[i]).equals("02"))
							{
								shiftOption = true;
							}
							else {
								String keyValue;
								if (shiftOption) {
									keyValue = keyboard.getData(UsbUtil.toHexString(aData[i]), true);
								} else {
									keyValue = keyboard.getData(UsbUtil.toHexString(aData[i]), false);
								}
								str_data.append(keyValue);
								shiftOption = false;
								RiDPcLog.getInstance().log(6, "ProximityCardInterflexReader: append: " + aData[i] + " whole string: " + str_data);
							}
						}
					}
				}
				RiDPcLog.getInstance().log(7, " end for loop ");
				// The listeners are told only after an end byte. Without one, the characters stay
				// in str_data and the next report goes on adding to them.
				if (!badflag && endflag) {
					synchronized (listeners) {
						RiDPcLog.getInstance().log(6, "listeners size: " + listeners.size());
						for (int i = 0; i < listeners.size(); i++) {
							if (listeners.get(i) instanceof RiDPiCardListener) {
								RiDPiCardListener applicationListener = listeners.get(i);
								// An end byte on an empty buffer, for example a report whose first
								// non-zero byte is 28, tells each listener the card was removed
								// instead of giving a card string.
								if (str_data.length() > 0) {
									RiDPcLog.getInstance().log(6, "Interflex: str_data is = "
											+  str_data.toString());
									byte[] b = str_data.toString().getBytes();
									String _str = new String(b);
									applicationListener.readMagic(_str);
									RiDPcLog.getInstance().log(7, "Interflex: magic is not equal; new data is = >>"
											+ _str + "<<");
									RiDPcLog.getInstance().log(7, "Interflex: magic is not equal; old data is = >>"
											+ oldData + "<<");
									oldData = _str;
								} else {
									RiDPcLog.getInstance().log(7, "Interflex: card removed");
									applicationListener.cardRemoved();
									oldData = "";
								}
							} else {
								RiDPcLog.getInstance()
										.log(6, "listeners no: "
												+ i
												+ " is NOT instance of RiDPcCardListener ");
							}
						}
						// The buffer is emptied once every listener has had the card, so the next
						// card starts from nothing.
						str_data = new StringBuffer();
					}
				} else {
					RiDPcLog.getInstance().log(6, "Some flag is not correct. badflag: " + badflag + " endflag: " + endflag);
				}
			}

			// connected and disconnected pass straight to every listener, under the same lock as
			// readByte.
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
	 * This method removes the cardlistern from the present listeners.
	 */

	public void removeListener(final RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6, "ProximityCardInterflexReader: remove card Listener");
		synchronized (listeners) {
			RiDPcLog.getInstance().log(6, "listeners.size = " + listeners.size());
			// Matches by identity and removes only the first match.
			for (int i = 0; i < listeners.size(); i++) {
				RiDPiCardListener cl = listeners.get(i);
				if (cl == aListener) {
					listeners.remove(i);
					RiDPcLog.getInstance().log(6, "ProximityCardInterflexReader: card listener is removed");
					break;
				}
			}
		}
		// When the last listener is gone, the callback is unregistered and cleared, so the next
		// addListener builds and registers a new one.
		if (listeners.isEmpty()) {
			super.removeListener(myListener);
			myListener = null;
		}
	}


}
