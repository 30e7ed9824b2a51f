/*
 * Defines the fixed logon-check outcomes as shared instances that AuthCheck compares by reference
 * with ==, so callers test identity rather than the code string.
 */
package nets.websso.ssoclient.authcheck;

//-----------------------------------------------------------------------------
// AuthStatus Class
// Authentication Status Codes
// Success, FirstAccess, Fail, UnAvaliable 
//-----------------------------------------------------------------------------

public class AuthStatus
{
	public static final AuthStatus SSOSuccess = new AuthStatus("0");
	public static final AuthStatus SSOFirstAccess = new AuthStatus("-1");
	public static final AuthStatus SSOFail = new AuthStatus("-2");
	public static final AuthStatus SSOUnAvaliable = new AuthStatus("-3");
	
	private final String myName;

	/**
	 * Private, so these four constants are the only instances; toString gives each one's code,
	 * e.g. "-2" for SSOFail.
	 */
	private AuthStatus(String s)
	{
		myName = s;
	}

	public String toString()
	{
		return myName;
	}
}
