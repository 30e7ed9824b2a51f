package nets.websso.ssoclient.authcheck;

//-----------------------------------------------------------------------------
// CookieInfo Class
// Holds a cookie name and whether its value is encrypted
//-----------------------------------------------------------------------------

public class CookieInfo
{
	private String cookieName = "";
	/**
	 * Defaults to encrypted, so an entry built with no arguments has its value decrypted when
	 * read.
	 */
	private boolean isEnc = true;

	public CookieInfo() { } 

	public CookieInfo(String name, boolean isEnc)
	{
		cookieName = name;
		this.isEnc = isEnc;
	}

	public String Name() { return cookieName; }

	public boolean IsEnc() { return isEnc; }
}
