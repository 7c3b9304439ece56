package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

import java.util.Map;

/**
 * Meant to verify the state of program's current cache files.
 * The cache files to verify, if any, are added to the command by buildParams().
 */
public class VerifyCacheCommand extends Command
{
	private Map<String, String>	cacheFiles;
	private boolean					   useHttps;

	VerifyCacheCommand()
	{
	}

	/**
	 * Get the cache files to verify, mapped from server path to time stamp
	 * 
	 * @return the cache files
	 */
	public Map<String, String> getCacheFiles()
	{
	  return cacheFiles;
	}

	/**
	 * Set the cache files to add to the command created by buildParams
	 * 
	 * @param cacheFiles - the cache files, mapped from server path to time stamp
	 */
	public void setCacheFiles(Map<String, String> cacheFiles)
	{
	  this.cacheFiles = cacheFiles;
	}

	/**
	 * Private, so the HTTPS flag is read only while buildParams runs.
	 */
	private boolean getUseHttps()
	{
	  return useHttps;
	}

	public void setUseHttps(boolean useHttps)
	{
	  this.useHttps = useHttps;
	}

	/**
	 * Cache file entries are added as child elements, and the closing tag is written by the
	 * builder; hasData is then set so toXml writes ">" instead of "/>".
	 */
	@Override
	protected String buildParams(Ref<Boolean> hasData)
	{
		final CommandBuilder cmdBuilder = new CommandBuilder();
		cmdBuilder.addCacheFiles(getCacheFiles(), hasData, getUseHttps());
		return cmdBuilder.build();
	}

	/**
	 * The cache files close the element inside buildParams, so no focus attributes may follow.
	 */
	@Override
	protected boolean wantsFocus()
	{
		return false;
	}

	@Override
	protected String getType()
	{
		return "verifyCache";
	}
}
