/*
 * Decodes the keystroke reports of a proximity reader into card strings for application listeners.
 * addListener stores listeners in a shared Vector and registers one inner CardListener with the
 * base reader on the first call. Its readByte maps each nonzero key byte through kbdTable_str into
 * str_data, across calls, until an Enter byte arrives, and then gives the collected string to each
 * listener. A nonzero byte at offset 6, 14, 22 and so on of a report discards the whole read.
 * Connect and disconnect events are forwarded, and removeListener unregisters the inner listener
 * once no listener is left.
 */
package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.Vector;

import javax.usb.util.UsbUtil;

public class ProximityCardSchomakerReader extends AbstractCardReader {

	/**
	 * Application listeners; adds, removals and each walk in the callbacks lock on this Vector.
	 */
	private Vector listeners = null;
	/**
	 * Decoded characters kept across readByte calls; the buffer is replaced after delivery and
	 * after a rejected read.
	 */
	private StringBuffer str_data = null;

	private CardListener myListener = null;

	public ProximityCardSchomakerReader() {
		super();
		RiDPcLog.getInstance().log(6,"Constructor ProximityCardSchomakerReader");
		listeners = new Vector();
		str_data = new StringBuffer();
	}

	/**
	 * As in the other readers, the first call registers the inner listener, which serves every
	 * listener added after it until removeListener has removed them all.
	 */
	public void addListener(RiDPiCardListener aListener) {
		RiDPcLog.getInstance().log(6,"ProximityCardSchomakerReader addListener");
		synchronized (listeners) {
			listeners.add(aListener);
		}
		if (myListener != null) {
			return;
		}
		myListener = new CardListener() {

			// Kept across calls. It is set once any character is buffered and cleared only after
			// delivery or a rejected read, so an Enter with nothing read delivers nothing.
			boolean validInputFlag = false;

			public void readByte(byte[] aData) {

		        RiDPcLog.getInstance().log(6,"SchomakerReader readByte: " + aData.length);

		        boolean endflag = false;
		        boolean badflag = false;

		        for(int i = 0; i < aData.length; i++) {

		        	RiDPcLog.getInstance().dumpByte(6, aData[i]);


		            // The Enter byte itself is never appended, because the loop breaks before the
		            // append step.
		            if (UsbUtil.toHexString(aData[i]).equals("28") || UsbUtil.toHexString(aData[i]).equals("58")) // Enter Key
		                endflag = true;
		            // Offsets 6, 14, 22 and so on must hold zero; i=6 gives remainder 0 and i=7
		            // gives 1, and for i below 6 the remainder is negative, so those bytes are
		            // never checked.
		            if (((i - 6) % 8) == 0 && !UsbUtil.toHexString(aData[i]).equals("00"))
		            {
		                endflag = true;
		                badflag = true;
		                // the whole read is rejected, the characters before this byte too
		                str_data = new StringBuffer();
		                validInputFlag = false;
		                RiDPcLog.getInstance().log(3,"System Error");
		            }
		            if (endflag)
		                break;
		            if (!UsbUtil.toHexString(aData[i]).equals("00"))
		            {
		                // Bytes are signed, so values of 0x80 and up are negative and are ignored
		                // along with values of 40 and above; for example, 0x05 appends "b" and
		                // 0x1E (30) appends "1".
		                if(  aData[i] > 0x00 && (aData[i]) < kbdTable_str.length ) {



		                	str_data.append(kbdTable_str[ (aData[i]) ]);

		                	validInputFlag = true;

		                	String _value = kbdTable_str[(aData[i])];
		                	RiDPcLog.getInstance().log(6,"ProximityCardSchomakerReader: append: " + _value + " whole string: " + str_data);

		                } else {
		                	String _char = Integer.toString(aData[i]);
		                	RiDPcLog.getInstance().log(6,"ProximityCardSchomakerReader, ignore: " + _char + " limit: " + kbdTable_str.length);
		                }

		            }

		        } // end for

		        RiDPcLog.getInstance().log(7, "end for loop ");

		        /* we need end flag AND some data. -) */
		    	if (!badflag && endflag && validInputFlag) {

		    		synchronized (listeners) {

		    			RiDPcLog.getInstance().log(6,"listeners size: " + listeners.size());
		                for (int i = 0; i < listeners.size(); i++) {

		                	if( listeners.get(i) instanceof RiDPiCardListener ) {
		                	
			                	RiDPiCardListener lis = (RiDPiCardListener)listeners.get(i);

			                	RiDPcLog.getInstance().log(6,"Schomaker: str_data is = " +  str_data.toString());
			                	// The string round-trips through the platform default charset; the
			                	// table holds only letters and digits, so the text comes back
			                	// unchanged.
			                	byte[] b = str_data.toString().getBytes();
			                	
			                	String _str = new String(b);

			                	lis.readMagic(_str);

								// Cleared once a listener has the string, so a later Enter
								// delivers only after new characters have been read.
								validInputFlag = false;
		                	} else {
		                		RiDPcLog.getInstance().log(6,"listeners no: " + i + " is NOT instance of RiDPcCardListener ");
		                	}
		                }
		                // clear global buffer once every listener has had the number
		                str_data = new StringBuffer();
		    		}
		    	} else {
		            RiDPcLog.getInstance().log(6,"Some flag is not correct. badflag: " + badflag + " endflag: " + endflag + " validInputFlag: " + validInputFlag);
		    	}

			}

			// Like connected below, this forwards the event to every RiDPiCardListener in the
			// Vector while holding its lock.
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
	 * Removes the first entry that is the same object as aListener. When none are left, the inner
	 * listener is unregistered and set to null, so the next addListener registers a new one.
	 */
	public void removeListener(RiDPiCardListener aListener) {

		RiDPcLog.getInstance().log(6,"ProximityCardSchomakerReader: removeListener");

		synchronized(listeners) {

			RiDPcLog.getInstance().log(6,"listeners.size = " + listeners.size());


			for(int i = 0; i < listeners.size(); i++) {

				RiDPiCardListener cl = (RiDPiCardListener)listeners.get(i);

				if(cl == aListener) {

					listeners.remove(i);
					break;
				}
			}
		}

		if (listeners.isEmpty()) {
			super.removeListener(myListener);
			myListener = null;
		}
	}

	// key table for Schomaker protocol
    final private static String kbdTable_str[] = {
            "a","a","a","a","a","b","c","d",
            "e","f","g","h","i","j","k","l",
            "m","n","o","p","q","r","s","t",
            "u","v","w","x","y","z","1","2",
            "3","4","5","6","7","8","9","0"};
}
