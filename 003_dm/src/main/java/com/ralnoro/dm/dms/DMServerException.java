package com.ralnoro.dm.dms;

/************************************************
 * Indicates a problem reaching the DM server or running a job on it.
 */
public class DMServerException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Leaves the message null.
   */
  public DMServerException() {
    super();
  }

  public DMServerException(String message) {
    super(message);
  }

  /**
   * With only a cause, the message becomes cause.toString().
   */
  public DMServerException(Throwable cause) {
    super(cause);
  }

  public DMServerException(String message, Throwable cause) {
    super(message, cause);
  }

}
