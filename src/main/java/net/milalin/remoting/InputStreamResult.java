/*
 * A Result that also carries an InputStream, stored as given; this class neither opens nor closes
 * it.
 */
package net.milalin.remoting;

import java.io.InputStream;

public class InputStreamResult extends Result
{
	private InputStream is;

	public void setInputStream(InputStream is)
	{
		this.is = is;
	}

	public InputStream getInputStream()
	{
		return this.is;
	}
}
