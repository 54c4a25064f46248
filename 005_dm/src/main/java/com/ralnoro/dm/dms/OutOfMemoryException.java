package com.ralnoro.dm.dms;

/************************************************
 * Indicates that the DM server ran out of memory while running a job.
 */
public class OutOfMemoryException extends DMServerException {

  private static final long serialVersionUID = 1L;

  /**
   * The service name is kept apart from the message and does not appear in it.
   */
  private String serviceName;


  /**
   * The message goes to DMServerException; the service name is stored as given, unchecked.
   */
  public OutOfMemoryException(String message, String serviceName) {
    super(message);
    this.serviceName = serviceName;
  }


  public String getServiceName() {
    return serviceName;
  }

}
