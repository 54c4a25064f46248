package com.ralnoro.dm.services.session.spi;

import com.ralnoro.dm.services.session.spi.exception.NotLoggedInException;
import com.ralnoro.dm.services.session.spi.model.DMSessionDetails;
import com.ralnoro.dm.services.session.spi.model.DMUserDetails;
import com.ralnoro.dm.services.session.spi.model.ISessionData;
import com.ralnoro.dm.services.session.spi.model.ISessionEventListener;
import com.ralnoro.dm.services.session.spi.model.ModuleDescription;
import com.ralnoro.dm.services.session.spi.model.User;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authorization.client.AuthorityType;

import javax.servlet.ServletContext;

/**
 * The service is itself a session event listener as well as a registry for other listeners.
 */
public interface ISessionService extends ISessionEventListener {

    /*
     * Returns UserContextInterface object for current user.
     * @return UserContextInterface object for current user
     */
    public UserContextInterface getUserContext();

    /**
     *
     * Returns the <code>User</code> object stored in HTTP session.
     *
     * @return The <code>User</code> object stored
     */
    public User getUser();

    /**
     *
     * Checks if there is an authenticated user in the HTTP session; throws an
     * exception if there is not.
     *
     * @return The authenticated <code>User</code>
     *
     * @throws NotLoggedInException
     *             Raised if no user is received
     */
    public User validateUserPrincipal() throws NotLoggedInException;

    /**
     * Determine if there is logged in user
     * @return User object if there is logged in user; otherwise {@code null}
     */
    public User hasActiveSession();

    @Deprecated
    public String getDefaultWebStudioModule();

    /**
     *
     * Returns <code>String[]</code> containing names of activated WebStudio
     * modules.
     *
     * @return <code>String[]</code> containing names of activated WebStudio
     *         modules
     */
    @Deprecated
    public String[] getActiveWebStudioModules();

    /*
     * Returns all registered module name.
     * @return array of registered module descriptions.
     */
    public ModuleDescription[] getModuleDescriptions();

    /*
     * Returns related module descriptions for a given module name.
     * @param sModuleName Name of the requested module
     * @return array of registered module descriptions.
     */
    public ModuleDescription[] getModuleDescriptions(String sModuleName);

    /**
     * Checks whether the current user has the named authority of the given type.
     */
    public boolean checkAuthority(String targetAuthority, AuthorityType targetAuthorityType);

    /**
     * Returns <code>DMUserDetails</code> object with user information about the
     * current user.
     *
     * @return A <code>DMUserDetails</code> object containing the information
     *         needed about the currently logged-in user
     */
    public DMUserDetails getDMUserDetails();

    /**
     * Returns <code>DMSessionDetails</code> object with session information
     * about the currently logged-in user.
     *
     * @return A <code>DMSessionDetails</code> object containing the session
     *         information needed for the currently logged-in user
     */
    public DMSessionDetails getDMSessionDetails();

    /**
     *
     * Returns ServletContext of the webapp.
     *
     * @return The ServletContext of the webapp.
     */
    public ServletContext getServletContext();

    /**
     * Returns session data object from session.
     *
     * @return session data object
     */
    public ISessionData getSessionData();

    /**
     * Inactivity timeout of the user's session; the unit is not stated here.
     */
    public int getMaxInactiveInterval();

    public void setMaxInactiveInterval(int inactiveInterval);

    /**
     * Register a listener for session events.
     *
     * @param listener
     *            The object that should receive notifications of session events
     * @return Returns <code>true</code> if the listener is successfully
     *         registered for the session events
     */
    public boolean registerSessionListener(ISessionEventListener listener);

    /**
     * Unregister a listener from receiving session events.
     *
     * @return Returns <code>true</code> if the listener is successfully
     *         unregistered from the session events
     */
    public boolean unregisterSessionListener(ISessionEventListener listener);

}
