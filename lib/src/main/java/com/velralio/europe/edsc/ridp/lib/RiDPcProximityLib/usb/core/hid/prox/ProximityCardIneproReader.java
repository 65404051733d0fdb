package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.Vector;

import javax.usb.util.UsbUtil;

/**
 *
 * This class represents the access to the ProximityCardIneproReader.
 * This class delas the messages and will notify the application
 *
 */

public class ProximityCardIneproReader extends AbstractCardReader {

	private Vector<RiDPiCardListener> listeners = null;

	/**
	 * Collects decoded characters across calls to readByte, so one card string may span several
	 * reports until an end byte arrives.
	 */
	private StringBuffer str_data = null;

	private CardListener myListener = null;

	/**
	 * Hex string of the last card read, so the same card is reported only once. Reset to ""
	 * when an end byte arrives with an empty buffer.
	 */
	private String oldData = "";

	private KeyBoard keyboard = null;

	/**
	 * Constructor for the class.
	 * The listener is an empty vector.
	 */
	public ProximityCardIneproReader() {
		RiDPcLog.getInstance().log(6, "Constructor ProximityCardIneproReader");
		listeners = new Vector<RiDPiCardListener>();
		str_data = new StringBuffer();
		keyboard = new KeyBoard();
	}

	/**
	 * This method adds a listener to the ProximityCardIneproReader.
	 * It build a CardLister which is a Callback via a anonymous innerclass.
	 * readByte: reads the status of the connected ProximityCardIneproReader card reader. The data is evaluated
	 * and the UID will be extracted an set to RiDPiCardListener.
	 * disconnected: will be called if the connected Card Reader is removed.
	 * connected: will be called if a Card Reader is connected.
	 */

	public void addListener(final RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6, "ProximityCardIneproReader addListener");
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
				RiDPcLog.getInstance().log(6, "IneproReader readByte: " + aData.length);
				boolean endflag = false;
				boolean badflag = false;
				// This is local to one call, so a 02 at the end of one report does not shift the
				// first key of the next.
				boolean shiftOption = false;
				for (int i = 0; i < aData.length; i++) {
					RiDPcLog.getInstance().dumpByte(6, aData[i]);
					// Either 28 or 58 ends the card string.
					if (UsbUtil.toHexString(aData[i]).equals("28")
							|| UsbUtil.toHexString(aData[i]).equals("58")) {
						endflag = true;
					}
					// Positions 6, 14, 22 and so on must hold 00. Any other value there drops the
					// whole report with badflag set. For i below 6 the remainder is negative,
					// never 0.
					if ((i - 6) % 8 == 0) {
						if (!UsbUtil.toHexString(aData[i]).equals("00")) {
							endflag = true;
							badflag = true;
							// the whole read is rejected, the keys before this byte too
							str_data = new StringBuffer();
							RiDPcLog.getInstance().log(2, "System Error");
						}
					}
					if (endflag) {
						break;
					} else {
						if(!UsbUtil.toHexString(aData[i]).equals("00"))
						{
							// 02 only marks the next key as shifted and is not appended itself.
							// The flag is cleared after one key.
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
								RiDPcLog.getInstance().log(6, "ProximityCardIneproReader: append: " + aData[i] + " whole string: " + str_data);
							}
						}
					}
				}
				RiDPcLog.getInstance().log(7, "end for loop ");
				if (!badflag && endflag) {
					synchronized (listeners) {
						RiDPcLog.getInstance().log(6, "listeners size: " + listeners.size());
						for (int i = 0; i < listeners.size(); i++) {
							if (listeners.get(i) instanceof RiDPiCardListener) {
								RiDPiCardListener applicationListener = listeners.get(i);
								if (str_data.length() > 0) {
									RiDPcLog.getInstance().log(6, "Inepro: str_data is = "
											+  str_data.toString());
									byte[] b = str_data.toString().getBytes();
									String _str = new String(b);
									// the same card is reported only once
									if (!oldData.equalsIgnoreCase(_str))
									{
										// The string is read as hex and reported in decimal, e.g.
										// "1a2b" gives "6699". A string that is no hex number of
										// up to 63 bits is logged and not reported.
										long _number;
										try {
											_number = Long.parseLong(_str,16);
										} catch (NumberFormatException e) {
											RiDPcLog.getInstance().log(2, "Inepro: no card number: " + _str);
											continue;
										}
										String _uid = Long.toString(_number);
										RiDPcLog.getInstance().log(6, "converted in uid: " + _uid);
										applicationListener.readMagic(_uid);
										RiDPcLog.getInstance().log(7, "Inepro: magic is not equal; new data is = >>"
												+ _str + "<<");
										RiDPcLog.getInstance().log(7, "Inepro: magic is not equal; old data is = >>"
												+ oldData + "<<");
									}
								} else {
									// An end byte with nothing collected counts as card removal.
									// Clearing oldData lets the same card be reported again.
									RiDPcLog.getInstance().log(7, "Inepro: card removed");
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
						// Every listener has had the card: it is the last card read now, and the
						// buffer is emptied, so the next card starts from nothing.
						if (str_data.length() > 0) {
							oldData = str_data.toString();
							str_data = new StringBuffer();
						}
					}
				} else {
					RiDPcLog.getInstance().log(6, "Some flag is not correct. badflag: " + badflag + " endflag: " + endflag);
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
	 * This method will remove the cardlisterner from
	 * ProximityCardIneproReader present listeners.
	 */
	public void removeListener(final RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6, "ProximityCardIneproReader: remove card Listener");
		synchronized (listeners) {
			RiDPcLog.getInstance().log(6, "listeners.size = " + listeners.size());
			// Matches by identity and removes only the first matching entry.
			for (int i = 0; i < listeners.size(); i++) {
				RiDPiCardListener cl = listeners.get(i);
				if (cl == aListener) {
					listeners.remove(i);
					RiDPcLog.getInstance().log(6, "ProximityCardIneproReader: card listener is removed");
					break;
				}
			}
		}
		if (listeners.isEmpty()) {
			super.removeListener(myListener);
			myListener = null;
		}
	}


}
