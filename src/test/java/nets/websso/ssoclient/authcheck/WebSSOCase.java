package nets.websso.ssoclient.authcheck;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import websso.WebSSOServer;

//Starts the WebSSO stand-in and binds the site's java:comp/env settings to it
public abstract class WebSSOCase
{
	protected final Crypto crypto = new Crypto();
	protected WebSSOServer server;
	protected String serviceUrl;

	@Before
	public void startServer() throws Exception
	{
		startServer(WebSSOServer.SiteKey);
	}

	//Starts the stand-in with the shipped config, changed by the (old, new) text pairs given
	protected void startServer(String encKey, String... replacements) throws Exception
	{
		stopServer();
		// The path is relative to the working directory, so tests must run from the project root.
		String xml = new String(Files.readAllBytes(Paths.get("stubs/websso-config.xml")), "UTF-8");
		// Replacements come in pairs. An odd count throws on the last one.
		for (int i = 0; i < replacements.length; i += 2)
			xml = xml.replace(replacements[i], replacements[i + 1]);
		server = new WebSSOServer(0, xml);
		serviceUrl = "http://localhost:" + server.Port() + "/WebSSO/SSOService";
		// Replaces any earlier JNDI bindings, so each restart starts from these alone.
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		jndi.bind("java:comp/env/WEBSSO_ENC_KEY", encKey);
		jndi.bind("java:comp/env/SSO_PROVIDER_DOMAIN", "localhost:8089");
		jndi.bind("java:comp/env/SITESERVER_IP", "127.0.0.1");
		jndi.bind("java:comp/env/SITESERVER_DNS", "localhost");
		jndi.bind("java:comp/env/WEBSSO_SSOSERVICE_URL", serviceUrl);
		SSOConfig.DsiabledSSOConfig();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.Stop();
		SSOConfig.DsiabledSSOConfig();
	}

	//yyyyMMddHHmmss, the given minutes from now
	protected static String time(int minutes)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
	}

	//Encrypted with the stand-in's DomainEncKey, as the SSO server makes tokens and domain values
	protected String domainEncrypted(String text) throws Exception
	{
		return crypto.tdesEncryptString(SSOConfig.SSODomainEncKey(), text);
	}

	protected int calls(String operation)
	{
		int n = 0;
		// Matching the name plus a space keeps IsValidAuthCookie from also counting
		// IsValidAuthCookieReturnSiteCookie.
		for (String call : server.Calls)
			if (call.startsWith(operation + " "))
				n++;
		return n;
	}
}
