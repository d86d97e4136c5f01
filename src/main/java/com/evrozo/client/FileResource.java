package com.evrozo.client;

public final class FileResource extends SyncItem
{
	private long length = 0L;

	private String url;

	private String name;

	private String path;

	private String directory = null;

	private byte[] content = null;

	private long lastModified = 0L;

	private boolean hidden = false;

	public FileResource(long length, String url)
	{
		this.length = length;
		setUrl(url);
	}

	public FileResource(String url)
	{
		setUrl(url);
	}

	public final String getUrl()
	{
		return this.url;
	}

	public final void setUrl(String url) {
		this.url = url;
		// Any other URL, or null, leaves directory and name as they were, so name can remain null.
		if ((url != null) && (url.startsWith("file://"))) {
			url = url.substring("file://".length());
			splitPath(url);
		}
	}

	public final long getLength()
	{
		return this.length;
	}

	public final String getPath()
	{
		return this.path;
	}

	// Takes the extension from the name, else the part after the first '/' of the path
	public final String getExtension()
	{
		String extension = null;

		// name must already be set, because lastIndexOf is called on it. "Photo.JPG" gives "jpg",
		// and "file." gives an empty, non-null extension that skips the fallback.
		if (this.name.lastIndexOf('.') != -1) {
			extension = this.name.substring(this.name.lastIndexOf('.') + 1).toLowerCase();
		}

		if (extension == null) {
			// The fallback is not lowercased and cuts at the first '/': path "image/png" gives
			// "png", and "a/b/c" gives "b/c".
			extension = ((this.path != null) && (this.path.indexOf('/') != -1)) ? this.path.substring(this.path.indexOf('/') + 1) : null;
		}

		return extension;
	}

	public final String getName()
	{
		return this.name;
	}

	public final String getFullPath() {
		// directory keeps its trailing separator, so plain concatenation rebuilds the path:
		// "/e/docs/" + "a.txt".
		return this.directory != null ? this.directory + this.name : this.name;
	}

	public final void splitPath(String fullPath) {
		// '\\' is searched only when there is no '/'. "/c/docs/a.txt" gives directory "/c/docs/"
		// and name "a.txt"; with no separator at all, only name changes and directory keeps its
		// earlier value.
		int separator = fullPath.lastIndexOf('/');

		if (separator < 0)
			separator = fullPath.lastIndexOf('\\');

		if (separator < 0)
		{
			this.name = fullPath;
			return;
		}

		// A path ending in the separator is a directory with no file name
		if (separator == fullPath.length() - 1)
		{
			this.directory = fullPath;
			this.name = "";
		} else {
			this.directory = fullPath.substring(0, separator + 1);
			this.name = fullPath.substring(separator + 1);
		}
	}

	public final String getDirectory()
	{
		return this.directory;
	}

	public final void setPath(String path)
	{
		this.path = path;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final long getLastModified()
	{
		return this.lastModified;
	}

	public final void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public final byte[] getContent()
	{
		return this.content;
	}

	public final void setContent(String encoded) {
		// Replaces content with the decoded bytes of the given text.
		this.content = StringUtils.decodeBase64(encoded);
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final boolean isHidden()
	{
		return this.hidden;
	}
}
