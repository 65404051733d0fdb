package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox;

/**
 * Listener interface <CODE>CardListener</CODE> defines the methods which are
 * called by the card reader object
 * 
 */
public interface CardListener {

	/** called if the RF card is read */
	public void readByte(byte[] aTagId);

	/** called if the reader has sent the disconnected event occours */
	public void disconnected();

	/** called if the reader has sent the connected event occours */
	public void connected();
}
