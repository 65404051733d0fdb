package CardService;

import Utilitys.ReadDalpFile;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;

/**
 *This class receives card events from the reader
 *and allows for processing of these events.
 */
public class CardListener implements RiDPiCardListener
{
	private String recvPID = "";
	
	public CardListener()
	{
		try
		{
			System.out.println("Read Dalp File");
			ReadDalpFile read = new ReadDalpFile();
			recvPID = read.getIdetificationNumber();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer("BITS SERVICE || exception getting recvPID:").append(e.getMessage()).toString());
			recvPID = "320000224";
		}
		finally
		{
			System.out.println(new StringBuffer("PID of Xlet : ").append(recvPID).toString());
		}
	}
	/**
	 * This callback is called when a magic card is read.
	 * The message is sent on a separate thread.
	 *
	 * @param  aMagic the magic that has been read from the card
	 */
	public void readMagic( String aMagic )
	{
		try
		{
			messageSender send = new messageSender(this,aMagic);
			send.start();
		}
		catch(Exception e)
		{
			System.out.println("Exception start sender thread");
		} 
	}


	/**
	 * This callback is called when the reader is disconnected
	 */
	public void disconnected()
	{
		System.out.println("INFO: Card reader is disconnected ");
	}


	/**
	 * This callback is called when the reader is connected
	 */
	public void connected()
	{
		System.out.println("INFO: Card reader is connected ");
	}


	/**
	 * This callback is called when the card is removed
	 */
	public void cardRemoved()
	{
		System.out.println("INFO: Card is removed ");

	}

	public static class messageSender extends Thread
	{
		String aMagic = "";
		final CardListener owner;
		public messageSender(CardListener p,String aMagic)
		{
			owner = p;
			this.aMagic = new StringBuffer("card:").append(aMagic).toString();
		}
		
		public void run()
		{
			ComManager.getInstance().sendMessage(owner.recvPID,aMagic);
			
		}
	}
}
