/*
 * Mutable Message holding a content type, subject, body and a set of attachment names. Every
 * constructor except the copy constructor delegates to the four-argument one; the copy constructor
 * goes through updateWith instead. The three-argument constructor defaults the content type to
 * "text/html", while the no-argument and two-argument ones leave it null.
 */
package com.bc.mailservice;

import java.util.HashSet;
import java.util.Set;

public class SimpleMessage implements Message{

  private String contentType;

  private String subject;

  private String message;

  private Set<String> attachments;

  public SimpleMessage() {
    this(null, null, null, null);
  }

  public SimpleMessage(String subject, String message) {
    this(null, subject, message, null);
  }

  public SimpleMessage(String subject, String message, Set<String> attachments) {
    this("text/html", subject, message, attachments);
  }
  
  public SimpleMessage(String contentType, String subject, String message, Set<String> attachments) {

    this.contentType = contentType;
    
    this.subject = subject;

    this.message = message;

    this.attachments = attachments;
  }

  /**
   * Attachments stay null here when the source has none.
   */
  public SimpleMessage(Message from) {

    updateWith(from);
  }

  /**
   * Subject, message and content type are copied as references, but attachments go into a new
   * HashSet, so later changes to either set do not affect the other; a null source set leaves the
   * current attachments in place rather than clearing them.
   */
  public void updateWith(Message from) {

    this.subject = from.getSubject();

    this.message = from.getMessage();
    
    this.contentType = from.getContentType();

    Set<String> att = from.getAttachments();

    if(att != null) {

      this.attachments = new HashSet(att);
    }
  }

  @Override
  public String getContentType() { return contentType; }

  public void setContentType(String contentType) { this.contentType = contentType; }

  @Override
  public String getSubject() { return subject; }

  public void setSubject(String subject) { this.subject = subject; }

  @Override
  public String getMessage() { return message; }

  public void setMessage(String message) { this.message = message; }

  @Override
  public Set<String> getAttachments() { return attachments; }

  public void setAttachments(Set<String> attachments) { this.attachments = attachments;}

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();

    sb.append(this.getClass().getName()).append('{');
    sb.append("contentType=").append(this.contentType);
    sb.append("subject=").append(this.subject);
    // Shows at most the first 50 characters of the message; e.g. a 120-character body shows 50
    // characters, and the "..." is appended even when nothing was cut.
    sb.append("message=").append(truncate(this.message, 50)).append("...");
    // A null attachment set prints "null" rather than 0.
    sb.append("attachments count=").append(this.attachments == null?null:this.attachments.size());
    sb.append('}');

    return sb.toString();
  }
  
  /**
   * Null, and strings no longer than maxLen, are returned unchanged.
   */
  private String truncate(String s, int maxLen) {
    if(s != null && s.length() > maxLen) {
      return s.substring(0, maxLen);
    }else{
      return s;
    }
  }
}
