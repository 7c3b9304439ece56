/*
 * Parses a decimal int into the Ref holder, storing 0 and returning false instead of throwing when
 * parseInt rejects the text; parse makes the same call.
 */
package com.torrazo.util;

import com.prirara.java.elemnts.Ref;

public class IntParser
{
	public static boolean tryParse(String numStr, Ref<Integer> num)
	{
		boolean status = true;
		
		try
		{
			num.value = Integer.parseInt(numStr);
		} 
		catch (NumberFormatException nfe) 
		{
			num.value = 0;
			status = false;
		}
		return status;
	}

	public static boolean parse(String numStr, Ref<Integer> num)
	{
		return tryParse(numStr, num);
	}
}
