package com.bc.mailservice;

import java.io.Serializable;
import java.util.Set;

/**
 * Implementations are Serializable, so their fields must be too.
 */
public interface Message extends Serializable {
  
  String getSubject();

  String getMessage();
  
  Set<String> getAttachments();
  
  /**
   * @return The MIME content type of the message, e.g. <code>text/html</code>
   */
  String getContentType();
}
