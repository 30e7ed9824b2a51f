/*
 * Holds the SSO client's configuration in static fields that are filled on demand from a provider
 * web service, and wraps that service's other SOAP operations. Each getter compares its field with
 * a not-loaded sentinel; while the sentinel is still there it calls UpdateSSOConfig.
 * UpdateSSOConfig reads keys from JNDI, requests the configuration, decrypts the reply and walks
 * the XML to refill every field in one pass. The fields are shared by every caller of the class.
 * DsiabledSSOConfig puts most fields back to their sentinels, so the next getter call reloads. The
 * remaining public methods each build one SOAP body from URL-encoded arguments and pass it to
 * Util.CallSoapWS.
 */
package nets.websso.ssoclient.authcheck;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSOConfig {
	public static final String AuthCheckCookieName = "AUTHCHK";
	public static final String ErrorCodeCookieName = "AUTHERR";
	public static final String AuthcheckSuccessValue = "T";
	public static final String AuthCheckFailValue = "F";
	public static final String RequestSSOSiteParam = "ssosite";
	
	private static final String xPathIDTagName = "LogonForm/IDTagName";
	private static final String xPathPwdTagName = "LogonForm/PwdTagName";
	private static final String xPathCredTypeTagName = "LogonForm/CredentialTypeTagName";
	private static final String xPathReturnURLTagName = "LogonForm/ReturnURLTagName";
	private static final String xPathLogonPage = "LogonForm/LogonPage";
	private static final String xPathLogoffPage = "LogonForm/LogoffPage";
	private static final String xPathAuthCheckPage = "LogonForm/AuthCheckPage";
	
	private static final String xPathProviderDomain = "AuthServer/ProviderDomain";
	private static final String xPathClientIPCheck = "AuthServer/ClientIPCheck";
		
	private static final String xPathTimeout = "SSOProvider/TimeOut";
	private static final String xPathLogoutType = "SSOProvider/LogoutType";
	
	private static final String xPathSessionYN = "SSOProvider/SessionYN";
	private static final String xPathSessionOption = "SSOProvider/SessionProcessOption";
	private static final String xPathSessionTimeOut = "SSOProvider/SessionReconnectTimeOut";
	private static final String xPathAppURL = "SSOProvider/ApplicationURL";
	
	private static final String xPathSSODomain = "SSOProvider/SSODomain/Domain";
	private static final String xPathDomainCookieName = "SSOProvider/SSODomain/DomainCookie";
	private static final String xPathDomainEncKey = "SSOProvider/SSODomain/DomainEncKey";
	private static final String xPathSSOYN = "SSOProvider/SSODomain/SSOYN";
	private static final String xPathDomainAddCookieName = "SSOProvider/SSODomain/CookieList";
	private static final String xPathDomainAddCookie = "SSOProvider/SSODomain/CookieList/Cookie";
	
	private static final String xPathSiteDomain = "SSOProvider/SSODomain/SSOSite/SiteDomain";
	private static final String xPathSitePublicIP = "SSOProvider/SSODomain/SSOSite/PublicIP";
	
	private static final String xPathSiteDomainCookieName = "SSOProvider/SSODomain/SSOSite/SiteDomainCookie";
	private static final String xPathSiteDomainEncKey = "SSOProvider/SSODomain/SSOSite/SiteDomainEncKey";
	
	private static final String xPathSiteDomainCookie = "SSOProvider/SSODomain/SSOSite/CookieList/Cookie";
		
	
	
	/**
	 * Each cached value starts at a sentinel (empty string, -1 or an Invalid/UnusedSession enum
	 * value). The matching getter reads that sentinel as "not loaded yet" and triggers a full
	 * reload.
	 */
	private static String idTag = "";
	private static String pwdTag = "";
	private static String credTypeTag = "";
	private static String returnUrlTag = "";
	private static String logonPage = "";
	private static String logoffPage = "";
	private static String authCheckPage = "";
	private static String providerDomain = "";
	private static ClientIPCheckOption clientIPCheck = ClientIPCheckOption.Invalid;
	private static int timeOut = -1;
	private static LogoutType logoutType = LogoutType.Invalid;
	private static SessionEnableOption sessionOption = SessionEnableOption.Invalid;
	private static SessionProcessOption sessionProcOption = SessionProcessOption.UnusedSession;
	private static int sessionTimeOut = -1;
	private static String appURL = "";
	private static String ssoDomain = "";
	private static String ssoDomainAuthCookie = "";
	private static String ssoDomainEncKey = "";
	private static SSOJoinOption ssoJoinOption = SSOJoinOption.Invalid;
	private static String ssoDomainAddCookie = "";
	/**
	 * Holds CookieInfo objects built from the Cookie children of the SSODomain CookieList. The
	 * list is cleared and refilled on each reload, so repeated reloads do not duplicate entries.
	 */
	private static List ssoDomainCookieInfoList  = new ArrayList();
	private static String siteDomain = "";
	private static String publicIP = "";
	private static String siteDomainCookie = "";
	private static String siteDomainEncKey = "";
	private static String siteAddcookie = "";
	/**
	 * Holds the CookieInfo objects from the SSOSite CookieList, cleared and refilled the same way
	 * as the domain list.
	 */
	private static List siteCookieInfoList = new ArrayList();
	
	
	/**
	 * Created lazily by GetCrypt and then reused for every encrypt and decrypt call in the class.
	 */
	private static Crypto crypt = null;
	
	/**
	 * An empty tag means not loaded. UpdateSSOConfig refreshes all fields, not only this one. If
	 * the service call inside it fails, it returns without error, so this can still return an
	 * empty string.
	 */
	public static String IDTagName() throws Exception {
		if(idTag.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return idTag;
	}
	
	public static String PwdTagName() throws Exception{
		if(pwdTag.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return pwdTag;
	}
	
	public static String CredentialTypeTagName() throws Exception{
		if(credTypeTag.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return credTypeTag;
	}
	
	public static String ReturnURLTagName() throws Exception{
		if(returnUrlTag.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return returnUrlTag;
	}
	
	public static String LogonPage() throws Exception{
		if(logonPage.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return new StringBuffer("http://").append(providerDomain).append(appURL).append(logonPage).toString();
	}
	
	/**
	 * Same composition as LogonPage, but with the https scheme.
	 */
	public static String SecureLogonPage() throws Exception{
		if(logonPage.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return new StringBuffer("https://").append(providerDomain).append(appURL).append(logonPage).toString();
	}
	
	/**
	 * Built the same way as LogonPage from the logoff path. That path already starts with a slash
	 * after parsing.
	 */
	public static String LogoffPage() throws Exception{
		if(logoffPage.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return new StringBuffer("http://").append(providerDomain).append(appURL).append(logoffPage).toString();
	}
	
	/**
	 * Built the same way as LogonPage from the auth-check path.
	 */
	public static String AuthCheckPage() throws Exception{
		if(authCheckPage.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return new StringBuffer("http://").append(providerDomain).append(appURL).append(authCheckPage).toString();
	}
	
	/**
	 * This value is first set from the JNDI entry during a reload and then replaced by the
	 * ProviderDomain element of the returned XML.
	 */
	public static String ProviderDomain() throws Exception{
		if(providerDomain.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return providerDomain;
	}
	
	/**
	 * The value becomes IPChecking only when the XML text equals true, ignoring case. Any other
	 * loaded text gives IPNoChecking, so Invalid remains only until the first successful load.
	 */
	public static ClientIPCheckOption IsClientIPCheck() throws Exception{
		if(clientIPCheck == ClientIPCheckOption.Invalid) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return clientIPCheck;
	}
	
	/**
	 * -1 is the not-loaded marker. A timeout actually configured as -1 would therefore trigger a
	 * reload on every call.
	 */
	public static int TimeOut() throws Exception{
		if(timeOut == -1) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return timeOut;
	}
	
	/**
	 * LogoutType stays Invalid after a reload when the XML value is neither 1 nor 0, so such a
	 * configuration reloads on every call.
	 */
	public static LogoutType LogoutOption() throws Exception{
		if(logoutType == LogoutType.Invalid) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return logoutType;
	}
	
	public static SessionEnableOption IsSession() throws Exception{
		if(sessionOption == SessionEnableOption.Invalid) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return sessionOption;
	}
	
	/**
	 * Reloads only when sessions are already known to be enabled. If no load has happened yet,
	 * sessionOption is Invalid and the default UnusedSession is returned without loading.
	 */
	public static SessionProcessOption SessionProcessOption() throws Exception{
		if(sessionOption == SessionEnableOption.SessionEnabled) {
			if(sessionProcOption == SessionProcessOption.UnusedSession) {
				try {
					UpdateSSOConfig();
				}
				catch(Exception ex) {
					throw ex;
				}
			}
		}
		return sessionProcOption;
	}

	/**
	 * Reloads under the same rule as SessionProcessOption. A disabled session sets this to 0
	 * during parsing.
	 */
	public static int SesstionTimeOut() throws Exception{
		if(sessionOption == SessionEnableOption.SessionEnabled) {
			if(sessionTimeOut == -1) {
				try {
					UpdateSSOConfig();
				}
				catch(Exception ex) {
					throw ex;
				}
			}
		}
		return sessionTimeOut;
	}
	
	public static String SSODomainAuthCookieName() throws Exception{
		if(ssoDomainAuthCookie.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return ssoDomainAuthCookie;
	}
	
	public static String SSODomainEncKey() throws Exception{
		if(ssoDomainEncKey.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return ssoDomainEncKey;
	}
	
	/**
	 * DsiabledSSOConfig sets this to SSONoJoin rather than Invalid, so after that call this getter
	 * returns SSONoJoin without reloading.
	 */
	public static SSOJoinOption IsSSO() throws Exception{
		if(ssoJoinOption == SSOJoinOption.Invalid) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return ssoJoinOption;
	}
	
	public static String SSODomainAddCookie() throws Exception{
		if(ssoDomainAddCookie.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return ssoDomainAddCookie;
	}
	
	/**
	 * Reloads only when the CookieList attribute value is already known and the list is empty.
	 * Before any load it returns the empty list as is.
	 */
	public static List SSODomainCookieInfos() throws Exception{
		if(ssoDomainAddCookie.equals("") == false) {
			if(ssoDomainCookieInfoList.size() == 0) {
				try {
					UpdateSSOConfig();
				}
				catch(Exception ex) {
					throw ex;
				}
			}
		}
		return ssoDomainCookieInfoList;
	}
	
	public static String SiteDomain() throws Exception{
		if(siteDomain.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return siteDomain;
	}
	
	public static String SSODomain() throws Exception{
		if(ssoDomain.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return ssoDomain;
	}
	
	public static String SiteDomainCookieName() throws Exception{
		if(siteDomainCookie.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return siteDomainCookie;
	}
	
	/**
	 * The reload is keyed on the site cookie name being known and the site list being empty.
	 * Otherwise the current list is returned as is.
	 */
	public static List SiteCookieInfos() throws Exception{
		if(siteDomainCookie.equals("") == false) {
			if(siteCookieInfoList.size() == 0) {
				try {
					UpdateSSOConfig();
				}
				catch(Exception ex) {
					throw ex;
				}
			}
		}
		return siteCookieInfoList;
	}
	
	public static String SiteDomainEncKey() throws Exception{
		if(siteDomainEncKey.equals("")) {
			try {
				UpdateSSOConfig();
			}
			catch(Exception ex) {
				throw ex;
			}
		}
		return siteDomainEncKey;
	}
	
	/**
	 * Rebuilds all cached fields from the provider. It throws on JNDI, decryption, parse or value
	 * errors after logging the stack trace. When the config request itself throws, it returns
	 * silently. Fields assigned before a failure keep their new values, while later ones keep
	 * their old ones.
	 */
	public static void UpdateSSOConfig() throws Exception {
		try {
			// Each lookup reads from the component environment. A missing entry throws, which
			// reaches the outer catch and is rethrown.
			Context ctx = new InitialContext();
			Object value = ctx.lookup("java:comp/env/WEBSSO_ENC_KEY");
			String encKey = value.toString();
			value = ctx.lookup("java:comp/env/SSO_PROVIDER_DOMAIN");
			// Sets providerDomain from the crypto call so the request can use it. The AuthServer
			// section of the reply overwrites it later.
			providerDomain = GetCrypt().tdesEncryptString(encKey, value.toString());
			value = ctx.lookup("java:comp/env/SITESERVER_IP");
			String siteServerIP = GetCrypt().tdesEncryptString(encKey, value.toString());
			value = ctx.lookup("java:comp/env/SITESERVER_DNS");
			String siteServerDNS = GetCrypt().tdesEncryptString(encKey, value.toString());
			String soapUrl = "";
			// The service URL entry is optional. Any failure to look it up falls back to the
			// built-in endpoint.
			try {
				soapUrl = ctx.lookup("java:comp/env/WEBSSO_SSOSERVICE_URL").toString();
			}
			catch(Exception ex) {
				soapUrl = "http://203.0.113.96/WebSSO/AuthWeb/WebServices/SSOService.asmx";
			}
			
			String result = "";
			try {
				// A failed config request ends the reload without an exception, leaving every
				// field as it was.
				result = PopulateProviderConfig(providerDomain, siteServerIP, siteServerDNS, encKey, soapUrl);
			}
			catch(Exception ex) {
				return;
			}
			
			// Result is "<status>^<encrypted config XML>"
			String status = result.substring(0, result.indexOf(ErrorMessage.MsgSep, 0));
			// If the reply has no separator, indexOf gives -1 and substring(0, -1) throws. That
			// exception is logged and rethrown by the outer catch.
			if(status.equals(ErrorMessage.FailFlag)) {
				System.out.println(result);
				// The thrown message is the ERR_REQUEST_SSOCONFIG text, then a <br>, then the raw
				// reply.
				throw new Exception(new StringBuffer(ErrorMessage.GetMessage(ErrorCode.ERR_REQUEST_SSOCONFIG)).append("<br>").append(result).toString());
			}
			String xmlStr = "<?xml version='1.0' encoding='utf-8'?>";
			// Decrypts everything after the first separator and puts an XML declaration in front
			// of it before parsing.
			String xmlResult = new StringBuffer(xmlStr).append(GetCrypt().tdesDecryptString(encKey, result.substring(result.indexOf(ErrorMessage.MsgSep,0)+1))).toString();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// These settings stop external general and parameter entities, XInclude and
			// entity-reference expansion from being processed while the reply is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlResult));
			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();
			// Only the first LogonForm element is read. If there is none, item(0) is null and the
			// next line throws a NullPointerException.
			NodeList nodelist = root.getElementsByTagName("LogonForm");
			Node lfnode = nodelist.item(0);
			int nodeLength = lfnode.getChildNodes().getLength();
			// Iterates over every child node, including whitespace text nodes; their #text names
			// match no branch. Each matched element must have a first child holding its text, or
			// getNodeValue is called on null.
			for(int i=0; i < nodeLength; i++) {
				if(lfnode.getChildNodes().item(i).getNodeName().equals("IDTagName"))
					idTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("PwdTagName"))
					pwdTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("CredentialTypeTagName"))
					credTypeTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("ReturnURLTagName"))
					returnUrlTag = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("LogonPage")){
					logonPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					// Adds a leading slash when it is missing, so Logon.aspx becomes /Logon.aspx.
					// This lets the URL getters append the path directly after appURL.
					logonPage = !logonPage.substring(0,1).equals("/") ? new StringBuffer("/").append(logonPage).toString() : logonPage; 
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("LogoffPage")){
					logoffPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					logoffPage = !logoffPage.substring(0,1).equals("/") ? new StringBuffer("/").append(logoffPage).toString() : logoffPage; 
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("AuthCheckPage")){
					authCheckPage = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					authCheckPage = !authCheckPage.substring(0,1).equals("/") ? new StringBuffer("/").append(authCheckPage).toString() : authCheckPage; 
				}
			}
			
			nodelist = root.getElementsByTagName("AuthServer");
			lfnode = nodelist.item(0);
			nodeLength = lfnode.getChildNodes().getLength();			
			for(int i=0; i < nodeLength; i++) {
				if(lfnode.getChildNodes().item(i).getNodeName().equals("ProviderDomain")){
					providerDomain = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}				
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("ClientIPCheck")){
					// A case-insensitive comparison with true, so True and TRUE both enable IP
					// checking.
					clientIPCheck = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().toLowerCase().equals("true") ? ClientIPCheckOption.IPChecking : ClientIPCheckOption.IPNoChecking;
				}
			}
			
			nodelist = root.getElementsByTagName("SSOProvider");
			lfnode = nodelist.item(0);
			nodeLength = lfnode.getChildNodes().getLength();
			for(int i=0; i < nodeLength; i++) {
				if(lfnode.getChildNodes().item(i).getNodeName().equals("TimeOut")){
					// A non-numeric value throws NumberFormatException and aborts the reload after
					// the LogonForm and AuthServer fields have already been updated.
					timeOut = Integer.parseInt(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
				}
				
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("LogoutType")){
					String logout = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
					// 1 maps to AllLogout and 0 to SiteLogout. Anything else leaves the Invalid
					// marker, which makes LogoutOption reload on each call.
					if(logout.equals("1")) logoutType = LogoutType.AllLogout;
					else if(logout.equals("0")) logoutType = LogoutType.SiteLogout;
					else logoutType = LogoutType.Invalid;
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("SessionYN")){
					sessionOption = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().toLowerCase().equals("true") ? SessionEnableOption.SessionEnabled : SessionEnableOption.SessionDisabled;					
					// When sessions are disabled, the process option and reconnect timeout are
					// fixed here instead of being read from the XML.
					if(sessionOption == SessionEnableOption.SessionDisabled) {
						sessionProcOption = SessionProcessOption.UnusedSession;
						sessionTimeOut = 0;
					}					
					else {
						// The process option and reconnect timeout follow SessionYN as the next two nodes
						i++;
						String option = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						// The option is matched as a literal string. Anything other than the two
						// listed values falls through to LastPriority.
						if(option.equals("0x1000")) sessionProcOption = SessionProcessOption.UnusedSession;
						else if(option.equals("0x1001")) sessionProcOption = SessionProcessOption.FirstPriority;
						else sessionProcOption = SessionProcessOption.LastPriority;
						i++;
						// The second step reads the reconnect timeout as an integer. Non-numeric
						// text throws and ends the reload.
						sessionTimeOut = Integer.parseInt(lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
					}
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("ApplicationURL")){
					appURL = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();					
				}
			}
			
			nodelist = root.getElementsByTagName("SSODomain");
			lfnode = nodelist.item(0);
			nodeLength = lfnode.getChildNodes().getLength();
			for(int i=0; i < nodeLength; i++) {
				if(lfnode.getChildNodes().item(i).getNodeName().equals("Domain")){
					ssoDomain = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("DomainCookie")){
					ssoDomainAuthCookie = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("DomainEncKey")){
					ssoDomainEncKey = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("SSOYN")){
					ssoJoinOption = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().toLowerCase().equals("true") ? SSOJoinOption.SSOJoin : SSOJoinOption.SSONoJoin;
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("CookieList")){
					// Takes the value of the first attribute of the CookieList element as the
					// additional domain cookie setting.
					ssoDomainAddCookie = lfnode.getChildNodes().item(i).getAttributes().item(0).getNodeValue();
					int length = lfnode.getChildNodes().item(i).getChildNodes().getLength();
					ssoDomainCookieInfoList.clear();
					// Every child of CookieList is expected to carry encYN and name attributes. A
					// text node between Cookie elements has null attributes and makes this loop
					// throw.
					for(int j=0; j < length; j++) {
						// encYN is compared with true ignoring case, so any other value marks the
						// cookie as not encrypted.
						boolean isEnc = lfnode.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("encYN").getNodeValue().toLowerCase().equals("true");
						String cookieName = lfnode.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("name").getNodeValue();
						CookieInfo cookie = new CookieInfo(cookieName, isEnc);
						ssoDomainCookieInfoList.add(cookie);
					}					
				}
			}
			
			nodelist = root.getElementsByTagName("SSOSite");
			lfnode = nodelist.item(0);
			nodeLength = lfnode.getChildNodes().getLength();
			for(int i=0; i < nodeLength; i++) {
				if(lfnode.getChildNodes().item(i).getNodeName().equals("SiteDomain")){
					siteDomain = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("PublicIP")){
					publicIP = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("SiteDomainCookie")){
					siteDomainCookie = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("SiteDomainEncKey")){
					siteDomainEncKey = lfnode.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
				}
				else if(lfnode.getChildNodes().item(i).getNodeName().equals("CookieList")){
					// Same per-child rules as the domain CookieList. No attribute is read from the
					// site CookieList element itself.
					int length = lfnode.getChildNodes().item(i).getChildNodes().getLength();					
					siteCookieInfoList.clear();
					for(int j=0; j < length; j++) {
						boolean isEnc = lfnode.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("encYN").getNodeValue().toLowerCase().equals("true");
						String cookieName = lfnode.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("name").getNodeValue();
						CookieInfo cookie = new CookieInfo(cookieName, isEnc);
						siteCookieInfoList.add(cookie);
					}					
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Takes the cookie name from attribute position 2 and the encryption flag from position 1 of
	 * the map. It then prints name^flag^ appended to the given text. A null map prints nothing.
	 */
	private static void addCookieList(String cookieList, NamedNodeMap cookie) {		
		if(cookie == null) return;
		CookieInfo info = new CookieInfo(cookie.item(2).getNodeValue(), cookie.item(1).getNodeValue().toLowerCase().equals("true"));
		cookieList = new StringBuffer(String.valueOf(cookieList)).append(info.Name()).append("^").append(info.IsEnc()).append("^").toString();
		System.out.println(cookieList);
	}
	
	/**
	 * Resets the fields to their not-loaded sentinels so the next getter triggers a reload, except
	 * ssoJoinOption, which is set to SSONoJoin. providerDomain and the two cookie lists are not
	 * touched.
	 */
	public static void DsiabledSSOConfig() {
		ssoJoinOption = SSOJoinOption.SSONoJoin;
		idTag = "";
		pwdTag = "";
		credTypeTag = "";
		returnUrlTag = "";
		logonPage = "";
		logoffPage = "";
		authCheckPage = "";
		clientIPCheck = ClientIPCheckOption.Invalid;
		timeOut = -1;
		logoutType = LogoutType.Invalid;
		sessionOption = SessionEnableOption.Invalid;
		sessionProcOption = SessionProcessOption.UnusedSession;
		sessionTimeOut = -1;
		appURL = "";
		ssoDomain = "";
		ssoDomainAuthCookie = "";
		ssoDomainEncKey = "";
		ssoJoinOption = SSOJoinOption.SSONoJoin;
		ssoDomainAddCookie = "";		
		siteDomain = "";
		publicIP = "";
		siteDomainCookie = "";
		siteDomainEncKey = "";
	}
	
	/**
	 * Lazily creates the single Crypto instance shared by all reloads.
	 */
	private static Crypto GetCrypt() {
		if(crypt == null) {
			crypt = new Crypto();
		}
		return crypt;
	}
	
	/**
	 * Sends the provider domain, site server IP and DNS as URL-encoded UTF-8 text. For example, a
	 * b/c becomes a+b%2Fc. The text that Util.CallSoapWS returns for the result tag is passed back
	 * unchanged. The encKey parameter is not sent.
	 */
	private static String PopulateProviderConfig(String providerDomain, String siteServerIP, String siteServerDNS, String encKey, String soapUrl) throws Exception{
		String result = "";
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<PopulateProviderConfig xmlns='http://www.sso-vendor.example/ns'>");
			soapBody.append("<providerDomain>");
			soapBody.append(URLEncoder.encode(providerDomain, "UTF-8"));
			soapBody.append("</providerDomain>");
			soapBody.append("<siteServerIP>");
			soapBody.append(URLEncoder.encode(siteServerIP, "UTF-8"));
			soapBody.append("</siteServerIP>");
			soapBody.append("<siteDNS>");
			soapBody.append(URLEncoder.encode(siteServerDNS, "UTF-8"));
			soapBody.append("</siteDNS>");
			soapBody.append("</PopulateProviderConfig>");			
			String tagName = "PopulateProviderConfigResult";
			result = Util.CallSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch(Exception ex) {
			throw ex;
		}
		return result;
	}	
		
	/**
	 * Builds an UpdateLoginSessionTime request from the token, domain and update time, each
	 * URL-encoded. A null argument makes URLEncoder.encode throw before any call is made.
	 */
	public static String UpdateLoginSessionTime(String encryptedToken, String domain, String updateTime, String soapUrl) throws Exception{
		String result = "";
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<UpdateLoginSessionTime xmlns='http://www.sso-vendor.example/ns'>");
			soapBody.append("<encryptedToken>");
			soapBody.append(URLEncoder.encode(encryptedToken, "UTF-8"));
			soapBody.append("</encryptedToken>");
			soapBody.append("<domain>");
			soapBody.append(URLEncoder.encode(domain, "UTF-8"));
			soapBody.append("</domain>");
			soapBody.append("<updateTime>");
			soapBody.append(URLEncoder.encode(updateTime, "UTF-8"));
			soapBody.append("</updateTime>");
			soapBody.append("</UpdateLoginSessionTime>");			
			String tagName = "UpdateLoginSessionTimeResult";
			result = Util.CallSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch(Exception ex) {
			throw ex;
		}
		return result;
	}
	
	/**
	 * Sends the token, domain and client IP, URL-encoded, and returns the service's text for
	 * IsValidAuthCookieResult without interpreting it.
	 */
	public static String IsValidAuthCookie(String encryptedToken, String domain, String userIP, String soapUrl) throws Exception{
		String result = "";
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<IsValidAuthCookie xmlns='http://www.sso-vendor.example/ns'>");
			soapBody.append("<encryptedToken>");
			soapBody.append(URLEncoder.encode(encryptedToken, "UTF-8"));
			soapBody.append("</encryptedToken>");
			soapBody.append("<domain>");
			soapBody.append(URLEncoder.encode(domain, "UTF-8"));
			soapBody.append("</domain>");
			soapBody.append("<userIP>");
			soapBody.append(URLEncoder.encode(userIP, "UTF-8"));
			soapBody.append("</userIP>");
			soapBody.append("</IsValidAuthCookie>");			
			String tagName = "IsValidAuthCookieResult";
			result = Util.CallSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch(Exception ex) {
			throw ex;
		}
		return result;
	}
	
	/**
	 * The ssoSite argument is placed in the domain element of the request. Otherwise this builds
	 * the request like IsValidAuthCookie, under its own operation name.
	 */
	public static String IsValidAuthCookieReturnSiteCookie(String token, String ssoSite, String userIP, String soapUrl) throws Exception{
		String result = "";
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<IsValidAuthCookieReturnSiteCookie xmlns='http://www.sso-vendor.example/ns'>");
			soapBody.append("<encryptedToken>");
			soapBody.append(URLEncoder.encode(token, "UTF-8"));
			soapBody.append("</encryptedToken>");
			soapBody.append("<domain>");
			soapBody.append(URLEncoder.encode(ssoSite, "UTF-8"));
			soapBody.append("</domain>");
			soapBody.append("<userIP>");
			soapBody.append(URLEncoder.encode(userIP, "UTF-8"));
			soapBody.append("</userIP>");
			soapBody.append("</IsValidAuthCookieReturnSiteCookie>");			
			String tagName = "IsValidAuthCookieReturnSiteCookieResult";
			result = Util.CallSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch(Exception ex) {
			throw ex;
		}
		return result;
	}
	
	/**
	 * Sends an empty CheckAvailable element with no arguments and returns the text of
	 * CheckAvailableResult.
	 */
	public static String CheckAvailable(String soapUrl) throws Exception{
		String result = "";
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<CheckAvailable xmlns='http://www.sso-vendor.example/ns' />");						
			String tagName = "CheckAvailableResult";
			result = Util.CallSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch(Exception ex) {
			throw ex;
		}
		return result;
	}
	
	/**
	 * Posts the token, domain and site, URL-encoded. It passes an empty result tag name and
	 * discards whatever Util.CallSoapWS returns, so only a thrown exception reports a failure.
	 */
	public static void LogSSOSiteConnect(String token, String domain, String site, String soapUrl) throws Exception{
		
		try {
			StringBuffer soapBody = new StringBuffer();
			soapBody.append("<LogSSOSiteConnect xmlns='http://www.sso-vendor.example/ns'>");
			soapBody.append("<encryptedToken>");
			soapBody.append(URLEncoder.encode(token, "UTF-8"));
			soapBody.append("</encryptedToken>");
			soapBody.append("<domain>");
			soapBody.append(URLEncoder.encode(domain, "UTF-8"));
			soapBody.append("</domain>");
			soapBody.append("<ssoSite>");
			soapBody.append(URLEncoder.encode(site, "UTF-8"));
			soapBody.append("</ssoSite>");
			soapBody.append("</LogSSOSiteConnect>");			
			String tagName = "";
			Util.CallSoapWS(soapBody.toString(), tagName, soapUrl);
		}
		catch(Exception ex) {
			throw ex;
		}
	}
}
