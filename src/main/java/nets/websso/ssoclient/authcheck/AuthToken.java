package nets.websso.ssoclient.authcheck;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////////////
// AuthToken Class 
//-------------------------------------------------------
// To Handle Authentication Token  
// (WebSSO SiteDomain Cookie value)
////////////////////////////////////////////////////////////////////////////////

public class AuthToken
{
	////////////////////////////////////////////////////////////////////////////
	// Property Variables

	// When Authentication has been executed
	private String whenAuthentication;

	// Signed User ID
	private String userID;

	// the IP address itself
	private String userIP;

	//Session time taken from the token
	private String whenSession;

	//If any error occurred, errCode variable can be get to determine what has happened.
	private int errCode;

	////////////////////////////////////////////////////////////////////////////
	//following variables are used as constants for general usage

	private static String cookieValueSeq = "|";
	/**
	 * Decrypted token fields, split on "|": "<authTime>|<userID>|<ip>|<sessionTime>". Both times
	 * use yyyyMMddHHmmss.
	 */
	private static int userIDIndex = 1;
	private static int whenAuthIndex = 0;
	private static int userIPIndex = 2;
	private static int whenSessionIndex = 3;

	private static Crypto crypt = null;

	////////////////////////////////////////////////////////////////////////////
	// Public Methods

	////////////////////////////////////////////////////////
	//Error Number
	//@return errCode

	public int ErrorNumber()
	{
		return errCode;
	}

	////////////////////////////////////////////////////////
	//UserID
	//@return UserID

	public String UserID()
	{
		return userID;
	}

	////////////////////////////////////////////////////////
	//UserIP
	//@return the IP address of current Authentication cookie

	public String UserIP()
	{
		return userIP;
	}

	////////////////////////////////////////////////////////
	//New Authentication token for a client
	//@param ip IP Address

	public AuthToken(String ip)
	{
		userIP = ip;
	}

	////////////////////////////////////////////////////////
	//If Authentication cookie is valid, returns true or not, false.
	//@param encryptedToken internal use
	//@param domain internal use
	//@param delegation internal use
	//@return retValue If this valid, returns true or not, false.

	public boolean IsValid(String encryptedToken, String domain, boolean delegation)
	{
		boolean isValid = false;

		try
		{
			// delegation true (High) asks the service; false (Medium) decrypts and checks locally.
			if (delegation)
				isValid = verifyByServer(encryptedToken, domain);
			else
			{
				isValid = verify(encryptedToken, domain);
			}
		}
		catch (Exception e)
		{
			errCode = ErrorCode.ERR_DECRYPTION;
		}

		return isValid;
	}

	////////////////////////////////////////////////////////
	//verifyByServer
	//@param encryptedToken internal use
	//@param domain internal use
	//@return retValue If this valid, returns true or not, false.

	private boolean verifyByServer(String encryptedToken, String domain)
	{
		String returnValue="";
		try
		{
			Context ctx = new InitialContext();						
			Object value = ctx.lookup("java:comp/env/WEBSSO_SSOSERVICE_URL");
			String soapUrl = value.toString();   		
			returnValue = SSOConfig.IsValidAuthCookie(encryptedToken, domain, userIP, soapUrl);
				
		}
		catch (Exception ex)
		{ //Invalid Address URL
			errCode = ErrorCode.ERR_SERVER_CONNECT;
			return false;
		}

		// The service reply must be a numeric error code. A non-numeric reply throws here, and
		// IsValid records ERR_DECRYPTION.
		errCode = Integer.parseInt(returnValue);
		if (errCode == ErrorCode.NO_ERR)
		{
			String domainToken = "";
			try
			{
				// The service reply carries only a code, so the token is still decrypted here to
				// get the user ID and session time.
				domainToken = GetCrypt().tdesDecryptString(SSOConfig.SSODomainEncKey(), encryptedToken);
			}
			catch (Exception ex)
			{
				errCode = ErrorCode.ERR_DECRYPTION;
				return false;
			}

			String[] values = Util.split(domainToken, cookieValueSeq);
			if (values == null || values.length < (userIPIndex+1))
			{
				errCode = ErrorCode.ERR_INVALID_CREDENTIAL;
				return false;
			}

			userID = values[userIDIndex];
			whenSession = values[whenSessionIndex];
			return true;
		}

		return false;
	}

	////////////////////////////////////////////////////////
	//verify
	//@param encryptedToken internal use
	//@param domain internal use
	//@return retValue verifyDomainToken()

	private boolean verify(String encryptedToken, String domain)
	{
		String domainToken = "";
		boolean result = false;

		try
		{
			domainToken = GetCrypt().tdesDecryptString(SSOConfig.SSODomainEncKey(), encryptedToken);
			result = verifyDomainToken(encryptedToken, domainToken);
		}
		catch (Exception ex)
		{
			errCode = ErrorCode.ERR_DECRYPTION;
			result = false;
		}

		return result;
	}

	////////////////////////////////////////////////////////
	//verifyDomainToken
	//@param encryptedToken internal use
	//@param domainToken internal use
	//@return retValue verifyDomainToken()

	private boolean verifyDomainToken(String encryptedToken, String domainToken)
	{
		boolean result = false;
		String[] values = Util.split(domainToken, cookieValueSeq);

		try
		{
			if (values == null || values.length < (userIPIndex+1))
			{
				errCode = ErrorCode.ERR_INVALID_CREDENTIAL;
				result = false;
			}
			else
			{
				// Checks run in order: login timeout (skipped when TimeOut is 0 or less), then IP
				// match, then session. The first failure sets errCode.
				if (SSOConfig.TimeOut() > 0 && !checkTimeOut(values[whenAuthIndex])) // TIMEOUT error!!
				{
					errCode = ErrorCode.ERR_LOGIN_TIMEOUT;
					result = false;
				}
				else if (SSOConfig.IsClientIPCheck() == ClientIPCheckOption.IPChecking && ! userIP.equals(values[userIPIndex])) // IP MISMATCH error!!
				{
					errCode = ErrorCode.ERR_IP_NOT_MATCH;
					result = false;
				}
				else
				{
					if (SSOConfig.IsSession() == SessionEnableOption.SessionEnabled)
					{
						// checkSessionTimeOut sets whenSession itself and may call the service to
						// extend the session.
						if (! checkSessionTimeOut(encryptedToken, domainToken, values[whenSessionIndex])) // SESSION TIMEOUT!!
						{
							errCode = ErrorCode.ERR_LOGIN_SESSION;
							result = false;
							return result;
						}
					}
					else
					{
						// session disabled: keep the session time from the token
						whenSession = values[whenSessionIndex];
					}

					// userID is set only when every check passes.
					userID = values[userIDIndex];
					result = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Time fields that are too short or not numbers, read by checkSessionTimeOut, end up
			// here.
			errCode = ErrorCode.ERR_INVALID_CREDENTIAL; // a field that does not parse
		}

		return result;
	}

	////////////////////////////////////////////////////////
	//check if session time is OK
	//@param encryptedToken internal use
	//@param domain internal use
	//@param timeStr internal use
	//@return retValue true if OK; false if not

	private boolean checkSessionTimeOut(String encryptedToken, String domain, String timeStr) throws Exception
	{
		//Session time
		Calendar calcTime = Calendar.getInstance();
		// timeStr must have at least 14 digits (yyyyMMddHHmmss). Calendar months start at zero,
		// hence the -1.
		calcTime.set(
			Integer.parseInt(timeStr.substring(0, 4)), 
			Integer.parseInt(timeStr.substring(4, 6)) - 1, 
			Integer.parseInt(timeStr.substring(6, 8)), 
			Integer.parseInt(timeStr.substring(8, 10)), 
			Integer.parseInt(timeStr.substring(10, 12)),
			Integer.parseInt(timeStr.substring(12, 14)));
		
		Date dt = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(dt); //Current Time

		try 
		{
			int sessionTimeOut = SSOConfig.SesstionTimeOut();
			calcTime.add(Calendar.MINUTE, sessionTimeOut);
			// The last 5 minutes form a refresh window. With a 30-minute session starting at T:
			// before T+25 it is accepted as is, from T+25 to T+30 the service extends it, and from
			// T+30 on it is rejected.
			calcTime.add(Calendar.MINUTE, -5); 

			if (c.before(calcTime)) // i.e. before the last 5 minutes of the session
			{
				whenSession = timeStr;
				return true;// OK!
			}
			else
			{
				calcTime.add(Calendar.MINUTE, 5); // back to the session end time, just for calculation
				if (c.before(calcTime)) //only to update for the 5 minutes period
				{
					// The new session time is the server's local time in the token format.
					String updateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(dt);
					String retSvc = UpdateSessionTime(encryptedToken, domain, updateTime);
					String[] results = retSvc.split("|");
					if (results[0].equals("T"))
					{
						whenSession = updateTime;
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		} 

		return false; // i.e. time expired...
		
	}

	////////////////////////////////////////////////////////
	//update session time on server
	//@param encryptedToken internal use
	//@param domain internal use
	//@param updateTime internal use
	//@return retValue 

	public String UpdateSessionTime(String encryptedToken, String domain, String updateTime) throws Exception
	{
		try
		{
			Context ctx = new InitialContext();						
			Object value = ctx.lookup("java:comp/env/WEBSSO_SSOSERVICE_URL");
			String soapUrl = value.toString();   					
			return SSOConfig.UpdateLoginSessionTime(encryptedToken, domain, updateTime, soapUrl);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	////////////////////////////////////////////////////////
	//Check if auth cookie is valid within the timeout
	//@param timeStr internal use
	//@return retValue check result

	private boolean checkTimeOut(String timeStr)
	{
		try
		{
			Calendar authenticatedTime = Calendar.getInstance();
			authenticatedTime.set(
				Integer.parseInt(timeStr.substring(0, 4)), 
				Integer.parseInt(timeStr.substring(4, 6)) - 1, 
				Integer.parseInt(timeStr.substring(6, 8)), 
				Integer.parseInt(timeStr.substring(8, 10)), 
				Integer.parseInt(timeStr.substring(10, 12)),
				Integer.parseInt(timeStr.substring(12, 14)));
		
			Calendar authenticatedTimeOut = (Calendar) authenticatedTime.clone();

			//Current Time
			Calendar now = Calendar.getInstance();

			// Allows 5 minutes of skew on both sides. With TimeOut 60, a token stamped at T is
			// accepted from T-5 to T+65 minutes.
			authenticatedTime.add(Calendar.MINUTE, -5); // allow 5 minutes of clock drift
			authenticatedTimeOut.add(Calendar.MINUTE, SSOConfig.TimeOut() + 5 );

			if (authenticatedTime.getTime().compareTo(now.getTime()) > 0 || authenticatedTimeOut.getTime().compareTo(now.getTime()) < 0)
				return false; // Beyond authenticatedTime
		}
		catch (Exception ex) { }

		return true; // within the time!
	}

	////////////////////////////////////////////////////////
	//Sends a refreshed Authentication cookie
	//@param res the servlet response

	public void Update(HttpServletResponse res)
	{
		try
		{
			// The field order must match the indexes above. The auth time is reset to now while
			// whenSession is kept.
			String newSiteCredential = GetCrypt().tdesEncryptString(SSOConfig.SSODomainEncKey(), new StringBuffer(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append(cookieValueSeq).append(userID).append(cookieValueSeq).append(userIP).append(cookieValueSeq).append(whenSession).toString());
			Cookie cookie = new Cookie(SSOConfig.SSODomainAuthCookieName(), newSiteCredential);

			cookie.setPath("/");
			// Uses SSOConfig.SSODomain with a leading dot, not the domain AuthCheck derives from
			// the request.
			cookie.setDomain(new StringBuffer(".").append(SSOConfig.SSODomain()).toString());
			res.addCookie(cookie);
		}
		catch (Exception ex)
		{
			// On failure no cookie is added, so the browser keeps the old token. Only errCode
			// records this.
			errCode = ErrorCode.ERR_ENCRYPTION;
		}
	}

	/**
	 * A single Crypto is created on first use and shared by all tokens.
	 */
	private static Crypto GetCrypt()
	{
		if (crypt == null)
			crypt = new Crypto();

		return crypt;
	}
}
