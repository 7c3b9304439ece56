/*
 * Accumulates a hash code: starting from a seed (17 by default), each append multiplies the
 * running value by the multiplier (37 by default) and adds the object's hash, or zero for null.
 */
package com.torrazo.util;

public class HashCodeBuilder
{

	int hash;
	int multiplier;

	public int getHash()
	{
		return hash;
	}

	public int build()
	{
		return getHash();
	}

	public int toHashCode()
	{
		return getHash();
	}

	public HashCodeBuilder()
	{
		this(17, 37);
	}

	public HashCodeBuilder(int initialNonZeroOddNumber, int multiplierNonZeroOddNumber)
	{
		hash = initialNonZeroOddNumber;
		multiplier = multiplierNonZeroOddNumber;
		
	}

	public HashCodeBuilder append(Object obj)
	{
		int hashObj =0;
		if(obj != null)
			hashObj = obj.hashCode();
		hash = hash * multiplier + hashObj;
		return this;
	}

	@Override
	public int hashCode()
	{
		throw new java.lang.IllegalAccessError();
	}
	
}
