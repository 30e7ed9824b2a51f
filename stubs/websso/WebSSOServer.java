// A plain stand-in for the WebSSO server, the sign-in service that this library calls and that
// can't be had here. It is not that server: it answers the library's SOAP calls, computed from each
// request with the library's Crypto, serves the site config in stubs/websso-config.xml, and signs in
// whatever user id its AuthCheck page is given, with no password. The tests start it in-process;
// `mvn -q compile && java -cp target/classes stubs/websso/WebSSOServer.java` starts it on localhost:8089.
package websso;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nets.websso.ssoclient.authcheck.Crypto;

public class WebSSOServer
{
	//The site key (the site's WEBSSO_ENC_KEY) that the stand-in shares with the site
	public static final String SiteKey = "websso-example-site-key!";

	//Every SOAP call received: the operation, then its parameters, space separated
	public final List<String> Calls = Collections.synchronizedList(new ArrayList<String>());

	private final String config;
	private final Document doc;
	private final HttpServer server;
	private final Crypto crypto = new Crypto();

	//Serves the config XML given on localhost:port (0 for a free port)
	public WebSSOServer(int port, String configXml) throws Exception
	{
		config = configXml.replaceAll("(?s)<!--.*?-->", "").replaceAll(">\\s+<", "><").trim();
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(config)));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::Handle);
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new WebSSOServer(port, new String(Files.readAllBytes(Paths.get("stubs/websso-config.xml")), "UTF-8"));
		System.out.println("WebSSO stand-in on http://localhost:" + port + "/");
	}

	public int Port()
	{
		return server.getAddress().getPort();
	}

	public void Stop()
	{
		server.stop(0);
	}

	//SOAP calls come as POSTs; any GET is the sign-in (AuthCheck) page
	private void Handle(HttpExchange ex) throws IOException
	{
		try
		{
			if (ex.getRequestMethod().equals("POST"))
				Soap(ex);
			else
				SignIn(ex);
		}
		catch (Exception e)
		{
			Send(ex, 500, "text/plain", e.toString());
		}
	}

	private void Soap(HttpExchange ex) throws Exception
	{
		Document req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
		Node op = req.getElementsByTagName("soap12:Body").item(0).getFirstChild();
		String name = op.getNodeName();
		List<String> p = new ArrayList<String>();
		for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
			p.add(URLDecoder.decode(n.getTextContent(), "UTF-8"));
		Calls.add(name + " " + String.join(" ", p));

		String result = "";
		if (name.equals("PopulateProviderConfig"))
		{
			try
			{
				for (String value : p)
					crypto.tdesDecryptString(SiteKey, value);
				result = "OK^" + crypto.tdesEncryptString(SiteKey, config);
			}
			catch (Exception e)
			{
				result = "FAIL^the site values do not decrypt with the site key";
			}
		}
		else if (name.equals("CheckAvailable"))
			result = "true";
		else if (name.equals("IsValidAuthCookie"))
			result = String.valueOf(Check(Token(p.get(0)), p.get(2)));
		else if (name.equals("IsValidAuthCookieReturnSiteCookie"))
		{
			String[] token = Token(p.get(0));
			int code = Check(token, p.get(2));
			result = code == 0 ? "T|" + Values("SSOSite", "SiteDomainEncKey", token[1]) : "F|" + code;
		}
		else if (name.equals("UpdateLoginSessionTime"))
			result = Token(p.get(0)) != null ? "T|" + p.get(2) : "F|-24";
		else if (name.equals("LogSSOSiteConnect"))
			System.out.println("site connection: " + p.get(2) + " in " + p.get(1));
		else
			throw new Exception("unknown operation " + name);

		Send(ex, 200, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><" + name + "Response>"
			+ "<" + name + "Result>" + Escape(result) + "</" + name + "Result></" + name + "Response></soap12:Body></soap12:Envelope>");
	}

	//Signs in the user named by the IDTagName parameter and returns to the ReturnURL one
	private void SignIn(HttpExchange ex) throws Exception
	{
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String idTag = Get("IDTagName");
		String returnTag = Get("ReturnURLTagName");
		String id = q.get(idTag);
		String back = q.containsKey(returnTag) ? q.get(returnTag) : "/";
		if (id == null || id.equals(""))
		{
			Send(ex, 200, "text/html; charset=utf-8", "<html><body><form method='get'>User ID <input name='" + idTag + "'>"
				+ "<input type='hidden' name='" + returnTag + "' value='" + Escape(back) + "'><input type='submit' value='Sign in'></form></body></html>");
			return;
		}

		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		String token = crypto.tdesEncryptString(Get("DomainEncKey"), now + "|" + id + "|" + ip + "|" + now);
		String listName = doc.getElementsByTagName("CookieList").item(0).getAttributes().item(0).getNodeValue();
		String scope = "; Path=/; Domain=" + Get("Domain");
		ex.getResponseHeaders().add("Set-Cookie", Get("DomainCookie") + "=" + token + scope);
		ex.getResponseHeaders().add("Set-Cookie", listName + "=" + URLEncoder.encode(Values("SSODomain", "DomainEncKey", id), "UTF-8") + scope);
		ex.getResponseHeaders().add("Location", back);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	//The token's fields, or null when it does not decrypt with DomainEncKey
	private String[] Token(String token)
	{
		try
		{
			return crypto.tdesDecryptString(Get("DomainEncKey"), token).split("\\|", -1);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	//0 for a good token, else its error code
	private int Check(String[] token, String ip)
	{
		if (token == null)
			return -24;
		if (token.length < 4)
			return -22;
		if (Get("ClientIPCheck").equalsIgnoreCase("true") && !token[2].equals(ip))
			return -12;
		return 0;
	}

	//The user's values of the CookieList in the parent element, as name=value,...
	private String Values(String parent, String keyTag, String user) throws Exception
	{
		Element list = (Element) ((Element) doc.getElementsByTagName(parent).item(0)).getElementsByTagName("CookieList").item(0);
		NodeList cookies = list.getElementsByTagName("Cookie");
		StringBuffer values = new StringBuffer();
		for (int i = 0; i < cookies.getLength(); i++)
		{
			Element cookie = (Element) cookies.item(i);
			String value = cookie.getAttribute("name") + ":" + user;
			if (cookie.getAttribute("encYN").equalsIgnoreCase("true"))
				value = crypto.tdesEncryptString(Get(keyTag), value);
			values.append(i > 0 ? "," : "").append(cookie.getAttribute("name")).append("=").append(value);
		}
		return values.toString();
	}

	private String Get(String tag)
	{
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String Escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
	}

	private static void Send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
