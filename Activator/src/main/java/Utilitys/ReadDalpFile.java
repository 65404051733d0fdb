/*
 * Returns the xletNumber text from BitsServices.dalp in Main.installedPath, used as the receiver
 * PID. KXmlParser pulls through the file until the first xletNumber start tag. A missing file or
 * any exception gives the fallback "320000224", and a document without the tag gives "".
 * Main.installedPath must be set first.
 */
package Utilitys;

import Activator.Main;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.kxml2.io.KXmlParser;

public class ReadDalpFile

{
	/**
	 * This method reads the xletNumber from the BitsServices.dalp file in the install path and returns the application PID.
	 *
	 * @return the application PID
	 */
	public String getIdetificationNumber()
	{
		String PID = "";
		System.out.println("Get Identification Number");
		FileReader dalpReader = null;
		try
		{
			File dalp = new File(new StringBuffer(String.valueOf(Main.installedPath)).append("/BitsServices.dalp").toString());
			if(dalp.exists())
			{
				KXmlParser parser = new KXmlParser();
				dalpReader = new FileReader(new StringBuffer(String.valueOf(Main.installedPath)).append("/BitsServices.dalp").toString());
				parser.setInput(dalpReader);
				// Starting from START_DOCUMENT makes the loop call next() at least once; reaching
				// END_DOCUMENT leaves PID empty.
				int event = parser.START_DOCUMENT;
				do
				{
					if(event == parser.END_DOCUMENT)
						break;
					event = parser.next();
					if(event == parser.START_TAG)
					{
						String tagName = parser.getName();
						if(tagName.equalsIgnoreCase("xletNumber"))
						{
							parser.next();
							// The text is not trimmed: <xletNumber> 12 </xletNumber> yields " 12
							// ".
							PID = parser.getText();
							System.out.println(new StringBuffer("PID:").append(PID).toString());
							break;
						}
					}
				}while(true);
			}
			else
			{
				System.out.println("Cannot find xletNumber");
				PID = "320000224";
			}
			System.out.println("Get Identification Number");
		}catch(Exception e)
		{
			System.out.println(new StringBuffer("BITS SERVICES || Exception caught getting PID number:").append(e.getMessage()).toString());
			PID = "320000224";
		}	
		finally
		{
			try
			{
				if(dalpReader != null)
					dalpReader.close();
			}
			catch(IOException e)
			{}
		}
		return PID;
	}
}
