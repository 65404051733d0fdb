/*
 * Decodes the keyboard reports of a proximity card reader into a card string and fans the read,
 * connect and disconnect events out to the application listeners. addListener stores each listener
 * and, on its first call, builds one CardListener callback and hands it to the superclass. The
 * callback's readByte maps report bytes through kbdTable_str into str_data until an end byte, then
 * passes the string to every listener. The callback and the add and remove methods share str_data
 * and the listeners list, with the list as the lock.
 */
package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardListener;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.util.Vector;

import javax.usb.util.UsbUtil;

/**
 * This class represents the access to a proximity card reader which sends
 * its data as keyboard reports, and notifies the application.
 */

public class ProximityCardReader extends AbstractCardReader {

    /**
     * Application listeners; also the lock for the callback and the add and remove methods.
     */
    private Vector<RiDPiCardListener> listeners = null;

    private StringBuffer str_data = null;

    /**
     * The callback registered with the superclass for all the listeners.
     */
    private CardListener myListener = null;

    /**
     * Maps the keyboard usage codes of the reader to characters.
     */
    private final static String[] kbdTable_str = {
            "a",
            "a",
            "a",
            "a",
            "a",
            "b",
            "c",
            "d",
            "e",
            "f",
            "g",
            "h",
            "i",
            "j",
            "k",
            "l",
            "m",
            "n",
            "o",
            "p",
            "q",
            "r",
            "s",
            "t",
            "u",
            "v",
            "w",
            "x",
            "y",
            "z",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "0"
    };

    /**
     * Constructor for the class. Sets a Vector for the listeners.
     */
    public ProximityCardReader() {
        listeners = new Vector<RiDPiCardListener>();
        str_data = new StringBuffer();
    }

    /**
     * This method adds the listener to the ProximityCardReader and registers
     * the callback which delivers the messages to the application.
     */

    public void addListener(final RiDPiCardListener aListener) {
        synchronized (listeners) {
            listeners.add(aListener);
        }
        // Only the first call builds and registers the callback; later listeners join the list
        // that it walks.
        if (myListener != null) {
            return;
        }
        myListener = new CardListener() {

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

            @Override
            public void readByte(final byte[] data) {

                boolean endflag = false;
                boolean badflag = false;
                for (int i = 0; i < data.length; i++) {
                    // A byte whose hex form is 28 ends the card string; the loop stops there and
                    // ignores what follows.
                    if (UsbUtil.toHexString(data[i]).equals("28")) {
                        endflag = true;
                    }
                    // Positions 6, 14, 22 and so on must hold 00; for i below 6 the remainder is
                    // negative, not zero, so those positions are not checked. Any other value
                    // there drops the buffer, and no listener is told.
                    if ((i - 6) % 8 == 0) {
                        if (!UsbUtil.toHexString(data[i]).equals("00")) {
                            endflag = true;
                            badflag = true;
                            // the whole read is rejected, the characters before this byte too
                            str_data = new StringBuffer();
                            RiDPcLog.getInstance().log(3, "System Error");
                        }
                    }
                    if (endflag) {
                        break;
                    } else {
                        if (!UsbUtil.toHexString(data[i]).equals("00")
                                && data[i] >= 0 && data[i] < kbdTable_str.length) {
                            // The byte value is the table index. The check above keeps it within
                            // the table's 40 entries, so a negative byte such as 0x80, or a value
                            // of 40 or more, adds nothing.
                            str_data.append(kbdTable_str[data[i]]);
                        }
                    }
                }
                // Characters gathered without an end byte stay in str_data, so one card string may
                // span several reports. An end byte on an empty buffer reports an empty string.
                if (!badflag && endflag) {
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) instanceof RiDPiCardListener) {
                                RiDPiCardListener lis = listeners.get(i);
                                byte[] b = str_data.toString().getBytes();
                                String _str = new String(b);
                                lis.readMagic(_str);
                            }
                        }
                        // Emptied only after every listener has had the string, so the next card
                        // starts from nothing.
                        str_data = new StringBuffer();
                    }
                }

            }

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

        };
        super.addListener(myListener);

    }

    /**
     * Matches by identity and removes only the first match. The callback given to the superclass
     * is removed with the last listener.
     */
    public void removeListener(final RiDPiCardListener aListener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                RiDPiCardListener cl = listeners.get(i);
                if (cl == aListener) {
                    listeners.remove(i);
                    break;
                }
            }
        }
        // With the last listener gone, the callback is unregistered and cleared, so a later
        // addListener registers a fresh one.
        if (listeners.isEmpty()) {
            super.removeListener(myListener);
            myListener = null;
        }
    }


}
