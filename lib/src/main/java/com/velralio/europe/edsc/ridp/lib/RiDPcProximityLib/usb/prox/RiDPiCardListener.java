package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox;

/**
 * Listener interface <CODE>RiDPiCardListener</CODE> defines the methods which are
 * called by the card reader object
 * 
 */
public interface RiDPiCardListener {

	/** called if the RF card is read */
	public void readMagic(String aTagId);

    /** called if the RF card is removed */
    public void cardRemoved();

	/** called if the reader has sent the disconnected event occours */
	public void disconnected();

	/** called if the reader has sent the connected event occours */
	public void connected();
}
