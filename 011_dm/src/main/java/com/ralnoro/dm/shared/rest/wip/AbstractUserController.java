package com.ralnoro.dm.shared.rest.wip;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * This class is a super class for users/{userId}/* services.
 * It holds the user validation they have in common.
 */
public abstract class AbstractUserController {
	
	/**
	 * Handle InvalidUser exception
	 * 
	 * @param e
	 * @param response
	 * @throws IOException
	 */
	@ExceptionHandler(InvalidUserException.class)
    public void handleInvalidUser(InvalidUserException e, HttpServletResponse response) throws IOException {
        // Thrown when the path user differs from the authenticated user, so the caller is known
        // but not allowed: 403.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);//403
    }
	
	/**
	 * Handle No user provided exception.
	 * 
	 * @param e
	 * @param response
	 * @throws IOException
	 */
	@ExceptionHandler(NoUserProvidedException.class)
    public void handleNoUser(NoUserProvidedException e, HttpServletResponse response) throws IOException {
        // Thrown when no authentication is present, so the caller must identify itself: 401.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);//401
    }
	
	/**
	 * validates userid supplied in the request against the one
	 * calculated in the security context
	 * 
	 * @param userid
	 */
	protected void checkUser(String userid) {
		
		SecurityContext securityContext = SecurityContextHolder.getContext();
		
		// A missing context or an unauthenticated one means no caller identity, so this maps to
		// 401 rather than 403.
		if (null == securityContext || null == securityContext.getAuthentication())
			throw new NoUserProvidedException();
		
		String calculatedUserid = securityContext.getAuthentication().getName();
		
		// The path user must exactly match the authenticated name; case differs means mismatch,
		// and a null userid throws NullPointerException here.
		if (!userid.equals(calculatedUserid))
			throw new InvalidUserException();
	}
	
	/**
	 * Invalid user exception
	 */
	static class InvalidUserException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * No user provided exception
	 */
	static class NoUserProvidedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
