// Stand-in for the platform's request filter that sets the request locale holder.
package com.ralnoro.framework.commons.holders;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Sets {@link LocaleHolder} for the request to the locale kept in the HTTP session under "sas_session_locale" (as
 * MDMService.syncLocale stores it); without one the holder keeps the JVM's default locale.
 */
public class SessionLocaleFilter implements Filter {

    private static final String SESSION_LOCALE = "sas_session_locale";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        Object locale = session == null ? null : session.getAttribute(SESSION_LOCALE);
        LocaleHolder.set(locale instanceof Locale ? (Locale) locale : null);
        try {
            chain.doFilter(request, response);
        } finally {
            LocaleHolder.set(null);
        }
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
