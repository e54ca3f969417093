/*
 * Runs Authentificate subclasses in an in-process Jetty and checks which credentials let a request
 * through, how a refusal is answered and what the 401 hook can read. Hello echoes the caller, the
 * identity name and the service parameter, and on 401 adds the error and the refused token as
 * headers. Login differs only by a login URL, which turns the refusal into a redirect. start
 * creates the signed-in user once, and each test opens its own sessions for that user.
 */
package ru.org.dalbemex.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iplanet.dpro.session.service.InternalSession;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.org.dalbemex.idm.User;

public class AuthentificateTest {
	static Server server;
	static LocalConnector connector;
	/**
	 * Universal id of the signed-in user, shared by all tests.
	 */
	static String universalId;

	public static class Hello extends Authentificate {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.getWriter().print("hello " + whois(req) + " " + getIdentity(req).getName() + " " + getService(req));
		}

		@Override
		public void On401(ServletRequest req, ServletResponse res) throws IOException {
			((HttpServletResponse) res).setHeader("X-Error", getError(req).getMessage());
			((HttpServletResponse) res).setHeader("X-Bad-Token", User.debugToken(getTokenBad(req)));
			super.On401(req, res);
		}
	}

	public static class Login extends Hello {
		private static final long serialVersionUID = 1L;

		/**
		 * With a login URL, a request without credentials is redirected there with goto appended
		 * and does not get 401.
		 */
		@Override
		public String getLoginURL(ServletRequest req) {
			return "http://login.test/UI/Login?realm=/clients";
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		User user = new User("/clients", "test", "uid", "signed-in");
		user.initIdentity(true);
		universalId = user.identity.getUniversalId();
		server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Hello.class, "/hello/*");
		context.addServlet(Login.class, "/login/*");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static HttpTester.Response get(String uri, String header) throws Exception {
		// Connection: close lets getResponse return once the response is complete. header is one
		// raw header line, or empty for none.
		return HttpTester.parseResponse(connector.getResponse("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + header + "\r\n\r\n"));
	}

	@Test
	public void letsSignedInRequestsThrough() throws Exception {
		// A session with a null address is accepted from the test client.
		InternalSession session = new InternalSession(universalId, null);
		HttpTester.Response res = get("/hello/page?service=ldap", "Cookie: iPlanetDirectoryPro=" + session.getID());
		assertEquals(200, res.getStatus());
		// whois prints the universal id in parentheses followed by a slash and more text. The
		// identity name is the uid, and ldap comes from the service parameter.
		assertTrue(res.getContent(), res.getContent().startsWith("hello (" + universalId + "/"));
		assertTrue(res.getContent(), res.getContent().endsWith(") signed-in ldap"));
		assertEquals("no-cache,no-store,must-revalidate", res.get("Cache-Control"));

		// A Bearer token is read whatever the case of the scheme name. Once the session ends, the
		// same cookie is refused.
		assertEquals(200, get("/hello/page", "Authorization: Bearer " + session.getID()).getStatus());
		assertEquals(200, get("/hello/page", "Authorization: bearer " + session.getID()).getStatus());
		session.end();
		assertEquals(401, get("/hello/page", "Cookie: iPlanetDirectoryPro=" + session.getID()).getStatus());
	}

	@Test
	public void answers401OrRedirectsToLogin() throws Exception {
		assertEquals(401, get("/hello/page", "").getStatus());
		HttpTester.Response res = get("/login/page?a=1", "");
		assertEquals(302, res.getStatus());
		// goto is the full request URL with its query, URL-encoded and appended with &, because
		// the login URL already has a query.
		assertEquals("http://login.test/UI/Login?realm=/clients&goto=" + URLEncoder.encode("http://localhost/login/page?a=1", "UTF-8"), res.get("Location"));
	}

	@Test
	public void refusesOtherSchemesAndSessionsBoundElsewhere() throws Exception {
		// Basic is not a scheme the base accepts, so the error names the scheme and its value.
		HttpTester.Response res = get("/hello/page", "Authorization: Basic dXNlcjpwYXNz");
		assertEquals(401, res.getStatus());
		assertEquals("unknown Basic dXNlcjpwYXNz", res.get("X-Error"));

		// A session bound to another address is refused even though its token can still be read,
		// as the bad-token header shows.
		InternalSession session = new InternalSession(universalId, "192.0.2.1");
		res = get("/hello/page", "Cookie: iPlanetDirectoryPro=" + session.getID());
		assertEquals(401, res.getStatus());
		assertTrue(res.get("X-Error"), res.get("X-Error").contains("bound to another client address"));
		assertEquals("token=[principal=(" + universalId + ") uid=(" + universalId + ")]", res.get("X-Bad-Token"));
	}
}
