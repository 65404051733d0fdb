package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

/**
 * This class provides an easy way to interact with the cardreaders. It reads
 * the information provided by the reader and give the relevant information to
 * the listeners through the addListener and removeListener methods
 * 
 */
public class GeneralCardReader extends AbstractCardReader {
	// attributes
	private Vector listeners = null;
	/**
	 * Collects decoded characters across readByte calls until an end marker arrives, and is
	 * replaced after each delivery.
	 */
	private StringBuffer str_data = null;

	private CardListener myListener = null;

	/**
	 * Last string delivered; a new read that equals it, ignoring case, is not reported.
	 */
	private String oldData = "";

	private KeyBoard keyboard = null;

	/**
	 * Extends the AbstracCardReader and provides additional functionality
	 * Constructor
	 */
	public GeneralCardReader() throws UsbException {
		RiDPcLog.getInstance()
				.log(6, "Constructor Generalcardreader");
		this.listeners = new Vector();
		str_data = new StringBuffer();
		keyboard = new KeyBoard();
	}
	
	/**
	 * This method adds a listener of the application, in order to use this
	 * listener the methods that contains should be overwritten
	 * 
	 * @param aListener
	 *            The listener to add
	 */
	public void addListener(RiDPiCardListener aListener) {
		RiDPcLog.getInstance()
				.log(6, "GeneralReader addListener ");
		synchronized (listeners) {
			listeners.add(aListener);
		}

		// The first call builds the internal listener and registers it; it serves every listener
		// added after it.
		if (myListener != null) {
			return;
		}
		myListener = new CardListener() {
			// A field of the internal listener, so it stays true across readByte calls once any
			// key has been decoded.
			boolean validInputFlag = false;

			public void readByte(byte[] aData) {
				RiDPcLog
						.getInstance()
						.log(6,
								new StringBuffer("GeneralReader readByte: ")
										.append(aData.length).toString());

				boolean endflag = false;
				boolean badflag = false;
				boolean shiftOption = false;
				
				for (int i = 0; i < aData.length; i++) {
					RiDPcLog.getInstance().dumpByte(6, aData[i]);
					// the {crtl_return} report arrives as {28} or {58} in the
					// report structure and marks the end of the input
					if (UsbUtil.toHexString(aData[i]).equals("28")
							|| UsbUtil.toHexString(aData[i]).equals("58")) {
						endflag = true;
					}

					// Checks i = 6, 14, 22, ..., where (i - 6) % 8 is 0; for i < 6 the remainder
					// is negative and never 0. A non-zero byte at these positions rejects the
					// whole read.
					if (((i - 6) % 8) == 0) {
						if (!UsbUtil.toHexString(aData[i]).equals("00")) {
							endflag = true;
							badflag = true;
							// the whole read is rejected, the keys before this byte too
							str_data = new StringBuffer();
							RiDPcLog.getInstance().log(2,
									"System Error");
						}
					}
					
					// The end marker byte is not decoded, and later bytes in the same array are
					// skipped.
					if (endflag) {
						break;
					}
					
					// The padding byte (always 00) is ignored
					// 02 leads to set shiftOption for use with the next byte
					if (!UsbUtil.toHexString(aData[i]).equals("00")) {
						// The 02 shift flag is a local, so it affects only the next key in this
						// report and is cleared after that key is used.
						if (UsbUtil.toHexString(aData[i]).equals("02"))  {
							shiftOption = true;
						}
						else {	
						
							String keyValue;
							if (shiftOption) {
								keyValue = keyboard.getData(UsbUtil.toHexString(aData[i]), true);
							}
							else {
								keyValue = keyboard.getData(UsbUtil.toHexString(aData[i]), false);
							}
							str_data.append(keyValue);
							shiftOption = false;
								
							RiDPcLog
									.getInstance()
									.log(
											6,
											new StringBuffer("GeneralReader: append: ")
													.append(aData[i])
													.append(" whole string: ")
													.append(str_data).toString());
							validInputFlag = true; 	// means that valid input are in the buffer
						}
					}
					
				} // end of for loop
				
				RiDPcLog.getInstance().log(7, " end for loop ");
				
				// Delivery needs no rejected byte, an end marker, and at least one decoded key.
				if ((!badflag) && (endflag) && (validInputFlag)) {
					// if the str_data has usefull information passes it to the
					// listeners; if it is empty, they are told that the card last read is removed
					if (str_data.length() > 0 || oldData.length() > 0) {
						synchronized (listeners) {
							RiDPcLog.getInstance().log(
									6,
									new StringBuffer("listeners size: ")
											.append(listeners.size())
											.toString());
							for (int i = 0; i < listeners.size(); i++) {
								if (listeners.get(i) instanceof RiDPiCardListener) {
									RiDPiCardListener applicationListener = (RiDPiCardListener) listeners
											.get(i);
									if (str_data.length() > 0) {
										RiDPcLog
												.getInstance()
												.log(6,
														new StringBuffer(
																"GeneralReader: str_data is = ")
																.append(
																		str_data
																				.toString())
																.toString());
										// getBytes() and new String() both use the platform
										// default charset.
										byte[] b = str_data.toString()
												.getBytes();
										String _str = new String(b);

										// only report data that differs from the last read
										if (!oldData.equalsIgnoreCase(_str)) {
											applicationListener.readMagic(_str);
											RiDPcLog
													.getInstance()
													.log(
															7,
															new StringBuffer(
																	"GeneralReader: magic is not equal; new data is = >>")
																	.append(
																			_str)
																	.append(
																			"<<")
																	.toString());
											RiDPcLog
													.getInstance()
													.log(
															7,
															new StringBuffer(
																	"GeneralReader: magic is not equal; old data is = >>")
																	.append(
																			oldData)
																	.append(
																			"<<")
																	.toString());
										}
									} else {
										RiDPcLog
												.getInstance()
												.log(7,
														"GeneralReader: card removed");
										applicationListener.cardRemoved();
										// Clearing this lets the same data be reported again on
										// the next read.
										oldData = "";
									}
								} else {
									RiDPcLog
											.getInstance()
											.log(
													6,
													new StringBuffer(
															"listeners no: ")
															.append(
																	i)
															.append(
																	" is NOT instance of RiDPcCardListener ")
															.toString());
								}
							}
							// Every listener has had the data: it is the last read now, so re-reads of
							// the same data stay silent until cardRemoved resets it, and a new
							// StringBuffer object starts the next read.
							if (str_data.length() > 0) {
								oldData = str_data.toString();
								str_data = new StringBuffer();
							}
						}
					}
				} else {
					RiDPcLog
							.getInstance()
							.log(
									6,
									new StringBuffer(
											"Some flag is not correct. badflag: ")
											.append(badflag).append(" endflag: ")
											.append(endflag).append(
													" validInputFlag: ")
											.append(validInputFlag).toString());
				}

			}

			// Only RiDPiCardListener entries are notified, while holding the listeners lock.
			public void disconnected() {
				synchronized (listeners) {
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.get(i) instanceof RiDPiCardListener) {
							RiDPiCardListener lis = (RiDPiCardListener) (listeners
									.get(i));
							lis.disconnected();
						}
					}
				}

			}

			public void connected() {
				synchronized (listeners) {
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.get(i) instanceof RiDPiCardListener) {
							RiDPiCardListener lis = (RiDPiCardListener) (listeners
									.get(i));
							lis.connected();
						}
					}
				}
			}
		};
		
		super.addListener(myListener);
	}

	/**
	 * This method removes a previously added listener and detaches the
	 * internal listener from the reader once no listener is left.
	 * 
	 * @param aListener
	 *            Listener to remove
	 */
	public void removeListener(RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6,
				"GeneralReader: remove card Listener");

		synchronized (listeners) {
			RiDPcLog.getInstance().log(
					6,
					new StringBuffer("listeners.size = ")
							.append(listeners.size()).toString());
			for (int i = 0; i < listeners.size(); i++) {
				// Every entry was added by addListener as a RiDPiCardListener. The match is by
				// identity, and only the first match is removed.
				RiDPiCardListener cl = (RiDPiCardListener) (listeners.get(i));
				if (cl == aListener) {
					listeners.remove(i);
					RiDPcLog.getInstance().log(6,
							"GeneralReader: card listener is removed");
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
