package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;

/**
 * Stand-in for the archive server's user service: knows the users of stubs/archive.ini.
 */
public class UserService {

	public String getUser(String sUser) throws IOException {
		return ServiceFactory.getSettings().getStringProperty("users", sUser) == null ? null : sUser;
	}
}
