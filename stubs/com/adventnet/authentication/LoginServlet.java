/*
 * Stand-in for the sign-in service of the authentication framework (com.adventnet.authentication),
 * which no registry serves. A plain form: the login name and password are checked against the
 * AaaLogin rows and the SHA-256 hash kept in AaaPassword; a match starts the session
 * (attributes USER_ID and JSESSIONIDSSO, cookie JSESSIONIDSSO).
 */
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		showForm(response, null);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String name = request.getParameter("username");
		String password = request.getParameter("password");
		Long userId;
		try {
			userId = findUser(name, password);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		if (userId == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			showForm(response, "The login name or the password is wrong.");
			return;
		}
		HttpSession old = request.getSession(false);
		if (old != null) {
			old.invalidate();
		}
		HttpSession session = request.getSession(true);
		session.setAttribute("USER_ID", userId);
		session.setAttribute("JSESSIONIDSSO", session.getId());
		Cookie cookie = new Cookie("JSESSIONIDSSO", session.getId());
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
		response.sendRedirect(request.getContextPath() + "/");
	}

	private static Long findUser(String name, String password) throws Exception {
		if (name == null || password == null) {
			return null;
		}
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject logins = persistence.get(Arrays.asList("AaaLogin", "AaaPassword"),
				new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL, false));
		Row stored = logins.getFirstRow("AaaPassword");
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		if (stored == null || !MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), stored.getString("PASSWORD").getBytes(StandardCharsets.UTF_8))) {
			return null;
		}
		return logins.getFirstRow("AaaLogin").getLong("USER_ID");
	}

	private static void showForm(HttpServletResponse response, String error) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<html><head><title>Sign in</title></head><body><h2>Sign in</h2>"
				+ (error == null ? "" : "<p>" + error + "</p>")
				+ "<form method=\"post\" action=\"Login.do\"><p>Login name <input name=\"username\"></p>"
				+ "<p>Password <input type=\"password\" name=\"password\"></p><p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>");
	}
}
