/*
 * Static helpers for an SSO client: reading, setting and deleting servlet cookies, turning
 * "name=value,..." text into a Hashtable, splitting and joining strings, reducing a host name to
 * the domain a cookie should use, and loading a 14-digit timestamp into a Calendar. Two
 * web-service calls are offered: a hand-written HTTP/1.1 POST over a socket, whose reply is read
 * through parseResult, and a SOAP 1.2 POST through HttpURLConnection, read through parseResultXml.
 * The chains are GetCookieNameCollection to GetCookieValue to getCookie, and ExtractDomain or
 * ExtractDotDomain to IsIpDomain, then ExtractDomainImpl, split and GetDomain. The methods keep no
 * state between calls.
 */
package nets.websso.ssoclient.authcheck;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The class has no fields, so every method works only on its arguments.
 */
public class Util
{
    /// <summary>
    ///     쿠키 값을 반환한다.
    /// </summary>
    /// <param name="cookie">쿠키</param>
    /// <param name="cookieName">쿠키 이름</param>
    /// <param name="returnVal">쿠키가 없거나 비어 있을 때 반환할 값</param>
    /// <returns></returns>
    public static String GetCookieValue(Cookie[] cookie, String cookieName, String returnVal) {
        String retValue = "";

        try {
            // The name is matched exactly by getCookie, and a null array simply yields no cookie.
            Cookie c = Util.getCookie(cookie, cookieName);

            // An empty value also falls back to returnVal, so the caller's default covers both a
            // missing and an empty cookie.
            if ((c != null) && (c.getValue().length() > 0)) {
                // "UTF8" is Java's alias for UTF-8; "+" becomes a space and %XX sequences become
                // bytes, so "a%3Db" decodes to "a=b".
                retValue = URLDecoder.decode(c.getValue(), "UTF8");
            } else {
                retValue = returnVal;
            }
        } catch (Exception ex) {
            // A value that does not decode gets returnVal too.
            retValue = returnVal;
        }

        return retValue;
    }

    // 쿠키를 딕셔너리 형태로 조회한다.xxx=yyy,zzz=aaa,....
    public static Dictionary GetCookieNameCollection(Cookie[] cookie, String cookieName) {
        // Because "" is the default, a missing, empty or undecodable cookie all lead to the empty
        // Hashtable returned below.
        String decCookieValue = GetCookieValue(cookie, cookieName, "");

        Hashtable dic = new Hashtable();
        if (decCookieValue.equals("")) {
            return dic;
        }

        // Splitting happens after decoding, so an encoded comma also separates pairs:
        // "id=kim%2Clv=3" gives {id=kim, lv=3}.
        String[] cookieList = decCookieValue.split(",");

        for (int i = 0; i < cookieList.length; i++) {
            // A pair without "=" is skipped, and for "a=b=c" the text after the second "=" is
            // dropped.
            String[] splitCookie = cookieList[i].split("=");
            if (splitCookie.length > 1) {
                // If a key repeats, the later value overwrites the earlier one.
                dic.put(splitCookie[0], splitCookie[1]);
            }
        }

        return dic;
    }

    // 문자열을 딕셔너리 형태로 변환한다.xxx=yyy,zzz=aaa,....
    public static Dictionary GetNameCollection(String values) {
        Hashtable nvc = new Hashtable();

        // values must not be null; a pair without "=", as in an empty string, is skipped.
        String[] cookieList = values.split(",");

        for (int i = 0; i < cookieList.length; i++) {
            // "=v" gives an entry with an empty key, while "k=" is dropped because String.split
            // removes the trailing empty piece.
            String[] splitCookie = cookieList[i].split("=");
            if (splitCookie.length > 1) {
                // A repeated key keeps its last value.
                nvc.put(splitCookie[0], splitCookie[1]);
            }
        }

        return nvc;
    }

    /**
     * Writes a raw HTTP/1.1 POST to host:port and returns the text of the first <string> element
     * in the reply body.
     */
    private static String CallPostWS(String host, int port, String uri, String body)
                                                                                    throws Exception {
        Socket sc = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            sc = new Socket();
            sc.connect(new InetSocketAddress(host, port));
            os = sc.getOutputStream();
            is = sc.getInputStream();

            StringBuffer sb = new StringBuffer(512);
            sb.append("POST ").append(uri).append(" HTTP/1.1\r\nHost: ").append(host).append("\r\n");
            sb.append("Content-Type: application/x-www-form-urlencoded;charset=UTF8\r\n");
            // Content-Length counts the UTF-8 bytes rather than chars, so "a=가" is 3 chars but is
            // sent as 5 bytes.
            sb.append("Content-Length: ").append(body.getBytes("UTF8").length).append("\r\n\r\n")
                                         .append(body);
            os.write(sb.toString().getBytes("UTF8"));
            os.flush();

            // The reply is decoded as UTF-8 and read line by line.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"));
            String line = null;
            int contentLength = -1;
            char[] data = null;

            // 헤더를 읽으며 Content-Length를 찾고, 빈 줄에서 본문 시작
            do {
                // The loop ends only once a Content-Length header has been seen and an empty line
                // is read, which is the boundary between headers and body. If the stream ends
                // first, readLine returns null and the next line throws NullPointerException.
                line = br.readLine();
                if (line.toLowerCase().startsWith("content-length")) {
                    // The header name is matched without regard to case. The value is the trimmed
                    // text after the first colon, so "Content-Length: 120" gives 120.
                    String length = line.substring(line.indexOf(":") + 1);
                    contentLength = Integer.parseInt(length.trim());
                }
            }
            while ((contentLength == -1) || (line.length() != 0));

            data = new char[contentLength];
            br.read(data, 0, contentLength);

            // The body must be XML; its first <string> element becomes the result.
            String result = parseResult(new String(data));

            return result;
        } finally {
            // Each resource is closed in its own try block, so a failure closing one still lets
            // the others close, and close errors are ignored.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (sc != null) {
                    sc.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static String parseResult(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // This is a Xerces feature name; any DOCTYPE makes parsing throw, and a parser without the
        // feature throws at setFeature.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(result));
        Document doc = db.parse(is);

        // The builder is not namespace-aware, so the element must be named exactly "string" with
        // no prefix. With no match, item(0) is null and the next line throws NullPointerException
        // to the caller.
        Node n = doc.getElementsByTagName("string").item(0);

        // Only the first child's value is returned, so <string>OK</string> gives "OK".
        return n.getFirstChild().getNodeValue();
    }

    /// <summary>
    ///     쿠키를 반환한다.
    /// </summary>
    /// <param name="cookies">쿠키</param>
    /// <param name="name">쿠키 이름</param>
    /// <returns></returns>
    public static Cookie getCookie(Cookie[] cookies, String name) {
        int index = 0;
        boolean found = false;

        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // compareTo is case-sensitive and the first match wins.
                if (cookies[i].getName().compareTo(name) == 0) {
                    index = i;
                    found = true;
                    break;
                }

                found = false;
            }
        }

        // A null array or no match returns null.
        if (found == true) {
            return cookies[index];
        } else {
            return null;
        }
    }

    /// <summary>
    ///     구분자로 문자열을 분리한다.
    /// </summary>
    /// <param name="sInput">문자열</param>
    /// <param name="sToken">구분자</param>
    public static String[] split(String sInput, String sToken) {
        // Splits on the literal token, not a regex, and keeps every empty piece, so split("a..b.",
        // ".") gives ["a", "", "b", ""]. Null for either argument returns null.
        if ((sInput == null) || (sToken == null)) {
            return null;
        }

        String[] arrSplitted = new String[0];
        String[] arrTemp = null;

        int nPrevIndex = 0;
        int nIndex = 0;
        int i = 0;
        int nLen = sToken.length();

        while (true) {
            // The array grows by one slot per piece and copies the earlier pieces each time.
            arrTemp = new String[arrSplitted.length + 1];
            for (int j = 0; j < i; j++) {
                arrTemp[j] = new String(arrSplitted[j]);
            }

            // When no further token is found, the rest of the input from nPrevIndex becomes the
            // last piece.
            if ((nIndex = sInput.indexOf(sToken, nPrevIndex)) == -1) {
                arrTemp[i] = sInput.substring(nPrevIndex);
                arrSplitted = arrTemp;

                break;
            } else {
                arrTemp[i] = sInput.substring(nPrevIndex, nIndex);
                arrSplitted = arrTemp;
                arrTemp = null;
                // Skips the whole token length so multi-character tokens work. sToken must not be
                // empty, because indexOf would then match at nPrevIndex every time and the loop
                // would not end.
                nPrevIndex = nIndex + nLen;
                i++;
            }
        }

        return arrSplitted;
    }

    public static String[] split2(String str, String delim) {
        // StringTokenizer treats each char of delim as a separator and drops empty tokens, so
        // split2("a..b.", ".") gives ["a", "b"], unlike split.
        StringTokenizer st = new StringTokenizer(str, delim);
        int cnt = st.countTokens();
        String values[] = new String[cnt];

        for (int i = 0; i < cnt; i++) {
            values[i] = st.nextToken();
        }

        return values;
    }

    /// <summary>
    ///     KSC5601 charset으로 쿠키를 설정한다.
    /// </summary>
    /// <param name="response">HttpResponse</param>
    /// <param name="name">쿠키 이름</param>
    /// <param name="value">쿠키 값</param>
    /// <param name="path">경로</param>
    /// <param name="domain">도메인</param>
    public static void SetCookieKSC5601(HttpServletResponse response, String name, String value,
                                        String path, String domain) throws UnsupportedEncodingException {
        Cookie c;

        try {
            // URL-encoding makes spaces, commas and non-ASCII text legal in a cookie value; a
            // space becomes "+". The UTF8 fallback can itself throw UnsupportedEncodingException,
            // which the method declares.
            c = new Cookie(name, URLEncoder.encode(value, "KSC5601"));
        } catch (Exception ex) {
            // KSC5601 인코딩 실패 시 UTF8로 대체
            c = new Cookie(name, URLEncoder.encode(value, "UTF8"));
        }

        // No max age is set, so the cookie lasts only for the browser session.
        c.setPath(path);
        c.setDomain(domain);
        response.addCookie(c);
    }

    /// <summary>
    ///     쿠키를 설정한다.
    /// </summary>
    /// <param name="response">HttpResponse</param>
    /// <param name="name">쿠키 이름</param>
    /// <param name="value">쿠키 값</param>
    /// <param name="path">경로</param>
    /// <param name="domain">도메인</param>
    public static void SetCookie(HttpServletResponse response, String name, String value,
                                 String path, String domain) {
        // The value is stored unencoded; GetCookieValue URL-decodes on read, so a value containing
        // "%" or "+" set here can come back changed.
        Cookie c = new Cookie(name, value);

        c.setPath(path);
        c.setDomain(domain);
        response.addCookie(c);
    }

    /// <summary>
    ///     지정한 이름의 쿠키를 삭제한다.
    /// </summary>
    /// <param name="request">HttpRequest</param>
    /// <param name="response">HttpResponse</param>
    /// <param name="name">쿠키 이름</param>
    /// <param name="path">경로</param>
    /// <param name="domain">도메인</param>
    public static void DelCookie(HttpServletRequest request, HttpServletResponse response,
                                 String name, String path, String domain) {
        // Only a cookie the browser sent can be deleted; if none was sent, nothing is written.
        Cookie tmp = getCookie(request.getCookies(), name);

        if (tmp == null) {
            return;
        }

        tmp.setValue("");
        tmp.setPath(path);
        tmp.setDomain(domain);
        // A max age of 0 makes the browser remove the cookie. The path and domain must match those
        // it was set with, because request cookies do not carry them back.
        tmp.setMaxAge(0);
        response.addCookie(tmp);
    }

    /// <summary>
    ///     도메인 명칭이 IP 인지의 여부를 반환한다.
    /// </summary>
    /// <param name="domain">도메인 명칭</param>
    /// <returns></returns>
    public static boolean IsIpDomain(String domain) {
        String s = domain.replace('.', '0');
        char[] c = s.toCharArray();

        for (int i = 0; i < c.length; i++) {
            if (!Character.isDigit(c[i])) {
                return false;
            }
        }

        return true;
    }

    /// <summary>
    ///     domainName에 대한 도메인 명칭을 추출한다.
    /// </summary>
    /// <param name="domainName">도메인</param>
    /// <returns></returns>
    public static String ExtractDomain(String domainName) {
        if (IsIpDomain(domainName)) {
            return domainName;
        }

        return ExtractDomainImpl(domainName);
    }

    /// <summary>
    ///     domainName에 대한 도메인 명칭을 추출한다.(도메인 앞에 .을 붙인다.)
    /// </summary>
    /// <param name="domainName">도메인</param>
    /// <returns></returns>
    public static String ExtractDotDomain(String domainName) {
        if (IsIpDomain(domainName)) {
            return domainName;
        }

        return new StringBuffer(".").append(ExtractDomainImpl(domainName)).toString();
    }

    /// <summary>
    ///     domainName에 대한 도메인 명칭을 추출한다.
    /// </summary>
    /// <param name="domainName">도메인</param>
    /// <returns></returns>
    private static String ExtractDomainImpl(String domainName) {
        String[] tokens = split(domainName, ".");

        if (tokens.length >= 3 && tokens[tokens.length - 1].equals("kr")) {
            return Util.GetDomain(tokens, 3);
        } else if (tokens.length >= 3) {
            return Util.GetDomain(tokens, 2);
        } else {
            return domainName;
        }
    }

    /// <summary>
    ///     배열에서 마지막에서 n 개수만큼의 도메인을 구성한다.
    /// </summary>
    /// <param name="tokens">배열</param>
    /// <param name="cnt">개수</param>
    /// <returns></returns>
    private static String GetDomain(String[] tokens, int cnt) {
        // Joins the last cnt tokens with "."; cnt must not exceed tokens.length, which the
        // caller's length ≥ 3 check ensures. A cnt of 0 returns null.
        String ret = null;

        for (int i = tokens.length - cnt; i < tokens.length; i++) {
            if (ret != null) {
                ret = new StringBuffer(ret).append(".").append(tokens[i]).toString();
            } else {
                ret = tokens[i];
            }
        }

        return ret;
    }

    /// <summary>
    ///     배열에서 구분자를 삽입하면서 하나의 문자열로 연결한다.
    /// </summary>
    /// <param name="arr">배열</param>
    /// <param name="delim">구분자</param>
    /// <param name="startIndex">시작할 배열 객체</param>
    /// <returns></returns>
    public static String Concatenate(String[] arr, String delim, int startIndex) {
        // A delimiter is added only once ret is non-empty, so leading empty elements vanish: ["",
        // "a", "b"] with "." gives "a.b". A startIndex at or past the end gives "".
        String ret = "";

        for (int i = startIndex; i < arr.length; i++) {
            if (ret.length() > 0) {
                ret = new StringBuffer(ret).append(delim).append(arr[i]).toString();
            } else {
                ret = arr[i];
            }
        }

        return ret;
    }

    /// <summary>
    ///     배열에서 구분자를 삽입하면서 하나의 문자열로 연결한다.
    /// </summary>
    /// <param name="arr">배열</param>
    /// <param name="delim">구분자</param>
    /// <returns></returns>
    public static String Concatenate(String[] arr, String delim) {
        return Util.Concatenate(arr, delim, 0);
    }

    /// <summary>
    ///     Calendar 클래스에 문자열 시간을 이용하여 설정한다.
    /// </summary>
    /// <param name="cal">Calendar 클래스</param>
    /// <param name="timeStr">문자열 형식(20010521184350)</param>
    public static void SetCalendar(Calendar cal, String timeStr) {
        // timeStr must be at least 14 digits in yyyyMMddHHmmss order. The month is reduced by one
        // because Calendar months start at 0, so "20010521184350" sets 2001, month 4 (May), day
        // 21, 18:43:50. Milliseconds keep their previous value.
        cal
           .set(Integer.parseInt(timeStr.substring(0, 4)),
                Integer.parseInt(timeStr.substring(4, 6)) - 1,
                Integer.parseInt(timeStr.substring(6, 8)),
                Integer.parseInt(timeStr.substring(8, 10)),
                Integer.parseInt(timeStr.substring(10, 12)),
                Integer.parseInt(timeStr.substring(12, 14)));
    }

    // SOAP 형식으로 WebService 호출
    public static String CallSoapWS(String soapBody, String tagName, String soapUrl)
                                                                                    throws Exception {
        // Wraps soapBody in a SOAP 1.2 Envelope/Body, POSTs it to soapUrl and returns the text of
        // the first tagName element. With an empty tagName, the request is still sent but null is
        // returned.
        OutputStream out = null;
        BufferedReader in = null;
        String result = null;
        HttpURLConnection httpConn = null;

        try {
            StringBuffer buf = new StringBuffer();
            buf.append("<?xml version='1.0' encoding='utf-8'?>");
            buf
               .append("<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>");
            buf.append("<soap12:Body>");
            buf.append(soapBody);
            buf.append("</soap12:Body>");
            buf.append("</soap12:Envelope>");

            // The bytes are UTF-8 to match the XML declaration, and their count feeds
            // Content-Length.
            byte[] b = buf.toString().getBytes("utf-8");

            URL url = new URL(soapUrl);

            URLConnection connection = url.openConnection();
            // Only the connect phase is limited, to 5000 ms.
            connection.setConnectTimeout(5000);
            httpConn = (HttpURLConnection) connection;

            httpConn.setRequestProperty("Content-Length", String.valueOf(b.length));
            httpConn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // Headers and method must be set before getOutputStream connects, after which they can
            // no longer change.
            httpConn.setRequestMethod("POST");

            if (!httpConn.getDoOutput()) {
                // getOutputStream needs doOutput to be true.
                httpConn.setDoOutput(true);
            }

            if (!httpConn.getDoInput()) {
                httpConn.setDoInput(true);
            }

            // Writing sends the request; getInputStream then waits for the reply and throws
            // IOException on an HTTP error status.
            out = httpConn.getOutputStream();
            out.write(b);
            out.flush();

            in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "utf-8"));

            // Get the response
            String inputLine = null;
            // The reply is parsed whole, so it may come on one line or over several.
            StringBuffer reply = new StringBuffer();
            // Each line is rejoined with "\n" before parsing.
            while ((inputLine = in.readLine()) != null) {
                reply.append(inputLine).append("\n");
            }
            if (!tagName.equals("")) {
                result = Util.parseResultXml(reply.toString(), tagName);
            }
        } catch (Throwable t) {
            // Any failure, from a bad URL to a timeout, becomes a plain Exception carrying the
            // ErrorCode.ERR_SERVER_CONNECT message without the cause. Parse failures do not reach
            // here, because parseResultXml returns null instead.
            throw new Exception(ErrorMessage.GetMessage(ErrorCode.ERR_SERVER_CONNECT));
        }
        finally {
            // Each resource is released in its own try block, so one failure does not stop the
            // rest.
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e) {
            }

            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e) {
            }

            try {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            catch (Exception e) {
            }
        }

        // The result is null when tagName is empty or when parseResultXml failed.
        return result;
    }

    /**
     * Xml을 Parsing한다.
     * 
     * @param strLine
     *            파싱할 Xml
     * @param tagName
     *            태그 이름
     * @return Xml 에서 태그 이름을 가진 Node 값
     */
    public static String parseResultXml(String strLine, String tagName) {
        String str = null;
        // Any failure is printed and yields null instead of an exception. Failures include
        // malformed XML, a DOCTYPE, an unsupported feature, a missing tag or an empty element.
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(strLine));
            Document doc = db.parse(is);
            // The builder is not namespace-aware, so tagName must include any prefix exactly as
            // written in the reply.
            Node n = doc.getElementsByTagName(tagName).item(0);
            str = n.getFirstChild().getNodeValue();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return str;
    }
}
