package com.calravia.publish;

import com.calravia.util.Archive;

import java.io.IOException;

/**
 * A job that can be published to an archive.
 */
public interface Publishable
{
	
	public String getName();
	
	public void addPublishingListener(final PublishingListener listener);
	
	public void removePublishingListener(final PublishingListener listener);
	
	public PublishingListener[] getPublishingListeners();
	
	/**
	 * Writes this job into the given archive, reporting failures as IOException.
	 */
	public void publishTo(final Archive archive) throws IOException;
	
}
