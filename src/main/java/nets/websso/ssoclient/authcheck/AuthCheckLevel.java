package nets.websso.ssoclient.authcheck;

//-----------------------------------------------------------------------------
// AuthCheckLevel Class
// Authentication Check Level
// Basic, Medium, High
//-----------------------------------------------------------------------------

public class AuthCheckLevel
{
	//Basic checking (auth cookie exists)
	public static final AuthCheckLevel Basic = new AuthCheckLevel("1");

	//Medium checking (token verified locally)
	public static final AuthCheckLevel Medium = new AuthCheckLevel("2");

	//High checking (token verified by the server)
	public static final AuthCheckLevel High = new AuthCheckLevel("3");

	/**
	 * The constructor is private, so only these three instances exist and they are compared with
	 * ==.
	 */
	private final String myName;

	private AuthCheckLevel(String s)
	{
		myName = s;
	}

	public String toString()
	{
		return myName;
	}
}
