package com.peldaro.android.safe.Ranger;

/*
 * Each record represents a URL that user has visited before.
 * Need store some info: url, title, timestamp when visiting,...
 */

public class URLRecord {
	private String mUrl;
	private String mTitle;	
	private long mTimestamp;
	
	public URLRecord(String url, String title, long timestamp)
	{
		mUrl = url;
		mTitle = title;		
		mTimestamp = timestamp;
	}
	
	public String getURL()
	{
		return mUrl;
	}
	public void setURL(String url)
	{
		mUrl = url;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	public void setTitle(String title)
	{
		mTitle = title;
	}
}
