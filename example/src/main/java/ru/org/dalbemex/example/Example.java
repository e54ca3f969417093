package ru.org.dalbemex.example;

import com.iplanet.dpro.session.service.InternalSession;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import ru.org.dalbemex.idm.User;
import ru.org.dalbemex.servlets.Authentificate;
import ru.org.dalbemex.xss.XSSFilter;

/**
 * Runs the servlet base and the XSS filter in Jetty, with a user signed in on the OpenAM stand-in.
 * Arguments: uid (default demo), port (default 8080). The login page is the system property
 * example.loginURL.
 */
public class Example extends Authentificate {
	private static final long serialVersionUID = 1L;

	@Override
	public String getLoginURL(ServletRequest req) {
		return System.getProperty("example.loginURL", "http://localhost:8080/openam/UI/Login");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		try {
			// User's checked exceptions are wrapped, since doGet may throw only IOException or
			// ServletException.
			res.getWriter().println("hello " + whois(req) + " " + new User(getToken(req)).getAttr("cn"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		User user = new User("/clients", "test", "uid", args.length > 0 ? args[0] : "demo");
		// Creates the user when it is absent, and otherwise reuses it.
		user.initIdentity(true);
		// what the sign-in service does when the user signs in
		InternalSession session = new InternalSession(user.identity.getUniversalId(), null);
		// Send this header with requests to be signed in as the user.
		System.out.println("Cookie: iPlanetDirectoryPro=" + session.getID());

		Server server = new Server(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		ServletContextHandler context = new ServletContextHandler();
		// The filter wraps every request before the servlet runs.
		FilterHolder filter = context.addFilter(XSSFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("extraHeaders", "X-Frame-Options: DENY\nX-Content-Type-Options: nosniff");
		filter.setInitParameter("hideHeaders", "pragma");
		filter.setInitParameter("iFrameEmbedAllow", "embed=partner");
		context.addServlet(Example.class, "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
