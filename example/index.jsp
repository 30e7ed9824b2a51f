<%@ page contentType="text/html; charset=UTF-8" import="nets.websso.ssoclient.authcheck.*" %><%
	// A site page: checks the SSO logon at the level of the level parameter (1 Basic, 2 Medium, 3 High)
	AuthCheck authCheck = new AuthCheck(request, response);
	String level = request.getParameter("level");
	AuthCheckLevel checkLevel = "1".equals(level) ? AuthCheckLevel.Basic : "3".equals(level) ? AuthCheckLevel.High : AuthCheckLevel.Medium;
	AuthStatus status = authCheck.CheckLogon(checkLevel);
	if (status == AuthStatus.SSOFirstAccess)
	{
		authCheck.TrySSORedirect();
		return;
	}
%><html>
<body>
<% if (status == AuthStatus.SSOSuccess) { %>
<p>Signed in as <%= authCheck.UserID() %></p>
<ul>
<% for (Object info : SSOConfig.SSODomainCookieInfos()) { String name = ((CookieInfo) info).Name(); %>
<li>SSO domain cookie value <%= name %>: <%= authCheck.GetSSODomainCookieValue(name) %></li>
<% } %>
<% for (Object info : SSOConfig.SiteCookieInfos()) { String name = ((CookieInfo) info).Name(); %>
<li>SSO site cookie value <%= name %>: <%= authCheck.GetSSOSiteCookieValue(name) %></li>
<% } %>
</ul>
<% } else { %>
<p>Status <%= status %>, error <%= authCheck.ErrorNumber() %>: <%= authCheck.ErrorString() %></p>
<% } %>
</body>
</html>
