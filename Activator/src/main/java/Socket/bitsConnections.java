/*
 * Accepts text messages on loopback port 2506 and forwards each one through ComManager to the PID
 * read from the dalp file. The constructor binds the server socket and reads the PID. run then
 * accepts one connection at a time and reads it until end of stream or a 500 ms silence. A payload
 * equal to "stop" in any case ends the loop and closes the sockets. Any other payload goes,
 * prefixed with "xml:", to a new MessageSender thread, which reads recvPID from this object.
 */
package Socket;

import Utilitys.ReadDalpFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;

public class bitsConnections extends Thread 
{
	private String recvPID = "";
	ServerSocket ss;
	Socket gs;
	InputStream is, is2;
	boolean keepAlive = true;
	String xmlMessage = "";

	public bitsConnections()
	{
		try 
		{
			// Only this machine can connect: the port takes no connection from the network.
			ss = new ServerSocket(2506, 50, InetAddress.getLoopbackAddress());
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer("exception binding socket: ").append(e.getMessage()).toString());
		}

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

	public void run()
	{
		try
		{
			connectionListener();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer("Exception: ").append(e.getMessage()).toString());
		}
	}

	public void connectionListener()
	{
		while(keepAlive)
		{
			try
			{
				gs = ss.accept();
				// A read that waits more than 500 ms throws SocketTimeoutException, an
				// IOException, which ends the message early.
				gs.setSoTimeout(500);
				is = gs.getInputStream();
			}catch(IOException e1)
			{
				System.out.println(new StringBuffer("IOException: ").append(e1.getMessage()).toString());
			}catch(Exception e2)
			{
				System.out.println(new StringBuffer("Exception: ").append(e2.getMessage()).toString());
			}

			try
			{
				Writer writer = new StringWriter();	
				// Each read returns at most 1024 chars, so a 2500-char message takes at least
				// three reads.
				char [] buffer = new char[1024];
				try
				{
					Reader reader = new BufferedReader(new InputStreamReader(is));
					int n;
					while((n = reader.read(buffer)) != -1)
					{
						writer.write(buffer,0,n);
					}
				}
				catch(IOException ioe)
				{
					// a read error or timeout ends the message with what was received so far
				}
				finally
				{
					try
					{
						is.close();
					}
					catch(IOException ioe)
					{}
				}
				xmlMessage = writer.toString();
				// The whole payload is compared, so "stop" matches but "stop\n" does not and would
				// be forwarded.
				if(xmlMessage.equalsIgnoreCase("stop"))
				{
					break;
				}
				else
				{
					// Sending on its own thread keeps a slow sendMessage from delaying the next
					// accept.
					MessageSender send = new MessageSender(this,xmlMessage);
					send.start();
				}
			}
			catch(Exception e)
			{
				System.out.println(new StringBuffer("IOException: ").append(e.getMessage()).toString());
			}
			try
			{
				gs.shutdownInput(); 
			}
			catch(IOException e)
			{
				System.out.println(new StringBuffer("IOException: ").append(e.getMessage()).toString());
			}
		}
		try
		{
			// After the break, gs still holds the connection that carried "stop".
			gs.shutdownInput();
			gs.close();
			ss.close();
		}
		catch(Exception e)
		{
			try
			{
				// If shutting down gs fails, the server socket is still closed so the port is
				// released.
				ss.close();
			}
			catch(IOException ee)
			{}
		}
		finally
		{
			ss = null;
			gs = null;
		}
	}

	private static class MessageSender extends Thread
	{
		String message;
		final bitsConnections owner;
		public MessageSender(bitsConnections p,String message)
		{
			owner = p;
			this.message = new StringBuffer("xml:").append(message).toString();
		}
		
		public void run()
		{
			ComManager.getInstance().sendMessage(owner.recvPID,message);
			
		}
	}
}
