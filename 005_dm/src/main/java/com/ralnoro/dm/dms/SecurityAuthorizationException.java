/*
 * A DMServerException that also records which service, user and role an authorization failure
 * concerns. Each constructor that takes a serviceName stores it through setServiceName after the
 * superclass has set the message or cause. The user name and role are filled only by their setters
 * afterwards.
 */
package com.ralnoro.dm.dms;

/************************************************
 * Indicates a problem with authorization of a DMS job.
 */
public class SecurityAuthorizationException extends DMServerException {

  private static final long serialVersionUID = 1L;

  private String serviceName;
  private String userName;
  private String userRole;


  public String getServiceName() {
    return serviceName;
  }


  public String getUserName() {
    return userName;
  }


  public void setUserName(String userName) {
    this.userName = userName;
  }


  /**
   * @param serviceName the serviceName to set
   */
  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }


  /**
   * Leaves the service name, user name and role null until the setters are called.
   */
  public SecurityAuthorizationException() {
    super();
  }


  public SecurityAuthorizationException(String message, String serviceName) {
    super(message);
    setServiceName(serviceName);
  }


  public SecurityAuthorizationException(Throwable cause, String serviceName) {
    super(cause);
    setServiceName(serviceName);
  }


  public SecurityAuthorizationException(String message, Throwable cause, String serviceName) {
    super(message, cause);
    setServiceName(serviceName);
  }


  public String getUserRole() {
    return userRole;
  }


  public void setUserRole(String userRole) {
    this.userRole = userRole;
  }

}
