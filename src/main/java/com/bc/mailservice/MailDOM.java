/*
 * Reads mail-server settings from an XML configuration and turns a mail address into connection
 * properties. Each time a file, URI or document is set, init rebuilds a list of Isp entries from
 * the "isp" elements and a map of default ports from the "defaultports" element. Each Isp holds
 * Address entries, and each Address has incoming and outgoing AddressElement children. getConfig
 * looks for the first Isp whose patterns match the key, then the first matching Address inside it;
 * if nothing fits, it derives host names from the address's domain. Ports left at -1 fall back to
 * the default-port map, keyed by protocol name.
 */
package com.bc.mailservice;

import com.bc.dom.DOM;
import com.bc.dom.XMLUtils;
import com.bc.util.XLogger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The two fields are rebuilt together by init and are read directly by the non-static inner
 * classes, so AddressElement's address-based constructor depends on init having run.
 */
public class MailDOM extends DOM{

  /**
   * Kept in document order; getISP returns the first entry whose patterns match, so the order in
   * the XML decides precedence.
   */
  private List<Isp> isps = null;
  
  /**
   * Maps protocol names such as "imap" or "smtps" to port numbers, filled only from the children
   * of the first defaultports element.
   */
  private Map<String, Integer> defaultPorts = null;

  public MailDOM() { }

  public MailDOM(File f) { setFile(f); }
  
  public MailDOM(URI uri) { setURI(uri); }
  
  public MailDOM(Document doc) { setDocument(doc); }
  
  public String getRootNodeName() { return "root"; }
  
  @Override
  public void setFile(File f) {
    super.setFile(f);
    // init runs after the superclass call so that it reads from the newly set source.
    init();
  }
  
  @Override
  public void setDocument(Document doc) {
    super.setDocument(doc);
    this.init();
  }
  
  @Override
  public synchronized void setURI(URI uri) {
    
    XLogger.getInstance().log(Level.FINEST, "URI: {0}", this.getClass(), uri);
    
    super.setURI(uri);

    this.init();
  }
  
  private void init() {

    final NodeList children = this.get("isp");

    XLogger.getInstance().log(Level.FINER, 
      "Children: {0}", this.getClass(), children == null?null:children.getLength());

    // The list and map are cleared and refilled rather than appended to, so setting a new source
    // replaces the previous entries instead of adding to them.
    if(isps == null) {

      this.isps = new ArrayList(children.getLength());

    }else{

      isps.clear();
    }

    for(int i = 0; i < children.getLength(); i++) {

      final Isp isp = new Isp(children.item(i));

      XLogger.getInstance().log(Level.FINEST, "Adding isp tag: {0}",
      this.getClass(), isp.addresses.toString().replace(", ", "\n"));

      isps.add(isp);
    }
    
    if(defaultPorts == null) {

      this.defaultPorts = new HashMap<>();
    }else{
      defaultPorts.clear();
    }
    
    // The document must contain a defaultports element, because item(0) is dereferenced directly;
    // a child is kept only if it has both name and value attributes, and value must parse as an
    // int or parseInt throws NumberFormatException.
    final NodeList list = this.get("defaultports").item(0).getChildNodes();
    
    for(int i = 0; i < list.getLength(); i++) {
      
      final Node node = list.item(i);
      
      final String name = XMLUtils.getAttributeValue(node, "name");
      final String port = XMLUtils.getAttributeValue(node, "value");
      
      if(name != null && port != null) {
        
        defaultPorts.put(name, Integer.parseInt(port));
      }
    }
  }
  
  public ConnectionProperties getConfig(String s, boolean ssl, boolean out) {
    
    // Null when no Isp matches the key, or when the matching Isp has no Address whose patterns
    // match.
    Address addy = this.getMailAddress(s);
    
    // An entry lacking the requested incoming or outgoing child also falls back to the domain.
    if(addy == null || (out ? addy.outgoing : addy.incoming) == null) {
      
      addy = new Address(s);
    }

    final AddressElement ae = out?addy.outgoing : addy.incoming;
    
    final String host = ae.host;
    
    final String ptcl;

    // For localhost the base name is smtp or imap by direction, but a protocol attribute, if
    // present, still replaces it when the final protocol is built below.
    if (host.equalsIgnoreCase("localhost")) {

      ptcl = out?"smtp":"imap";
    } else {

      // Unless the host is localhost or a protocol attribute is given, it must contain a dot; the
      // first label becomes the protocol, e.g. "smtp.mail.example.com" gives "smtp".
      ptcl = ae.protocol != null ? ae.protocol : host.substring(0, host.indexOf('.'));
    }

    final String suffix = ssl ? "s" : "";

    // Appends "s" for SSL; for example, protocol attribute "pop3" with ssl gives "pop3s", and host
    // "imap.example.com" with no attribute and no ssl gives "imap".
    final String protocol = ae.protocol == null ? ptcl + suffix : ae.protocol + suffix;

    // The returned object holds on to the chosen AddressElement and protocol; getPort reads
    // defaultPorts each time it is called, so it sees the map as it is at that moment.
    return new ConnectionProperties() {

      @Override
      public String getHost() { return ae.host; }

      @Override
      public String getProtocol() { return protocol; }

      @Override
      public int getPort() {
        // Example: with SSL requested, sslport -1 and protocol "smtps", the port comes from
        // defaultPorts.get("smtps"), so the map must hold an entry for every protocol name that
        // can reach this fallback.
        int output = ssl ? ae.SSLPort : ae.port;
        if(output == -1) {
          output = defaultPorts.get(protocol);
        }
        return output;
      }
    };
  }

  /**
   * Linear scan in document order; an Isp with no patterns or an empty patterntype matches every
   * key, so it catches all keys not taken by an earlier entry.
   */
  private Isp getISP(String key) {
    for (Isp isp : isps) {
      if (matches(key, isp.patterns, isp.patterntype)) {
        return isp;
      }
    }
    return null;
  }

  /**
   * Two-level lookup with the same key: Isp-level patterns first, then Address-level patterns
   * inside that one Isp only; later Isps are not tried even when none of the chosen Isp's
   * addresses match.
   */
  Address getMailAddress(String key) {

    XLogger.getInstance().log(Level.FINER, 
      "Looking for address config for {0}", this.getClass(), key);

    Isp isp = this.getISP(key);
    
    if(isp == null) {
      
      return null;
    }else{
      
      for (Address address : isp.addresses) {
        
        XLogger.getInstance().log(Level.FINER, 
          "Found address: {0}", this.getClass(), address);
        
        if (this.matches(key, address.patterns, address.patterntype)) {
          return address;
        }
      }

      return null;
    }
  }

  /**
   * Null patterns or a missing or empty patterntype count as a match; otherwise one matching
   * pattern is enough.
   */
  private boolean matches(String val, String [] patterns, String patterntype) {
    if(patterns == null || patterntype == null || patterntype.isEmpty()) {
      return true;
    }else{
      for(String pattern : patterns) {
        if(matches(val, pattern, patterntype)) {
          return true;
        }
      }
      return false;
    }
  }
  
  private boolean matches(String val, String pattern, String patterntype) {
    if (patterntype.equalsIgnoreCase("endswith")) {
      return val.endsWith(pattern);
    } else if (patterntype.equalsIgnoreCase("startswith")) {
      return val.startsWith(pattern);
    } else if (patterntype.equalsIgnoreCase("contains")) {
      return val.contains(pattern);
    } else {
      return val.equals(pattern);
    }
  }

  // -------------------------------------------------------------------------
  class Address {

    private String [] patterns = null;

    private String patterntype = null;

    private AddressElement incoming = null;
    
    private AddressElement outgoing = null;

    Address() { }

    Address(Node node) {

      // Patterns come from the comma-separated "patterns" attribute.
      patterns = XMLUtils.getAttributeValues(node, "patterns", ",");
      patterntype = XMLUtils.getAttributeValue(node, "patterntype");

      final NodeList children = node.getChildNodes();

      for (int i = 0; i < children.getLength(); i++) {
        
        Node child = children.item(i);

        String nodename = child.getNodeName();

        XLogger.getInstance().log(Level.FINEST, 
          "In Address Tag found Tag: {0}", this.getClass(), nodename);

        // Only incoming and outgoing children are used; a later duplicate overwrites an earlier
        // one, and a missing one stays null, which getConfig treats as absent.
        if (nodename.equalsIgnoreCase("incoming")) {
          
          incoming = new AddressElement(child);

        } else if (nodename.equalsIgnoreCase("outgoing")) {
          
          outgoing = new AddressElement(child);
        }
      }
    }
    
    /**
     * Derives the incoming and outgoing settings from the domain of the address.
     * @see MailDOM.AddressElement#MailDOM.AddressElement(java.lang.String, boolean) 
     * @param address The mail address
     */
    Address(String address) {
      this(new AddressElement(address, true), new AddressElement(address, false));
    }
    
    Address(AddressElement incoming, AddressElement outgoing) {
      this.incoming = incoming;
      this.outgoing = outgoing;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append(". Patterns: ").append(Arrays.toString(patterns));
      sb.append(", patternType: ").append(patterntype);
      sb.append("\nIncoming:: ").append(incoming);
      sb.append(". Outgoing:: ").append(outgoing);
      return sb.toString();
    }
  }
  
  class AddressElement {
    
    /**
     * Host, optional protocol and two ports for one direction; a port of -1 makes getPort fall
     * back to the default-port map.
     */
    private String host = null;
    private String protocol = null;
    private int port = -1;
    private int SSLPort = -1;

    AddressElement() { }
    
    /**
     * Creates the AddressElement from the domain of the address, using an
     * <code>imap.</code> or <code>smtp.</code> host prefix and the default ports.
     * @param address The mail address
     * @param isIncoming True if this AddressElement is for incoming connections.
     * False otherwise.
     */
    AddressElement(String address, boolean isIncoming) {
      
      // Without an '@' this is -1, so the whole string is taken as the domain.
      int i = address.lastIndexOf('@');
      
      // Take only the domain part after the '@'
      //
      String domain = address.substring(i + 1);

      boolean domainContainsMail = domain.toLowerCase().indexOf("mail") != -1;
      
      String mProtocol = null;
      if(isIncoming) {
        host = domainContainsMail ? "imap." + domain : "imap.mail." + domain;
        mProtocol = "imap";
      }else{
        host = domainContainsMail ? "smtp." + domain : "smtp.mail." + domain;
        mProtocol = "smtp";
      }
      
      // Reads the outer defaultPorts, which needs entries for both the plain and the "s" protocol
      // name, e.g. "smtp" and "smtps".
      port = defaultPorts.get(mProtocol);
      SSLPort = defaultPorts.get(mProtocol+'s');
    }
    
    AddressElement(Node addressElementNode) {
      this.host = XMLUtils.getAttributeValue(addressElementNode, "host");
      this.protocol = XMLUtils.getAttributeValue(addressElementNode, "protocol");
      // The numeric attribute values are narrowed to int.
      this.port = (int)XMLUtils.getAttributeNumber(addressElementNode, "port");
      this.SSLPort = (int)XMLUtils.getAttributeNumber(addressElementNode, "sslport");
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append(". Host: ").append(host);
      sb.append(", protocol: ").append(protocol);
      sb.append(". port: ").append(port);
      sb.append(", SSLPort: ").append(SSLPort);
      return sb.toString();
    }
  }

  // -------------------------------------------------------------------------
  
  class Isp {

    private String name = null;

    private String [] patterns = null;

    private String patterntype = null;

    private String [] accesstypes = null;

    private List<Address> addresses = null;

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append(". Name: ").append(name);
      sb.append(", patterns: ").append(Arrays.toString(patterns));
      sb.append("\npatterntype: ").append(patterntype);
      sb.append(", accesstypes: ").append(Arrays.toString(accesstypes));
      sb.append("\naddresses: ").append(addresses);
      return sb.toString();
    }

    /**
     * Reads the name, the comma-separated patterns and accesstypes, and the patterntype attribute,
     * then collects its address children.
     */
    Isp(Node node) {

      name = XMLUtils.getAttributeValue(node, "name");

      patterns = XMLUtils.getAttributeValues(node, "patterns", ",");

      patterntype = XMLUtils.getAttributeValue(node, "patterntype");

      accesstypes = XMLUtils.getAttributeValues(node, "accesstypes", ",");
      
      addresses = new ArrayList<>();

      final NodeList children = node.getChildNodes();
      
      if(children == null){ return; }

      for (int i = 0; i < children.getLength(); i++) {

        Node child = children.item(i);

        String nodename = child.getNodeName();

        XLogger.getInstance().log(Level.FINEST, 
          "In Isp Tag found Tag: {0}", this.getClass(), nodename);

        // Only "address" children are kept, in document order, which is the order getMailAddress
        // tries them.
        if(nodename.equalsIgnoreCase("address")) {
          
          addresses.add(new Address(child));
        }
      }
    }
  }
  
  /**
   * Prints a timestamp, the key, this object's toString and the Isp count to standard output; the
   * key is only printed, not looked up.
   */
  public void printIsps(String key) {

    System.out.println(new Date() + " key: " + key);
    System.out.println(this);
    System.out.println("Isps: " + (this.isps == null?null:isps.size()));
  }
}
