/*
 * Checks SSOConfig against the in-process WebSSO server. It covers loading the site configuration,
 * which the server returns encrypted with the site key, and the failure when the site key does not
 * match. It also covers the SOAP wrappers called directly. Values stay cached until
 * DsiabledSSOConfig, which startServer also calls, so a restart with changed XML is seen by the
 * next accessor.
 */
package nets.websso.ssoclient.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import websso.WebSSOServer;

public class SSOConfigTest extends WebSSOCase
{
	@Test
	public void configurationFromTheServer() throws Exception
	{
		// Loads through PopulateProviderConfig. Page URLs are built on SSO_PROVIDER_DOMAIN,
		// localhost:8089, which WebSSOCase binds, with https for the secure logon page.
		SSOConfig.UpdateSSOConfig();
		assertEquals("http://localhost:8089/WebSSO/Logon", SSOConfig.LogonPage());
		assertEquals("https://localhost:8089/WebSSO/Logon", SSOConfig.SecureLogonPage());
		assertEquals("http://localhost:8089/WebSSO/Logoff", SSOConfig.LogoffPage());
		assertEquals("http://localhost:8089/WebSSO/AuthCheck", SSOConfig.AuthCheckPage());
		assertEquals("UserID", SSOConfig.IDTagName());
		assertEquals("ReturnURL", SSOConfig.ReturnURLTagName());
		assertEquals(60, SSOConfig.TimeOut());
		assertEquals(ClientIPCheckOption.IPNoChecking, SSOConfig.IsClientIPCheck());
		assertEquals(LogoutType.AllLogout, SSOConfig.LogoutOption());
		assertEquals(SessionEnableOption.SessionDisabled, SSOConfig.IsSession());
		assertEquals("SSOAUTH", SSOConfig.SSODomainAuthCookieName());
		assertEquals("SSODATA", SSOConfig.SSODomainAddCookie());
		assertEquals(2, SSOConfig.SSODomainCookieInfos().size());
		// The list is untyped, so elements are cast. Index 1 is the second cookie of the SSODATA
		// list.
		CookieInfo memberNo = (CookieInfo) SSOConfig.SSODomainCookieInfos().get(1);
		assertEquals("MemberNo", memberNo.Name());
		assertTrue(memberNo.IsEnc());
		assertEquals("SSOSITE", SSOConfig.SiteDomainCookieName());
		assertEquals("SiteRole", ((CookieInfo) SSOConfig.SiteCookieInfos().get(0)).Name());
		assertEquals(SSOJoinOption.SSOJoin, SSOConfig.IsSSO());

		//disabled, SSO stays off
		SSOConfig.DsiabledSSOConfig();
		assertEquals(SSOJoinOption.SSONoJoin, SSOConfig.IsSSO());

		//after DsiabledSSOConfig the next accessor reads the server's config again
		startServer(WebSSOServer.SiteKey, "<SessionYN>false", "<SessionYN>true", "0x1000", "0x1002");
		assertEquals(SessionEnableOption.SessionEnabled, SSOConfig.IsSession());
		assertEquals(SessionProcessOption.LastPriority, SSOConfig.SessionProcessOption());
		assertEquals(30, SSOConfig.SesstionTimeOut());
	}

	@Test
	public void siteKeyTheServerCannotRead() throws Exception
	{
		// The site sends values under a key the server does not hold, so they fail to decrypt and
		// the server answers FAIL^.
		startServer("a-key-the-server-lacks-0");
		try
		{
			SSOConfig.UpdateSSOConfig();
			fail("no exception");
		}
		catch (Exception ex)
		{
			// The message joins the text for code 102, a <br>, and the server's FAIL reply.
			assertTrue(ex.getMessage().startsWith(ErrorMessage.GetMessage(102) + "<br>FAIL^"));
		}
	}

	@Test
	public void soapCalls() throws Exception
	{
		// A current token, for the wrappers called directly with serviceUrl.
		String token = domainEncrypted(time(0) + "|alice|127.0.0.1|" + time(0));
		assertEquals("true", SSOConfig.CheckAvailable(serviceUrl));
		// The server's code comes back as text: 0 for a good token, -24 for one that does not
		// decrypt.
		assertEquals("0", SSOConfig.IsValidAuthCookie(token, "localhost", "127.0.0.1", serviceUrl));
		assertEquals("-24", SSOConfig.IsValidAuthCookie("0123", "localhost", "127.0.0.1", serviceUrl));
		assertTrue(SSOConfig.IsValidAuthCookieReturnSiteCookie(token, "localhost", "127.0.0.1", serviceUrl).startsWith("T|SiteRole="));
		// The reply echoes the new session time after T|.
		assertEquals("T|20261212100000", SSOConfig.UpdateLoginSessionTime(token, "localhost", "20261212100000", serviceUrl));
		// LogSSOSiteConnect returns nothing, so the recorded call count is what shows it reached
		// the server.
		SSOConfig.LogSSOSiteConnect(token, "localhost", "localhost", serviceUrl);
		assertEquals(1, calls("LogSSOSiteConnect"));

		//a reply over several lines
		HttpServer multiLine = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		multiLine.createContext("/", ex -> {
			byte[] b = "<?xml version=\"1.0\"?>\n<Envelope>\n <Body>\n  <CheckAvailableResult>true</CheckAvailableResult>\n </Body>\n</Envelope>\n".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		multiLine.start();
		try
		{
			assertEquals("true", SSOConfig.CheckAvailable("http://localhost:" + multiLine.getAddress().getPort() + "/"));
		}
		finally
		{
			multiLine.stop(0);
		}

		// With the server stopped, the call throws instead of returning a value.
		server.Stop();
		try
		{
			SSOConfig.CheckAvailable(serviceUrl);
			fail("no exception");
		}
		catch (Exception expected) {}
	}
}
