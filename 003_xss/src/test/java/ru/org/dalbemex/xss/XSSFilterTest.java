/*
 * Runs XSSFilter in an in-process Jetty under /app, in front of a servlet that sets X-Powered-By
 * and either prints a body or redirects to its go parameter. The tests check added and hidden
 * headers, framing rules and redirect targets through a LocalConnector.
 */
package ru.org.dalbemex.xss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XSSFilterTest {
	static Server server;
	static LocalConnector connector;

	public static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.setHeader("X-Powered-By", "secret");
			if (req.getParameter("go") != null) {
				res.sendRedirect(req.getParameter("go"));
				return;
			}
			res.getWriter().print("page body");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		FilterHolder filter = new FilterHolder(XSSFilter.class);
		// Lines here are split by LF only, the hidden name is in lower case, and there are two
		// framing rules, one with two values.
		filter.setInitParameter("extraHeaders", "X-Frame-Options: DENY\nX-Content-Type-Options: nosniff");
		filter.setInitParameter("hideHeaders", "x-powered-by");
		filter.setInitParameter("iFrameEmbedAllow", "embed=partner,other;mode=widget");
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(Page.class, "/*");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static HttpTester.Response get(String uri) throws Exception {
		// Connection: close makes the connector return once the whole response is written.
		return HttpTester.parseResponse(connector.getResponse("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"));
	}

	@Test
	public void addsAndHidesHeadersAndWritesBody() throws Exception {
		HttpTester.Response res = get("/app/page");
		assertEquals(200, res.getStatus());
		assertEquals("nosniff", res.get("X-Content-Type-Options"));
		assertEquals("DENY", res.get("X-Frame-Options"));
		// The hidden name was given in lower case, yet it still removes X-Powered-By. The body
		// must also survive the filter's buffering.
		assertNull(res.get("X-Powered-By"));
		assertEquals("page body", res.getContent());
	}

	@Test
	public void leavesOutFrameOptionsOnlyForAllowedEmbed() throws Exception {
		// X-Frame-Options is dropped only when a listed parameter carries one of its listed
		// values, so embed=evil keeps DENY.
		assertNull(get("/app/page?embed=partner").get("X-Frame-Options"));
		assertNull(get("/app/page?mode=widget").get("X-Frame-Options"));
		assertEquals("DENY", get("/app/page?embed=evil").get("X-Frame-Options"));
	}

	@Test
	public void replacesUnsafeRedirects() throws Exception {
		// A javascript: target becomes the context root, which Jetty makes absolute. https and
		// relative targets are kept, and the relative one is resolved against /app/page.
		HttpTester.Response res = get("/app/page?go=javascript:alert(1)");
		assertEquals(302, res.getStatus());
		assertEquals("http://localhost/app/", res.get("Location"));
		assertEquals("https://example.org/next", get("/app/page?go=https://example.org/next").get("Location"));
		assertEquals("http://localhost/app/next", get("/app/page?go=next").get("Location"));
	}
}
