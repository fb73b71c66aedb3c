/*
 * Holds the connection settings of one mail account as strings and turns them into the address and
 * option parts of a Camel mail consumer endpoint. The constructor or the setters fill the fields;
 * getCamelUriString gives host and port, and getCamelOptionsString builds the query string from
 * the credentials, poll delay, protocol and delete flag. Both strings are rebuilt from the current
 * field values on each call, so a setter changes every later result.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailBox {

  private static final Logger logger = LoggerFactory.getLogger(MailBox.class);

  private String serverHostname;
  private String severPort;
  private String mailAddress;
  private String username;
  /**
   * These three fields are public as well as reachable through setters, and either path changes
   * what the Camel option string contains.
   */
  public String password;
  public String protocol;
  /**
   * Poll interval in milliseconds, kept as text; null or empty falls back to 60000 in
   * getCamelOptionsString.
   */
  public String delay;
  /**
   * Any non-empty value other than "false" (in any case) turns deletion on, so "yes" or "1" also
   * count as true.
   */
  private String deleteAfterProcessing;
  
  
  
  
  public String getServerHostname() {
    return this.serverHostname;
  }
  
  
  
  
  public void setServerHostname(String serverHostname) {
    this.serverHostname = serverHostname;
  }
  
  
  
  
  public String getSeverPort() {
    return this.severPort;
  }
  
  
  
  
  public void setSeverPort(String severPort) {
    this.severPort = severPort;
  }
  
  
  
  
  public String getMailAddress() {
    return this.mailAddress;
  }
  
  
  
  
  public void setMailAddress(String mailAddress) {
    this.mailAddress = mailAddress;
  }
  
  
  
  
  public String getUsername() {
    return this.username;
  }
  
  
  
  
  public void setUsername(String username) {
    this.username = username;
  }
  
  
  
  
  public String getPassword() {
    return this.password;
  }
  
  
  
  
  public void setPassword(String password) {
    this.password = password;
  }
  
  
  
  
  public String getProtocol() {
    return this.protocol;
  }
  
  
  
  
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }
  
  
  
  
  public String getDelay() {
    return this.delay;
  }
  
  
  
  
  public void setDelay(String delay) {
    this.delay = delay;
  }
  
  
  
  
  public String getDeleteAfterProcessing() {
    return this.deleteAfterProcessing;
  }
  
  
  
  
  public void setDeleteAfterProcessing(String deleteAfterProcessing) {
    this.deleteAfterProcessing = deleteAfterProcessing;
  }




  /**
   * The third parameter fills mailAddress. Nothing is validated here, so a null protocol only
   * fails later, in getCamelOptionsString.
   */
  public MailBox(String serverHostname, String severPort, String usermailAddress, String username, String password, String protocol, String delay, String deleteAfterProcessing) {
    this.serverHostname=serverHostname;    
    this.severPort=severPort;
    this.mailAddress=usermailAddress;
    this.username=username;
    this.password=password;
    this.protocol=protocol;
    this.delay=delay;
    this.deleteAfterProcessing=deleteAfterProcessing;
  }




  public String getCamelUriString() {
    // Host and port are joined by a colon, so "host" and "993" give "host:993"; a null port
    // becomes the text "null".
    return serverHostname+":"+severPort;
  }




  public String getCamelOptionsString() {
    // Options are appended in a fixed order. For username u, password p, empty delay, protocol
    // imaps and delete flag "true" the result is
    // username=u&password=RAW(p)&consumer.bridgeErrorHandler=true&consumer.initialDelay=1000&consumer.delay=60000&unseen=true&sslContextParameters=#mySslContextParameters&delete=true.
    StringBuilder fromOptionsUri  = new StringBuilder("username=").append(this.username);
    // RAW(...) makes Camel take the password literally, so characters such as & or + in it are not
    // parsed as URI syntax.
    fromOptionsUri.append("&").append("password=RAW(").append(this.password).append(")");
    fromOptionsUri.append("&consumer.bridgeErrorHandler=true&consumer.initialDelay=1000");
    if(this.delay != null && !this.delay.isEmpty()) {
      fromOptionsUri.append("&consumer.delay=").append(this.delay); // time is in milliseconds
    } else {
      fromOptionsUri.append("&consumer.delay=60000"); // 60s delay
    }
    // protocol must be non-null here; pop3 and pop3s get the header option instead of the unseen
    // filter.
    if(! protocol.startsWith("pop3")) {
      fromOptionsUri.append("&unseen=true"); // reading only unseen messages
    } else {
      fromOptionsUri.append("&mail.pop3.forgettopheaders=true");
    }
    // Any protocol ending in "s" refers to the registry bean mySslContextParameters, which must
    // then exist in the Camel context.
    if(protocol.endsWith("s")) {
      // imaps and pop3s use the ssl context
      fromOptionsUri.append("&sslContextParameters=#mySslContextParameters");
    }
    if(this.deleteAfterProcessing != null && ! this.deleteAfterProcessing.isEmpty() && ! "false".equalsIgnoreCase(this.deleteAfterProcessing)){
      if(! protocol.startsWith("pop3")) {
        // delete option is not set for pop3
        fromOptionsUri.append("&delete=true");
      }
    }
    return fromOptionsUri.toString();
  }




}
