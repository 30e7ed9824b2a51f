/*
 * Fixed client IP checking options; AuthToken compares the configured option by reference with
 * IPChecking to decide whether the token's stored IP must equal the caller's.
 */
package nets.websso.ssoclient.authcheck;

//-----------------------------------------------------------------------------
// ClientIPCheckOption Class
// Defines client ip checking option for SSO
//-----------------------------------------------------------------------------

public class ClientIPCheckOption
{
	public static final ClientIPCheckOption IPChecking = new ClientIPCheckOption("1");
	public static final ClientIPCheckOption IPNoChecking = new ClientIPCheckOption("0");
	public static final ClientIPCheckOption Invalid = new ClientIPCheckOption("-1");
	private final String myName;

	/**
	 * Private, so only these three instances exist.
	 */
	private ClientIPCheckOption(String s)
	{
		myName = s;
	}

	public String toString()
	{
		return myName;
	}
}
