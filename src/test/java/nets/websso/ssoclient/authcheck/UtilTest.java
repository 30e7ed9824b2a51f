/*
 * Checks Util's string, domain, cookie and calendar helpers on plain values and Spring mock
 * requests, with no server.
 */
package nets.websso.ssoclient.authcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Dictionary;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UtilTest
{
	@Test
	public void splitKeepsEmptyFieldsAndSplit2SkipsThem()
	{
		// split keeps the empty field between two dots, while split2 drops it.
		assertArrayEquals(new String[] { "a", "", "b" }, Util.split("a..b", "."));
		assertArrayEquals(new String[] { "a", "b" }, Util.split2("a..b", "."));
		// A two-character separator is matched whole, so 'x||y|z' splits only at '||' and leaves
		// 'y|z' intact. A null input gives null.
		assertArrayEquals(new String[] { "x", "y|z" }, Util.split("x||y|z", "||"));
		assertNull(Util.split(null, "."));
	}

	@Test
	public void extractDomain()
	{
		// The leading www is dropped from both a .co.kr and a .com host. IP addresses and names
		// that are already bare come back unchanged.
		assertEquals("example.co.kr", Util.ExtractDomain("www.example.co.kr"));
		assertEquals("example.com", Util.ExtractDomain("www.example.com"));
		assertEquals("127.0.0.1", Util.ExtractDomain("127.0.0.1"));
		assertEquals("example.com", Util.ExtractDomain("example.com"));
		assertEquals("example.kr", Util.ExtractDomain("example.kr"));
		// ExtractDotDomain adds a leading dot for cookie domains, but not to an IP address.
		assertEquals(".example.com", Util.ExtractDotDomain("www.example.com"));
		assertEquals("127.0.0.1", Util.ExtractDotDomain("127.0.0.1"));
		assertTrue(Util.IsIpDomain("127.0.0.1"));
		assertFalse(Util.IsIpDomain("localhost"));
	}

	@Test
	public void cookieCollections()
	{
		Cookie[] cookies = { new Cookie("other", "x"), new Cookie("list", "a%3Db%2Cc%3Dd"), new Cookie("empty", "") };
		// The list cookie holds a=b,c=d URL-encoded. It is decoded and split on commas and equals
		// signs into a two-entry dictionary.
		Dictionary dic = Util.GetCookieNameCollection(cookies, "list");
		assertEquals(2, dic.size());
		assertEquals("b", dic.get("a"));
		assertEquals("d", dic.get("c"));
		// A missing cookie gives an empty dictionary, not null.
		assertTrue(Util.GetCookieNameCollection(cookies, "missing").isEmpty());
		assertEquals("d", Util.GetNameCollection("a=b,c=d").get("c"));
		// The decoded value is returned. The default is returned for an empty value or a null
		// cookie array.
		assertEquals("a=b,c=d", Util.GetCookieValue(cookies, "list", "none"));
		assertEquals("none", Util.GetCookieValue(cookies, "empty", "none"));
		assertEquals("none", Util.GetCookieValue(null, "list", "none"));
	}

	@Test
	public void setAndDeleteCookies()
	{
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setCookies(new Cookie("sent", "v"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		Util.SetCookie(res, "added", "1", "/", "site.example.com");
		// Deleting a sent cookie adds an empty cookie with max age 0. Deleting an absent one adds
		// nothing, which is why exactly two cookies result.
		Util.DelCookie(req, res, "sent", "/", "site.example.com");
		Util.DelCookie(req, res, "absent", "/", "site.example.com");
		assertEquals(2, res.getCookies().length);
		assertEquals("1", res.getCookie("added").getValue());
		assertEquals("site.example.com", res.getCookie("added").getDomain());
		assertEquals(0, res.getCookie("sent").getMaxAge());
		assertEquals("", res.getCookie("sent").getValue());
	}

	@Test
	public void concatenateAndSetCalendar()
	{
		// Joins from index 1 onward. In the two-argument form the empty first element is left out,
		// so no leading comma appears.
		assertEquals("b-c", Util.Concatenate(new String[] { "a", "b", "c" }, "-", 1));
		assertEquals("a", Util.Concatenate(new String[] { "", "a" }, ","));
		Calendar cal = Calendar.getInstance();
		// Reads the yyyyMMddHHmmss layout. Calendar months are zero-based, so 05 becomes MAY.
		Util.SetCalendar(cal, "20010521184350");
		assertEquals(2001, cal.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, cal.get(Calendar.MONTH));
		assertEquals(21, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(18, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(43, cal.get(Calendar.MINUTE));
		assertEquals(50, cal.get(Calendar.SECOND));
	}
}
