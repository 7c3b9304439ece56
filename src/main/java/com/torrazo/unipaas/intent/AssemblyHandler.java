/*
 * XML reader that singles out the assembly element but takes no action for it or for any other
 * element.
 */
package com.torrazo.unipaas.intent;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.monitor.XmlDocumentReader;

public class AssemblyHandler extends XmlDocumentReader
{

	@Override
	public void pushElement(String name, NamedValuesList attributes)
	{
		if (name.equals("assembly"))
		{

		}
	}

}
