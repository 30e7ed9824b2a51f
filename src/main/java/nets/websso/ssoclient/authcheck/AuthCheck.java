package nets.websso.ssoclient.authcheck;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////////////
// AuthCheck Class
////////////////////////////////////////////////////////////////////////////////
//

public class AuthCheck
{
	////////////////////////////////////////////////////////////////////////////
	// Property Variables

	//If any error happened, this variable contains the errorcode
	private int errCode = ErrorCode.NO_ERR;
	
	//If any error happened, this variable contains the error message string based
	//on the ErrorCode from WebSSO server.
	private String errMsg = "";
	
	//This variable will contain current URL (ThisUrl property)
	private String thisUrl = "";
	
	//This variable will contain the client IP address (X-Forwarded-For header
	//if present, otherwise the remote address of the request)
	private String thisIP = "";
	
	//An instance of HttpServletRequest that retrieve from servlet at 
	//the construction of this AuthCheck
	private HttpServletRequest request = null;
	
	//An instance of HttpServletResponse that retrieve from servlet at 
	//the construction of this AuthCheck
    private HttpServletResponse response = null;
    
	//A domain value extracted from the SSO Site DNS
	private String domain = "";
	
	//a cookie domain that ready to set cookie
	private String cookieDomain = "";	
	
	//SSO Site DNS
	private String ssoSite = "";
	
	//following variable used in multiple places in the authencation framework
	//this will contain UserId who used to sign-in
	private String userID = "";

	// Added cookie names
	private Dictionary ssoDomainAddCookies;
	private Dictionary ssoSiteAddCookies;

	////////////////////////////////////////////////////////////////////////////
	//following variables are used as constants for general usage

	private static String htmlRedirectHeader = "<html><head><script language='javascript' type='text/javascript'>function OnSubmit(){document.parentWindow.top.navigate('";
	private static String htmlRedirectBody   = "');}</script></head><body onload='OnSubmit();'></body></html>";
	private static String logCookieName      = "SiteLog";
	private static List domainCookie         = new ArrayList();

	private static Crypto crypt = null;

	////////////////////////////////////////////////////////////////////////////
	// Constructors

	//Base/Default Constructor of this AuthCheck
	//@param req An instance of HttpServletRequest
	//@param res An instance of HttpServletResponse 

	public AuthCheck(HttpServletRequest req, HttpServletResponse res)
	{
		request = req;
		response = res;
		errCode = ErrorCode.NO_ERR;

		// The server name is used both as the SSO site name sent to the service and as the
		// host-only domain of the per-site cookies.
		ssoSite = request.getServerName();

		// retrieve the query string...
		String queryString = request.getQueryString();
		// The query string is appended so TrySSO can return the user to the exact page, since
		// getRequestURL leaves it out.
		if (queryString != null && ! queryString.equals(""))
		{
			try
			{
				thisUrl = new StringBuffer(request.getRequestURL().toString()).append("?").append(queryString).toString();
			}
			catch (Exception e) {} // will never have here
		}
		else
			thisUrl = request.getRequestURL().toString();

		if (request.getHeader("X-Forwarded-For") == null)
			thisIP = getHostAddress();
		else
			thisIP = request.getHeader("X-Forwarded-For");

		domain = Util.ExtractDomain(ssoSite);
		// The leading dot lets every host under the domain receive the cookie; if
		// Util.ExtractDomain gives "example.com", cookieDomain is ".example.com".
		cookieDomain = new StringBuffer(".").append(domain).toString();
	}

	////////////////////////////////////////////////////////////////////////////
	// Public Methods

	//This function is used to check the valid of cookie given by WebSSO Server.
	//@param checkLevel The secuirty level. Basic, Medium or High.
	//@return AuthStatus The AutheCheck Status based on SSOConnect Point
	//@throws Exception 

	public AuthStatus CheckLogon(AuthCheckLevel checkLevel) throws Exception
	{
		// Keeps the browser from showing a cached page, so every visit goes through this check.
		response.setHeader("Cache-control","no-cache");

		AuthStatus status = AuthStatus.SSOFail;
		try 
		{
			// validateToken may already have sent a redirect to the logoff page (session or login
			// timeout) and still returns SSOFail.
			status = validateToken(checkLevel);
			
			//First access of SSO Site ( checking with checkSimple)
			//To distinguish a case of denied access and a case of first access,
			//  the site cookie machenism will be used. 
			if (status == AuthStatus.SSOFirstAccess &&
				Util.GetCookieValue(request.getCookies(), SSOConfig.AuthCheckCookieName, "").equals(SSOConfig.AuthCheckFailValue) )
			{
				// The error code cookie defaults to NO_ERR. A value that is not a number throws
				// NumberFormatException, which reaches the caller.
				errCode = Integer.parseInt(Util.GetCookieValue(request.getCookies(),SSOConfig.ErrorCodeCookieName,String.valueOf(ErrorCode.NO_ERR)));
				errMsg = ErrorMessage.GetMessage(errCode) ;				
				status = AuthStatus.SSOFail;
			}
			
			// check is WebSSO is avalable.
			if (status == AuthStatus.SSOFirstAccess)
			{
				// Only a first access asks the service. Anything but "true", including the "false"
				// returned when both attempts fail, becomes SSOUnAvaliable.
				String chkAlive = checkAvailable();

				if (!chkAlive.equals("true"))
				{
					status = AuthStatus.SSOUnAvaliable;
				}
			}
			
			//Fill the added cookie values and log the site connection once
			if (status == AuthStatus.SSOSuccess)
			{
				setCookieValues();

				// A missing SiteLog cookie counts as "F", so logging is done on the first
				// successful check. Any value other than "F" skips it.
				String logStatus = Util.GetCookieValue(request.getCookies(), logCookieName, "F");
				if (logStatus.equals("F"))
				{
					// call to WebService to update log.
					try
					{
						String soapUrl = new InitialContext().lookup("java:comp/env/WEBSSO_SSOSERVICE_URL").toString();
						String token   = java.net.URLDecoder.decode(Util.getCookie(request.getCookies(),SSOConfig.SSODomainAuthCookieName()).getValue(), "UTF8");
						SSOConfig.LogSSOSiteConnect(token, domain, ssoSite, soapUrl);
						// The flag is set only after the log call returns, so a failed log is
						// tried again on the next request.
						Util.SetCookie(response, logCookieName, "T", "/", ssoSite);
					}
					catch (Exception ex)
					{
						// one retry; if it fails too, the logon stands and the next request logs again
						try
						{
							String soapUrl = new InitialContext().lookup("java:comp/env/WEBSSO_SSOSERVICE_URL").toString();
							String token   = java.net.URLDecoder.decode(Util.getCookie(request.getCookies(),SSOConfig.SSODomainAuthCookieName()).getValue(), "UTF8");
							SSOConfig.LogSSOSiteConnect(token, domain, ssoSite, soapUrl);
							Util.SetCookie(response, logCookieName, "T", "/", ssoSite);
						}
						catch (Exception retryEx) {}
					}
				}
			}
			
			if (status == AuthStatus.SSOFail || status == AuthStatus.SSOFirstAccess)
			{
				// Removing the site cookie and the log flag makes the next successful logon fetch
				// fresh site data and log the connection again.
				Util.DelCookie(request, response, SSOConfig.SiteDomainCookieName(), "/", ssoSite);
				Util.DelCookie(request, response, logCookieName, "/", ssoSite);
			}

			return status;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	////////////////////////////////////////////////////////
	//Redirect to LogOn page
	//@throws Exception

	public void TrySSO() throws Exception
	{
		TrySSO(null);
	}


	//	Redirect to LogOn page
	//	@param url LogOn Page URL
	//	@throws Exception

	public void TrySSO(String url) throws Exception
	{
		try
		{
			String authCheckUrl = new StringBuffer(SSOConfig.AuthCheckPage()).append("?").
				append(SSOConfig.ReturnURLTagName()).append("=").
				append(java.net.URLEncoder.encode(url !=null ? url : thisUrl, "UTF8")).append("&").
				append(SSOConfig.RequestSSOSiteParam).append("=").
				append(ssoSite).toString();
				
			// The redirect is done by a script page that navigates the top window. Write errors
			// are swallowed, so TrySSO does not report them.
			submitNextUrl(authCheckUrl);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	////////////////////////////////////////////////////////
	//Redirect to LogOn page (redirect instead of submit tag)
	//@throws Exception

	public void TrySSORedirect() throws Exception
	{
		TrySSORedirect(null);
	}


	//	Redirect to LogOn page (redirect instead of submit tag)
	//	@param url LogOn Page URL
	//	@throws Exception

	public void TrySSORedirect(String url) throws Exception
	{
		String authCheckUrl = new StringBuffer(SSOConfig.AuthCheckPage()).append("?").
			append(SSOConfig.ReturnURLTagName()).append("=").
			append(java.net.URLEncoder.encode(url != null ? url : thisUrl, "UTF8")).append("&").
			append(SSOConfig.RequestSSOSiteParam).append("=").
			append(ssoSite).toString();

		// sendRedirect needs a response that is not yet committed, and it leaves the response
		// committed.
		response.sendRedirect(authCheckUrl);
	}

	////////////////////////////////////////////////////////
	//Extract Cookie information
	//@throws Exception

	private void setCookieValues() throws Exception
	{
		try
		{
			//Additional Data for SSO
			ssoDomainAddCookies = Util.GetCookieNameCollection(request.getCookies(), SSOConfig.SSODomainAddCookie());

			//Private site cookie
			ssoSiteAddCookies = Util.GetCookieNameCollection(request.getCookies(), SSOConfig.SiteDomainCookieName());
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	////////////////////////////////////////////////////////
	//Get the remote address of the client.
	private String getHostAddress()
	{
		// Returns null if the request cannot give an address; that null is then used as the token
		// IP.
		try
		{
			return request.getRemoteAddr();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	////////////////////////////////////////////////////////
	//Validate if a token is valid or not
	//@param checkLevel AuthCheckLevel : Basic, Medium, High
	//@return AuthStatus of the check

	private AuthStatus validateToken(AuthCheckLevel checkLevel)
	{
		AuthStatus status = AuthStatus.SSOFail;

		// Basic checks only that the cookie exists, Medium verifies the token locally, and High
		// asks the WebSSO service. Any other level gives SSOFail and clears the error.
		if (checkLevel == AuthCheckLevel.Basic)
			status = checkSimple();
		else if (checkLevel == AuthCheckLevel.Medium)
			status = checkAuthToken(false);
		else if (checkLevel == AuthCheckLevel.High)
			status = checkAuthToken(true);
		else
		{
			//should be invalid error code (internal use)
			errCode = ErrorCode.NO_ERR;
			errMsg = "";
		}

		return status;
	}


	////////////////////////////////////////////////////////
	//Check if Auth cookie exists.
	//This function is for basic check.
	//@return AuthStatus

	private AuthStatus checkSimple()
	{
		AuthStatus retValue = AuthStatus.SSOFail;

		try
		{
			Cookie c = Util.getCookie(request.getCookies(), SSOConfig.SSODomainAuthCookieName());
			// A cookie that is present counts as success even if its value is empty; only a
			// missing cookie or a null value means first access.
			if (c == null || c.getValue() == null)
			{
				//	There is no cookie, we assume that this is a FIRST ACCESS
				retValue = AuthStatus.SSOFirstAccess;
			}
			else
			{
				//	This is fine
				retValue = AuthStatus.SSOSuccess;
			}
		
		}
		catch(Exception e){}

		return retValue;
	}

	////////////////////////////////////////////////////////
	//Check if Auth cookie is/are valid. 
	//This function is for medium or high check.
	//@param delegateProvider
	//@return AuthStatus

	private AuthStatus checkAuthToken(boolean delegateProvider)
	{
		AuthStatus retValue = AuthStatus.SSOFail;
		try
		{
			// Checking for the cookie first makes a missing cookie report as first access instead
			// of failure.
			if (checkSimple() == AuthStatus.SSOFirstAccess)
				return AuthStatus.SSOFirstAccess;

			String siteToken = java.net.URLDecoder.decode(Util.getCookie(request.getCookies(),SSOConfig.SSODomainAuthCookieName()).getValue(), "UTF8");
			// The token uses the remote address, not thisIP, so the IP check never looks at
			// X-Forwarded-For.
			AuthToken token = new AuthToken(getHostAddress());
			if (token.IsValid(siteToken, domain, delegateProvider))
			{
				userID = token.UserID();
				// Update adds a reissued cookie stamped with the current time, which restarts the
				// login timeout window.
				token.Update(response);

				retValue = AuthStatus.SSOSuccess;
			}
			else
			{
				if (token.ErrorNumber() == ErrorCode.ERR_LOGIN_TIMEOUT || token.ErrorNumber() == ErrorCode.ERR_LOGIN_SESSION)
				{
					String returnUrl = thisUrl;
					if (returnUrl.indexOf('?') > -1)
						returnUrl = new StringBuffer(returnUrl).append("&errcode=").append(token.ErrorNumber()).append("&sso=f").toString();
					else
						returnUrl = new StringBuffer(returnUrl).append("?errcode=").append(token.ErrorNumber()).append("&sso=f").toString();

					// timed out: redirect to the logoff page, returning to this URL

					Context ctx = new InitialContext();								
					// The site parameter here is SITESERVER_DNS from JNDI, not the request server
					// name that TrySSO sends.
					Object value = ctx.lookup("java:comp/env/SITESERVER_DNS");
					String siteDNS = value.toString();         							
					String ssositeValue = new StringBuffer("&").append(SSOConfig.RequestSSOSiteParam).append("=").append(siteDNS).toString();					
					String logOffUrl    = new StringBuffer(SSOConfig.LogoffPage()).append("?").
						append(SSOConfig.ReturnURLTagName()).append("=").
						append(java.net.URLEncoder.encode(returnUrl, "UTF8")).append(ssositeValue).toString();
					
					// The response is now committed. CheckLogon still returns SSOFail, so callers
					// must not send another redirect for this request.
					response.sendRedirect(logOffUrl);
				}
				else
				{
					errCode = token.ErrorNumber();
					errMsg = ErrorMessage.GetMessage(errCode);
				}
				retValue = AuthStatus.SSOFail;
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a failed lookup, gives SSOFail and leaves errCode as it was.
			retValue = AuthStatus.SSOFail;
		}
		return retValue;
	}

	////////////////////////////////////////////////////////	
	//Method Submit NextURL redirector
	//@param url NextURL

	private void submitNextUrl(String url)
	{
		try
		{
			response.getWriter().print(new StringBuffer(htmlRedirectHeader).append(url).append(htmlRedirectBody).toString());
			response.getWriter().close();
		}
		catch (Exception e) {}
	}


	////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////

	//get an UserID
	//@return this.userID

	public String UserID()
	{
		return userID;
	}

	//get Error Number from CheckLogon()
	//@return this.errCode

	public int ErrorNumber()
	{
		return this.errCode;
	}

	//get ErrorString from CheckLogon()
	//@return this.errMsg

	public String ErrorString()
	{
		return this.errMsg;
	}

	//get SSO Current URL
	//@return this.thisUrl

	public String ThisURL()
	{
		return this.thisUrl;
	}

	//get the client IP address
	//@return this.thisIP

	public String ThisServerIP()
	{
		return this.thisIP;
	}

	////////////////////////////////////////////////////////
	//get SSO Domain Cookie value
	//@param name SSO Domain cookie name
	//@return the SSO Domain Cookie value. If doesn't exist, "".

	public String GetSSODomainCookieValue(String name)
	{
		String retValue = "";
		
		try
		{
			// Only names listed in SSODomainCookieInfos can be read. An unlisted name or any
			// failure gives "".
			if (SSOConfig.SSODomainCookieInfos().size() == 0)
				return retValue;
	
			for (int i=0; i < SSOConfig.SSODomainCookieInfos().size(); i++)
			{
				CookieInfo cookieInfo = (CookieInfo)SSOConfig.SSODomainCookieInfos().get(i);
				if (cookieInfo.Name().equals(name))
				{
					if (cookieInfo.IsEnc())
					{
						retValue = Decrypt(SSOConfig.SSODomainEncKey(), ssoDomainAddCookies.get(name).toString());
						break;
					}
					else
					{
						retValue = ssoDomainAddCookies.get(name).toString();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			return retValue;
		}

		return retValue;
	}

	////////////////////////////////////////////////////////
	//Decryption using TripleDES method
	//@param decKey decryption key
	//@param value encrypted value
	//@return the decrypted value, or "" on error

	public String Decrypt(String decKey, String value)
        {
		Crypto crypto = new Crypto();
		String retValue = "";

		try
		{
			retValue = crypto.tdesDecryptString(decKey, value);
		}
		catch(Exception ex)
		{
			// Decryption failures overwrite any errCode and errMsg left by CheckLogon.
			errCode = ErrorCode.ERR_DECRYPTION;
			errMsg = ErrorMessage.GetMessage(errCode);
					
			retValue = "";
		}

		return retValue;
	}


	////////////////////////////////////////////////////////
	//get SSO Site Cookie value
	//@param name SSO Site cookie name
	//@return the SSO Site Cookie value. If doesn't exist, "".

	public String GetSSOSiteCookieValue(String name) throws Exception
	{
		String retValue = "";
		
		try
		{
			// With no auth cookie, the site cookie is dropped so stale site data is not kept.
			if (checkSimple() == AuthStatus.SSOFirstAccess)
			{
				Util.DelCookie(request, response, SSOConfig.SiteDomainCookieName(), "/", ssoSite);
				return retValue; // return empty string!!!
			}
			
			if (SSOConfig.SiteCookieInfos().size() == 0)
				return retValue; // return empty string as cookie information is empty...	
				
			//Private site cookie (fetched from WebSSO Service if missing)
			// get cookie from the browser first!
			String siteCookie = Util.GetCookieValue(request.getCookies(), SSOConfig.SiteDomainCookieName(), "");

			// When the cookie is missing it is fetched from the service. The reply is split on
			// "|"; a first field of "F" means failure, otherwise the second field is the cookie
			// value.
			if (siteCookie.length() < 1) // cookie is not there yet!
			{
				Context ctx = new InitialContext();								
				Object value = ctx.lookup("java:comp/env/WEBSSO_SSOSERVICE_URL");
				String soapUrl = value.toString();   
				String token = java.net.URLDecoder.decode(Util.getCookie(request.getCookies(), SSOConfig.SSODomainAuthCookieName()).getValue(), "UTF8");
				String ip = getHostAddress();
				String retSvc = SSOConfig.IsValidAuthCookieReturnSiteCookie(token, ssoSite, ip, soapUrl);
				java.net.URLEncoder.encode(retSvc, "UTF-8");
				siteCookie = retSvc;

				String[] splitValue = Util.split(siteCookie, "|");

				if (splitValue[0].equals("F")) // failed to call webservice!
					return ""; // return empty string...

				siteCookie = splitValue[1]; // get cookie as a string value...
				
				// re-sent site cookie to browser
				Util.SetCookie(response, SSOConfig.SiteDomainCookieName(), siteCookie, "/", ssoSite);		
			}

			// Refilled on every call from the current site cookie value.
			ssoSiteAddCookies = Util.GetNameCollection(siteCookie);

			for (int i=0; i < SSOConfig.SiteCookieInfos().size(); i++)
			{
				CookieInfo cookieInfo = (CookieInfo)SSOConfig.SiteCookieInfos().get(i);
				if (cookieInfo.Name().equals(name))
				{
					if (cookieInfo.IsEnc())
					{
						retValue = Decrypt(SSOConfig.SiteDomainEncKey(), ssoSiteAddCookies.get(name).toString());
						break;
					}
					else
					{
						retValue = ssoSiteAddCookies.get(name).toString();
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return retValue;
	}

	private static Crypto GetCrypt()
	{
		if (crypt == null)
			crypt = new Crypto();

		return crypt;
	}

	/**
	 * Makes two attempts and returns the reply in lower case, or "false" if both fail.
	 */
	public String checkAvailable() throws Exception
	{
		String returnValue = "";
		
		try
		{
			// ask the WebService if it is available (one retry).
			try
			{
				String soapUrl = new InitialContext().lookup("java:comp/env/WEBSSO_SSOSERVICE_URL").toString();
				returnValue = SSOConfig.CheckAvailable(soapUrl).toLowerCase();
			}
			catch (Exception ex)
			{
				String soapUrl = new InitialContext().lookup("java:comp/env/WEBSSO_SSOSERVICE_URL").toString();
				returnValue = SSOConfig.CheckAvailable(soapUrl).toLowerCase();
			}
		}
		catch (Exception ex)
		{
			returnValue = "false";
		}

		return returnValue;
	}
}
