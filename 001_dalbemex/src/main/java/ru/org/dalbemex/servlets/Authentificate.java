/*
 * Guards a servlet with OpenAM single sign-on. Before handing a request to the base servlet, it
 * gets an SSOToken from the request's session or, failing that, from Bearer entries in the
 * Authorization header, and checks that the token is valid. The token, the last error and a
 * fallback token are kept as request attributes keyed on the SSOToken class name, so later lookups
 * in the same request reuse the first result. A request without a valid token gets no-cache
 * headers, a 401 status and a redirect to a subclass-supplied login URL whose goto parameter
 * points back to the original URL.
 */
package ru.org.dalbemex.servlets;

import com.iplanet.dpro.session.SessionID;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import ru.org.dalbemex.geo.Client;
import ru.org.dalbemex.web.UIRequestWrapper;

public class Authentificate extends BaseServlet {
    private static final long serialVersionUID = 1L;
    static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(Authentificate.class.getName());

    /**
     * The base version always throws. On401 catches that and sends a plain 401 error with the
     * message instead of a redirect.
     */
    public String getLoginURL(ServletRequest req) {
	throw new RuntimeException("need ovveride: public String getLoginURL(ServletRequest req)");		
    }

    public static String getRequestURL(ServletRequest req) {
	return ((HttpServletRequest)req).getRequestURL().toString() + (((HttpServletRequest)req).getQueryString() == null ? "" : "?" + ((HttpServletRequest)req).getQueryString());
    }

    public static  Set<SSOToken> getTokens(ServletRequest req) {
	// Collects every token stored by setToken during this request. The set is created on first use
	// and kept as an attribute, so later calls share the same instance.
	Set<SSOToken> tokens = (Set<SSOToken>) req.getAttribute(SSOToken.class.getName().concat(".set"));
	if (tokens == null) {
	    tokens = new HashSet<SSOToken>();
	    req.setAttribute(SSOToken.class.getName().concat(".set"),tokens);
	}
	return tokens;
    }
    public static SSOToken getToken(ServletRequest req) {
	return getToken(req,false);
    }
    public static  SSOToken getToken(ServletRequest req, Boolean readCTS) {
	if (req == null) {
	    return null;
	}
	// The lookup runs once per request unless readCTS forces a re-read. The ".tested" marker is
	// set first so a failed attempt is not retried, and the old token is removed so a failure
	// leaves the result null.
	if (req.getAttribute(SSOToken.class.getName()+".tested") == null ||
		readCTS) {
	    String sid = null;
	    try {
		req.setAttribute(SSOToken.class.getName()+".tested",true);
		req.removeAttribute(SSOToken.class.getName());
		try {
		    if (readCTS)
			org.forgerock.guice.core.InjectorHolder.getInstance(org.forgerock.openam.session.service.access.persistence.caching.InMemoryInternalSessionCacheStep.class).invalidateCache(new SessionID((HttpServletRequest)req));
		    setToken(req, SSOTokenManager.getInstance().createSSOToken((HttpServletRequest)req)); 
		} catch (Exception e) {
		    String at = ((HttpServletRequest)req).getHeader("Authorization");
		    if (StringUtils.isNotBlank(at)) {
			// The header is split on commas or semicolons and duplicates are removed. Each part
			// must start with Bearer, ignoring case, or an SSOException ends the loop. For
			// example, "Bearer abc%252A" decodes to "abc%2A", which then becomes "abc*".
			for (String sat: new HashSet<String>(Arrays.asList(at.split(",|;")))) {
			    sat = StringUtils.stripToEmpty(sat);
			    if (StringUtils.startsWithIgnoreCase(sat,"Bearer")) {
				sid = java.net.URLDecoder.decode(sat.replaceFirst("(?i)Bearer\\s+","") ,"UTF-8");
				sid = sid.replace("%2A", "*");
				if (readCTS)
				    org.forgerock.guice.core.InjectorHolder.getInstance(org.forgerock.openam.session.service.access.persistence.caching.InMemoryInternalSessionCacheStep.class).invalidateCache(new SessionID(sid));
				setToken(req, SSOTokenManager.getInstance().createSSOToken(sid,req.getRemoteAddr()));
			    }
			    else {
				throw new SSOException("unknown " + sat);
			    }
			}
		    }
		    // The original failure is rethrown only when no token at all was collected in this
		    // request, including tokens from earlier calls.
		    if (getTokens(req).isEmpty()) {
			throw (e);
		    }
		}
		if (logger.isDebugEnabled()) 
		    logger.debug("authentificate as {}", getUserPrincipal(req));
	    } catch (Exception e) {
		// On failure, the sid that was tried and the exception are recorded. The code then loads
		// the session by that sid or by the request itself and keeps a token for it under ".bad".
		// Any error in this step is ignored.
		req.setAttribute(SSOToken.class.getName()+".error.sid", sid);
		req.setAttribute(SSOToken.class.getName()+".error", e);
		try {
		    com.iplanet.dpro.session.Session session = com.iplanet.dpro.session.Session.getSession(sid!=null?new SessionID(sid):new SessionID((HttpServletRequest)req));
		    if (session!=null) 
			req.setAttribute(SSOToken.class.getName()+".bad", SSOTokenManager.getInstance().createSSOToken(session.getID().toString()));
		} catch (Exception e1) {}
	    }
	}
	return (SSOToken) req.getAttribute(SSOToken.class.getName());
    }

    public static  SSOToken getTokenBad(ServletRequest req) {
	// Falls back to the ".bad" token, which setToken clears whenever a real token is stored.
	return getToken(req)!=null?getToken(req):(SSOToken) req.getAttribute(SSOToken.class.getName()+".bad");
    }

    public static  Exception getError(ServletRequest req) {
	if (req == null) {
	    return null;
	}
	// In both branches the lookup has run before the stored error is read, because evaluating
	// getToken in the condition already triggers it.
	if (req.getAttribute(SSOToken.class.getName()+".tested") != null ||
		getToken(req)!=null) {
	    return (Exception) req.getAttribute(SSOToken.class.getName()+".error");
	} else {
	    getToken(req);
	    return (Exception) req.getAttribute(SSOToken.class.getName()+".error");
	}
    }

    public static String whois(ServletRequest req) {

	Principal p = ((HttpServletRequest)req).getUserPrincipal();

	Principal u = getUserPrincipal(req);
	// With container principal "admin" and token principal "bob" the result is "(admin behalf
	// bob/<client>)". With neither principal it is "(anonymous/<client>)".
	return ("(" + (p != null ? p.getName() + (u != null ? " behalf " : ""): u != null ? "" :"anonymous") + (u!= null && u.getName() != null ? u.getName()  : "") + "/" +  Client.get(((HttpServletRequest)req)).toString() + ")");
    }

    public static AMIdentity getIdentity(ServletRequest req) {
	SSOToken token = getToken(req);
	try {
	    if (token == null) {
		return null;
	    } else {
		return IdUtils.getIdentity(token);
	    }
	} catch (Exception e) {
	    // Failures while resolving the identity are logged and turned into null.
	    logger.warn("getIdentity ", e);
	    return null;
	}
    }
    public static String getService(ServletRequest req) {
	return UIRequestWrapper.getService(req);
    }
    public static void setToken(ServletRequest req, SSOToken token) {
	if (req != null && token != null) {
	    req.setAttribute(SSOToken.class.getName(), token);
	    getTokens(req).add(token);
	    req.setAttribute(SSOToken.class.getName()+".bad",null);
	}
    }
    public static Principal getUserPrincipal(ServletRequest req) {
	try {
	    return (getToken(req) == null ? null : getToken(req).getPrincipal());
	} catch (SSOException e) {
	    return null;
	}
    }
    public boolean isValid(ServletRequest req) {
	try {
	    SSOToken token = getToken(req);
	    // Any throwable from the lookup or the validity check counts as invalid.
	    return  (token != null && SSOTokenManager.getInstance().isValidToken(token));
	} catch (Throwable e) {
	}
	return false;
    }

    public boolean authentificate(ServletRequest req, ServletResponse res) throws IOException {
	// The no-cache headers are set whether or not authentication succeeds.
	if (res != null) {
	    ((HttpServletResponse)res).setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
	    ((HttpServletResponse)res).setHeader("Pragma", "no-cache");
	    ((HttpServletResponse)res).setDateHeader("Expires", -1);
	}
	if (isValid(req)) {
	    return true;
	} else {
	    On401(req, res);
	    return false;
	}
    }
    public void On401(ServletRequest req, ServletResponse res) throws IOException {

	String url = null;
	clearCache(res);
	try {
	    url = getLoginURL(req);
	} catch (Throwable e2) {
	    ((HttpServletResponse)res).sendError(HttpServletResponse.SC_UNAUTHORIZED,e2.getMessage());
	    return;
	}
	// A goto parameter is added only if absent. For example, "/login?realm=x" becomes
	// "/login?realm=x&goto=" followed by the encoded request URL.
	if (!url.contains("goto=")) {
	    if (url.contains("?")) {
		url = url + "&goto=";
	    } else {
		url = url + "?goto=";
	    }
	    url = url + URLEncoder.encode(getRequestURL(req), "UTF-8");
	}

	if (logger.isDebugEnabled()) {
	    logger.debug("send for login to {}",url);
	}
	((HttpServletResponse)res).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	((HttpServletResponse)res).sendRedirect(url);

    }
    public static void clearCache(ServletResponse resp) {
	((HttpServletResponse)resp).setHeader("Cache-Control", "no-cache, no-store");
	((HttpServletResponse)resp).setHeader("Pragma", "no-cache");
	((HttpServletResponse)resp).setDateHeader("Expires", -1);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException { 
	// The request reaches the base servlet only when authenticated. Otherwise On401 has already
	// answered it.
	if (authentificate(req, res)) {
	    super.service(req,res);
	} 
    }
}
