/*
 * Drives AuthCheck against the in-process WebSSO server that WebSSOCase starts before each test,
 * using Spring's mock request and response instead of a servlet container. Each test builds a page
 * request through page(), which replaces the shared request and response fields. It then checks
 * the AuthStatus returned, the cookies written on the response, and how many SOAP calls of each
 * operation the server recorded. Tokens are time|user|ip|session-time strings encrypted with the
 * domain key, and refreshed() decrypts the reissued token to check its fields.
 */
package nets.websso.ssoclient.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

//CheckLogon and the cookie values, through AuthCheck as a site page makes it
public class AuthCheckTest extends WebSSOCase
{
	/**
	 * Both fields hold the objects from the latest page() call. refreshed and assertLogoffRedirect
	 * read response, so they must run after the CheckLogon they check and before the next page().
	 */
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;

	//A page request for http://localhost/index.jsp from 127.0.0.1 sending the cookies
	private AuthCheck page(Cookie... cookies)
	{
		request = new MockHttpServletRequest("GET", "/index.jsp");
		request.setCookies(cookies);
		response = new MockHttpServletResponse();
		return new AuthCheck(request, response);
	}

	private Cookie auth(String fields) throws Exception
	{
		// The server issues tokens in this form, so AuthCheck can decrypt and split the cookie as
		// it would a real one.
		return new Cookie("SSOAUTH", domainEncrypted(fields));
	}

	@Test
	public void basicCheckLogsTheSiteConnectionOnce() throws Exception
	{
		// Basic level succeeds even with 'any', which does not decrypt as a token. The first visit
		// sets SiteLog to T and makes one LogSSOSiteConnect call.
		assertEquals(AuthStatus.SSOSuccess, page(new Cookie("SSOAUTH", "any")).CheckLogon(AuthCheckLevel.Basic));
		assertEquals("T", response.getCookie("SiteLog").getValue());
		assertEquals(1, calls("LogSSOSiteConnect"));

		// With SiteLog=T already sent, no SiteLog cookie is set and the count stays at 1, so the
		// connection is not logged again while the cookie is present.
		assertEquals(AuthStatus.SSOSuccess, page(new Cookie("SSOAUTH", "any"), new Cookie("SiteLog", "T")).CheckLogon(AuthCheckLevel.Basic));
		assertNull(response.getCookie("SiteLog"));
		assertEquals(1, calls("LogSSOSiteConnect"));

		//the log call fails, and its retry too: the logon stands, logged on a later request
		server.Stop();
		assertEquals(AuthStatus.SSOSuccess, page(new Cookie("SSOAUTH", "any")).CheckLogon(AuthCheckLevel.Basic));
		assertNull(response.getCookie("SiteLog"));
	}

	//The fields of the refreshed auth cookie on the response, signed in now by the same user and IP
	private String[] refreshed(String before) throws Exception
	{
		// Field 0 is the issue time, fields 1 and 2 are the user and IP, and field 3 is the
		// session time.
		String[] fields = Util.split(crypto.tdesDecryptString(SSOConfig.SSODomainEncKey(), response.getCookie("SSOAUTH").getValue()), "|");
		// yyyyMMddHHmmss strings sort in time order, so compareTo checks that the issue time lies
		// between before and now.
		assertTrue(fields[0].compareTo(before) >= 0 && fields[0].compareTo(time(0)) <= 0);
		assertEquals("alice|127.0.0.1", fields[1] + "|" + fields[2]);
		return fields;
	}

	//Sent to the logoff page, which returns to this page with the error code
	private void assertLogoffRedirect(int errCode) throws Exception
	{
		// The errcode and sso=f return URL is encoded as a single ReturnURL value, followed by
		// ssosite taken from the site's DNS name, localhost.
		assertEquals("http://localhost:8089/WebSSO/Logoff?ReturnURL=" + URLEncoder.encode("http://localhost/index.jsp?errcode=" + errCode + "&sso=f", "UTF8")
			+ "&ssosite=localhost", response.getRedirectedUrl());
	}

	@Test
	public void mediumCheckAcceptsAValidToken() throws Exception
	{
		// Both the issue time and the session time are ten minutes old, well inside the 60-minute
		// TimeOut.
		String session = time(-10);
		AuthCheck page = page(auth(time(-10) + "|alice|127.0.0.1|" + session));
		String before = time(0);
		assertEquals(AuthStatus.SSOSuccess, page.CheckLogon(AuthCheckLevel.Medium));
		assertEquals("alice", page.UserID());
		// The refreshed token keeps the original session time in field 3 while its issue time
		// moves to now.
		assertEquals(session, refreshed(before)[3]);
	}

	@Test
	public void mediumCheckRefusesBadTokens() throws Exception
	{
		// '0123' does not decrypt as a token, so the check gives -24 together with the listed
		// message for that code.
		AuthCheck page = page(new Cookie("SSOAUTH", "0123"));
		assertEquals(AuthStatus.SSOFail, page.CheckLogon(AuthCheckLevel.Medium));
		assertEquals(-24, page.ErrorNumber());
		assertEquals(ErrorMessage.GetMessage(-24), page.ErrorString());

		//past TimeOut (60) and the 5 minutes allowed for clock drift
		page = page(auth(time(-66) + "|alice|127.0.0.1|" + time(-66)));
		assertEquals(AuthStatus.SSOFail, page.CheckLogon(AuthCheckLevel.Medium));
		// As well as returning SSOFail, an expired token redirects the browser to the logoff page
		// with -21.
		assertLogoffRedirect(-21);

		startServer(websso.WebSSOServer.SiteKey, "<ClientIPCheck>false", "<ClientIPCheck>true");
		page = page(auth(time(0) + "|alice|127.0.0.2|" + time(0)));
		assertEquals(AuthStatus.SSOFail, page.CheckLogon(AuthCheckLevel.Medium));
		assertEquals(-12, page.ErrorNumber());
	}

	@Test
	public void sessionReconnectTimeOut() throws Exception
	{
		// With sessions on, a session 20 minutes old has 10 minutes left of 30, outside the last
		// five. So its time is kept and no UpdateLoginSessionTime call is made.
		startServer(websso.WebSSOServer.SiteKey, "<SessionYN>false", "<SessionYN>true");
		String session = time(-20);
		String before = time(0);
		assertEquals(AuthStatus.SSOSuccess, page(auth(time(0) + "|alice|127.0.0.1|" + session)).CheckLogon(AuthCheckLevel.Medium));
		assertEquals(session, refreshed(before)[3]);
		assertEquals(0, calls("UpdateLoginSessionTime"));

		//in the last five minutes of SessionReconnectTimeOut (30): renewed
		assertEquals(AuthStatus.SSOSuccess, page(auth(time(0) + "|alice|127.0.0.1|" + time(-27))).CheckLogon(AuthCheckLevel.Medium));
		// The renewed session time is no earlier than before, and the server was asked exactly
		// once to update it.
		assertTrue(refreshed(before)[3].compareTo(before) >= 0);
		assertEquals(1, calls("UpdateLoginSessionTime"));

		//idle past it: refused
		AuthCheck page = page(auth(time(0) + "|alice|127.0.0.1|" + time(-31)));
		assertEquals(AuthStatus.SSOFail, page.CheckLogon(AuthCheckLevel.Medium));
		assertLogoffRedirect(-31);
		assertEquals(1, calls("UpdateLoginSessionTime"));
	}

	@Test
	public void highCheckIsJudgedByTheServer() throws Exception
	{
		// High level asks the server through IsValidAuthCookie rather than judging the token only
		// locally.
		String session = time(-10);
		AuthCheck page = page(auth(time(0) + "|alice|127.0.0.1|" + session));
		String before = time(0);
		assertEquals(AuthStatus.SSOSuccess, page.CheckLogon(AuthCheckLevel.High));
		assertEquals("alice", page.UserID());
		assertEquals(1, calls("IsValidAuthCookie"));
		assertEquals(session, refreshed(before)[3]);

		// Only two fields decrypt. The server answers -22 for a token with fewer than four fields,
		// and AuthCheck reports that code.
		page = page(auth("alice|127.0.0.1"));
		assertEquals(AuthStatus.SSOFail, page.CheckLogon(AuthCheckLevel.High));
		assertEquals(-22, page.ErrorNumber());
		assertEquals(2, calls("IsValidAuthCookie"));
	}

	@Test
	public void withoutAuthCookie() throws Exception
	{
		// With no SSOAUTH cookie, first access clears the leftover SSOSITE and SiteLog cookies by
		// setting their max age to 0.
		assertEquals(AuthStatus.SSOFirstAccess, page(new Cookie("SSOSITE", "x"), new Cookie("SiteLog", "T")).CheckLogon(AuthCheckLevel.Medium));
		assertEquals(0, response.getCookie("SSOSITE").getMaxAge());
		assertEquals(0, response.getCookie("SiteLog").getMaxAge());

		// AUTHCHK=F makes even a Basic check fail, with the error number read from AUTHERR.
		AuthCheck page = page(new Cookie("AUTHCHK", "F"), new Cookie("AUTHERR", "-30"));
		assertEquals(AuthStatus.SSOFail, page.CheckLogon(AuthCheckLevel.Basic));
		assertEquals(-30, page.ErrorNumber());
		assertEquals(ErrorMessage.GetMessage(-30), page.ErrorString());

		server.Stop();
		// With no cookies and the server down, the result is SSOUnAvaliable rather than
		// SSOFirstAccess.
		assertEquals(AuthStatus.SSOUnAvaliable, page().CheckLogon(AuthCheckLevel.High));
	}

	@Test
	public void trySSOSendsToTheAuthCheckPage() throws Exception
	{
		// TrySSO writes a page whose script navigates to the AuthCheck page with the encoded
		// return URL and ssosite.
		page().TrySSO("http://localhost/back.jsp");
		assertTrue(response.getContentAsString().contains("navigate('http://localhost:8089/WebSSO/AuthCheck?ReturnURL="
			+ URLEncoder.encode("http://localhost/back.jsp", "UTF8") + "&ssosite=localhost')"));

		// A fresh request is used so that the return URL is built from the current page, including
		// its query string a=1.
		request = new MockHttpServletRequest("GET", "/index.jsp");
		request.setQueryString("a=1");
		response = new MockHttpServletResponse();
		new AuthCheck(request, response).TrySSORedirect();
		// TrySSORedirect answers with an HTTP 302 instead of a script page.
		assertEquals(302, response.getStatus());
		assertEquals("http://localhost:8089/WebSSO/AuthCheck?ReturnURL=" + URLEncoder.encode("http://localhost/index.jsp?a=1", "UTF8")
			+ "&ssosite=localhost", response.getRedirectedUrl());
	}

	@Test
	public void ssoDomainCookieValues() throws Exception
	{
		// MemberNo is stored encrypted, as the config marks it, while DisplayName is plain. The
		// whole list is URL-encoded as the cookie value.
		String values = "DisplayName=Alice,MemberNo=" + domainEncrypted("1234");
		AuthCheck page = page(new Cookie("SSOAUTH", "any"), new Cookie("SSODATA", URLEncoder.encode(values, "UTF8")));
		assertEquals(AuthStatus.SSOSuccess, page.CheckLogon(AuthCheckLevel.Basic));
		assertEquals("Alice", page.GetSSODomainCookieValue("DisplayName"));
		assertEquals("1234", page.GetSSODomainCookieValue("MemberNo"));
		// A name missing from the cookie gives an empty string, not null.
		assertEquals("", page.GetSSODomainCookieValue("Unknown"));
	}

	@Test
	public void ssoSiteCookieValues() throws Exception
	{
		Cookie auth = auth(time(0) + "|alice|127.0.0.1|" + time(0));
		AuthCheck page = page(auth);
		// With no SSOSITE cookie, the value comes from IsValidAuthCookieReturnSiteCookie, whose
		// answer is name:user. The result is also stored in an SSOSITE cookie.
		assertEquals("SiteRole:alice", page.GetSSOSiteCookieValue("SiteRole"));
		assertEquals(1, calls("IsValidAuthCookieReturnSiteCookie"));
		assertTrue(response.getCookie("SSOSITE").getValue().startsWith("SiteRole="));

		// When SSOSITE is sent, its value is decrypted with the site domain key, and the call
		// count stays at 1.
		String sent = "SiteRole=" + crypto.tdesEncryptString(SSOConfig.SiteDomainEncKey(), "from the cookie");
		page = page(auth, new Cookie("SSOSITE", URLEncoder.encode(sent, "UTF8")));
		assertEquals("from the cookie", page.GetSSOSiteCookieValue("SiteRole"));
		assertEquals(1, calls("IsValidAuthCookieReturnSiteCookie"));
	}
}
