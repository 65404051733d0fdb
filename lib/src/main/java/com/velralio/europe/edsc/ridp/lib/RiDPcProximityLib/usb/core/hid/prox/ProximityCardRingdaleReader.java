/*
 * Turns the byte reports of a proximity reader into card numbers for application listeners.
 * addListener stores the application listeners in a shared Vector. On the first call it also
 * registers one inner CardListener with the base reader. That inner listener collects ASCII
 * characters in str_data across readByte calls until a 0x00 byte ends the record. It then hands
 * every listener the decimal value of the last eight hex characters, or reports card removal when
 * nothing was collected. Connect and disconnect events are passed on to each listener, and
 * removeListener unregisters the inner listener once the Vector is empty.
 */
package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.usb.util.UsbUtil;

public class ProximityCardRingdaleReader extends AbstractCardReader {

	/**
	 * Application listeners; adds, removals and every walk in the inner listener's callbacks lock
	 * on this Vector.
	 */
	private Vector listeners = null;
	/**
	 * Characters collected so far; the buffer lives across readByte calls and is replaced only
	 * after a record ending in 0x00 has been delivered.
	 */
	private StringBuffer str_data = null;

	private CardListener myListener = null;

	/**
	 * Last number delivered, which is only logged next to the next one; it is reset to empty on
	 * card removal.
	 */
	private String oldData = "";

	public ProximityCardRingdaleReader() {
		super();
		RiDPcLog.getInstance().log(6,"Constructor ProximityCardRingdaleReader");
		listeners = new Vector();
		str_data = new StringBuffer();
	}

	public void addListener(RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6,"ProximityCardRingdaleReader addListener");
		synchronized (listeners) {
			listeners.add(aListener);
		}
		// The first call builds the inner listener and registers it with the base reader; it serves
		// every listener added after it, and removeListener unregisters it once no listener is left.
		if (myListener != null) {
			return;
		}
		myListener = new CardListener() {


			// A record may span several reports: characters from a report without 0x00 stay in
			// str_data, and the next report continues them.
			public void readByte(byte[] aData) {

		        RiDPcLog.getInstance().log(6,"RingdaleReader readByte: " + aData.length);

		        boolean endflag = false;
		        boolean badflag = false;

		        int i = 0;
		        while(i < aData.length) {

		        	RiDPcLog.getInstance().dumpByte(6, aData[i]);

		            // The first 0x00 ends the record, and no byte after it is appended, because
		            // the loop below ends the scan.
		            if (aData[i] == 0x00) {
		                endflag = true;
		                System.out.print("Endflag found: 0x" +UsbUtil.toHexString(aData[i]));
		            }
		            if (endflag)
		            {
		                for (; i < aData.length; i++)
		                {
		                	if (aData[i] != 0x00) {
		                        // invalid found.
		                		// ignore from now on.
		                        break;
		                	}
		                }
		                break;
		            }

		            if (aData[i] != 0x00
		            	&& aData[i] != 0x0A) { // 0x0A; Line Feed ( is skipped)

		            	try {
		            		// Each byte becomes one US-ASCII character, so the bytes of "00BC614E"
		            		// followed by 0x00 build that string.
		            		String keyValue = new String(aData,i,1,"US-ASCII");
		            		// Human readable whole string.
		            		str_data.append(keyValue);


		            		RiDPcLog.getInstance().log(6,"ProximityCardRingdaleReader: append: " + keyValue + " whole string: " + str_data);
						} catch (UnsupportedEncodingException e) {
							RiDPcLog.getInstance().log(2,"ProximityCardRingdaleReader.readByte() UnsupportedEncodingException: " + e.getMessage());
							e.printStackTrace();
						}

		            }
		            i++;

		        } // while

		        RiDPcLog.getInstance().log(7, " end for loop ");

		    	// Without a 0x00 in this report nothing is delivered, and str_data keeps its
		    	// characters for the next report.
		    	if (!badflag && endflag) {

		    		synchronized (listeners) {

		    			RiDPcLog.getInstance().log(6,"listeners size: " + listeners.size());
		                // The number is recomputed for each listener from the same str_data, so
		                // all of them get the same string.
		                for (int i1 = 0; i1 < listeners.size(); i1++) {

		                	if( listeners.get(i1) instanceof RiDPiCardListener ) {

		                		RiDPiCardListener applicationListener = (RiDPiCardListener)listeners.get(i1);

		                		// An end marker with no characters before it is the removal
		                		// signal.
		                		if ( str_data.length() > 0 ) {



				                	RiDPcLog.getInstance().log(6,"Ringdale: str_data is = " +  str_data.toString());
				                	// get the last 8 characters
				                	// compute the 32 bit value.
				                	int _shifting = str_data.length()-8;
				                	// Math.max keeps a shorter string whole: for "1A", _shifting
				                	// is -6, so the substring starts at 0.
				                	String _lastDigits = str_data.toString().substring(Math.max(0,_shifting), str_data.length());
				                	// Read as hex, "00BC614E" gives 12345678; a non-hex character
				                	// makes Long.parseLong throw NumberFormatException, which this
				                	// method does not catch.
				                	long _magicLong = Long.parseLong(_lastDigits,16);
				                	RiDPcLog.getInstance().log(6,"Ringdale: str_data in long = "  +  _magicLong);

				                	// keep the last 8 decimal digits
				                	_magicLong %= 100000000;

				                	RiDPcLog.getInstance().log(6,"Ringdale: str_data in long rest of 100000000 = "  +  _magicLong);

				                	// For "FFFFFFFF" the value is 4294967295, and the modulo
				                	// leaves 94967295, so the string has at most eight digits and
				                	// no leading zeros.
				                	String _str = String.valueOf(_magicLong);

				                	RiDPcLog.getInstance().log(6,"Ringdale: str_data in long rest of 100000000 = "  +  _str);

				                	// send to aplication layer
				                	 applicationListener.readMagic(_str);

				                	RiDPcLog.getInstance().log(7,"Ringdale: magic is not equal; new data is = >>" + _str + "<<");
				                	RiDPcLog.getInstance().log(7,"Ringdale: magic is not equal; old data is = >>" + oldData + "<<");
				                	oldData = _str;
		                		} else {
		                			// notify card removal
		                			RiDPcLog.getInstance().log(7,"Ringdale: card removed");
		                			applicationListener.cardRemoved();

		                			// reset string history
		                			oldData = "";
		                		}


		                	} else {
		                		RiDPcLog.getInstance().log(6,"listeners no: " + i1 + " is NOT instance of RiDPcCardListener ");
		                	}
		                }
		                // clear global string buffer once every listener has had the number
		                str_data = new StringBuffer();
		    		}

		    	} else {
		            RiDPcLog.getInstance().log(6,"Some flag is not correct. badflag: " + badflag + " endflag: " + endflag);
		    	}

			}

			// Like connected below, this passes the event to every entry of the Vector that is a
			// RiDPiCardListener, holding the Vector lock.
			public void disconnected() {

				synchronized (listeners) {

					for(int i = 0; i < listeners.size(); i++) {

						if( listeners.get(i) instanceof RiDPiCardListener ) {

							RiDPiCardListener lis = (RiDPiCardListener)listeners.get(i);
							lis.disconnected();
						}
					}
				}
			}

			public void connected() {

				synchronized (listeners) {

					for(int i = 0; i < listeners.size(); i++) {

						if( listeners.get(i) instanceof RiDPiCardListener ) {

							RiDPiCardListener lis = (RiDPiCardListener)listeners.get(i);
							lis.connected();
						}
					}
				}
			}
		};

		super.addListener(myListener);
	}


	/**
	 * Removes the first entry that is the same object as aListener; an unknown listener leaves the
	 * Vector unchanged. Once the Vector is empty, the inner listener is unregistered and cleared,
	 * so the next addListener builds and registers a new one.
	 */
	public void removeListener(RiDPiCardListener aListener) {

		RiDPcLog.getInstance().log(6,"ProximityCardRingdaleReader: remove card Listener");

		synchronized(listeners) {

			RiDPcLog.getInstance().log(6,"listeners.size = " + listeners.size());


			for(int i = 0; i < listeners.size(); i++) {

				RiDPiCardListener cl = (RiDPiCardListener)listeners.get(i);

				if(cl == aListener) {

					listeners.remove(i);
					RiDPcLog.getInstance().log(6,"ProximityCardRingdaleReader: card listener is removed");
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
