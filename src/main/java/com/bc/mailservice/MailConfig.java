/*
 * Builds the JavaMail Properties for a user's mail server. getConfig asks the MailDOM for the
 * endpoint that fits an email address, the ssl flag and the direction. getProperties turns that
 * endpoint into keys under "mail.<protocol>.": host and debug only in the plain case, and auth,
 * port, socket factory, starttls and quitwait as well when ssl is true. The flags are fields read
 * on every call, so a setter affects only properties built afterwards.
 */
package com.bc.mailservice;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.w3c.dom.Document;

public class MailConfig {
    
    private MailDOM dom;
    
    private boolean debug;
    
    private boolean auth;
    
    private boolean starttls;
    
    private boolean quitwait;
    
    private boolean socketFactoryFallback;
    
    private String socketFactoryClassName;
    
    /**
     * Leaves the DOM null; getConfig and getProperties(String, boolean, boolean) throw
     * NullPointerException until setDom supplies one.
     */
    public MailConfig(){
        this((MailDOM)null);
    }
    
    /**
     * @param file The path from which to obtain the DOM (Document Object Model)
     */
    public MailConfig(File file){
        this(new MailDOM(file));
    }
    
    /**
     * @param uri The Uniform Resource Indicator from which to obtain the DOM 
     * (Document Object Model)
     */
    public MailConfig(URI uri){
        this(new MailDOM(uri));
    }
    
    /**
     * @param doc The DOM (Document Object Model) to use
     */
    public MailConfig(Document doc){
        this(new MailDOM(doc));
    }
    
    /**
     * Defaults: starttls and socket factory fallback on; debug, auth and quitwait off; the socket
     * factory is javax.net.ssl.SSLSocketFactory.
     */
    public MailConfig(MailDOM dom){
        this.starttls = true;
        this.socketFactoryFallback = true;
        this.dom = dom;
        this.socketFactoryClassName = "javax.net.ssl.SSLSocketFactory";
    }

    /**
     * Combines the DOM lookup and the property building in one call.
     */
    public Properties getProperties(String email, boolean ssl, boolean outgoing) {
        ConnectionProperties config = dom.getConfig(email, ssl, outgoing);
        return this.getProperties(config, ssl);
    }
    
    public ConnectionProperties getConfig(String email, boolean ssl, boolean outgoing) {
        return dom.getConfig(email, ssl, outgoing);
    }
    
    /**
     * The port is used only in the ssl branch; the plain properties carry no port key.
     */
    public Properties getProperties(ConnectionProperties mailCfg, boolean ssl) {
        if(ssl) {
            return getSSLProperties(mailCfg.getHost(), mailCfg.getProtocol(), mailCfg.getPort());
        }else{
            return getProperties(mailCfg.getHost(), mailCfg.getProtocol());
        }
    }
    
    public Properties getProperties(String host, String protocol){
        
        Properties props = new Properties();

        // For protocol "smtp" this yields the key "mail.smtp.host"; because Properties rejects
        // null values, a null host throws NullPointerException.
        StringBuilder prefix = new StringBuilder().append("mail.").append(protocol);
                
        props.setProperty(prefix.append('.').append("host").toString(), host);
        
        props.setProperty("mail.debug", Boolean.toString(debug));
        
        return props;
    }
    
    public Properties getSSLProperties(String host, String protocol, int port) {

        // Checked first, so a missing class name fails before any property is built.
        if(socketFactoryClassName == null) {
            throw new NullPointerException("Required property is null: socketFactoryClassName");
        }
        
        Properties props = getProperties(host, protocol);
        
        StringBuilder prefix = new StringBuilder().append("mail.").append(protocol);

        StringBuilder nameBuffer = new StringBuilder();

        // Example: protocol "smtp" and port 465 give mail.smtp.port=465 and
        // mail.smtp.socketFactory.port=465, plus mail.smtp.auth=false unless setAuth(true) was
        // called.
        String portStr = ""+port;
        
        props.setProperty(getPropertyName(prefix, "auth", nameBuffer), Boolean.toString(auth));                 
        props.setProperty(getPropertyName(prefix, "port", nameBuffer), portStr);
        props.setProperty(getPropertyName(prefix, "socketFactory.port", nameBuffer), portStr);
        props.setProperty(getPropertyName(prefix, "socketFactory.class", nameBuffer), socketFactoryClassName);
        props.setProperty(getPropertyName(prefix, "socketFactory.fallback", nameBuffer), Boolean.toString(socketFactoryFallback));
        props.setProperty(getPropertyName(prefix, "starttls.enable", nameBuffer), Boolean.toString(starttls));   
        
        props.setProperty(getPropertyName(prefix, "quitwait", nameBuffer), Boolean.toString(quitwait));
        
        return props;
    }
    
    /**
     * Empties the shared builder before each name, so keys do not pile onto one another; prefix is
     * appended through its toString.
     */
    private String getPropertyName(Object prefix, String key, StringBuilder appendTo) {
        appendTo.setLength(0);
        appendTo.append(prefix).append('.').append(key);
        return appendTo.toString();
    }
    
    public MailDOM getDom() {
        return dom;
    }

    public void setDom(MailDOM dom) {
        this.dom = dom;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isStarttls() {
        return starttls;
    }

    public void setStarttls(boolean starttls) {
        this.starttls = starttls;
    }

    public boolean isQuitwait() {
        return quitwait;
    }

    public void setQuitwait(boolean quitwait) {
        this.quitwait = quitwait;
    }

    public boolean isSocketFactoryFallback() {
        return socketFactoryFallback;
    }

    public void setSocketFactoryFallback(boolean socketFactoryFallback) {
        this.socketFactoryFallback = socketFactoryFallback;
    }

    public String getSocketFactoryClassName() {
        return socketFactoryClassName;
    }

    public void setSocketFactoryClassName(String socketFactoryClassName) {
        this.socketFactoryClassName = socketFactoryClassName;
    }

    @Override
    public String toString() {
        // Shows only auth, quitwait, starttls and the DOM; debug and the socket factory settings
        // are left out.
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append(", auth: ").append(auth);
        builder.append(", quitwait: ").append(quitwait);
        builder.append(", starttls: ").append(starttls);
        builder.append('\n').append(MailDOM.class.getSimpleName()).append(": ").append(dom);
        return builder.toString();
    }
}
