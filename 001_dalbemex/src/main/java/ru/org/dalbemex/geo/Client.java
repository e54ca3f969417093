package ru.org.dalbemex.geo;

import javax.servlet.http.HttpServletRequest;

/**
 * A client by its address.
 */
public class Client {
	final String	address;

	Client(String address) {
		this.address = address;
	}

	/**
	 * @return the client at the request's remote address
	 */
	public static Client get(HttpServletRequest request) {
		return new Client(request.getRemoteAddr());
	}

	/**
	 * @return the client named by the header's value, or null when the header is absent
	 */
	public static Client get(HttpServletRequest request, String headerName) {
		// getHeader gives null when the request lacks the header, so callers must expect a null
		// client.
		String address = request.getHeader(headerName);
		return address == null ? null : new Client(address);
	}

	public String toString() {
		return address;
	}
}
