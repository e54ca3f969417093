package ru.org.dalbemex.servlets;

import javax.servlet.http.HttpServlet;

/**
 * Base of the project's servlets: HttpServlet's service hands a request to doGet, doPost and the rest.
 */
public class BaseServlet extends HttpServlet {
    /**
     * Servlets are Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
