package com.bc.mailservice;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Using this class instead of EmailAccess directly has advantages including:
 * <br/>
 * (1) when strict, queries on hosts/protocols that failed before get
 * rejected outrightly, rather than incurring delays waiting to time out.
 * <br/>
 * (2) A {@link MailConfig} is used to look up the email server properties
 * for a user.
 * <br/>
 * (3) A dummy folder called [Google Mail] is automatically excluded from 
 * list of folders.
 * 
 * @see com.bc.mailservice.MailConfig
 * @see com.bc.mailservice.DefaultMailConfig
 * 
 */
public abstract class AbstractEmailAccess extends EmailAccess{

    private boolean strict;

    /**
     * Shared by every instance in the JVM and guarded by locking on the set itself. Nothing here
     * removes entries, so a host stays rejected for strict instances once it has failed.
     */
    private static final Set<String> unsupportedHosts = new HashSet<String>();
    
    private static final Set<String> unsupportedProtocols = new HashSet<String>();    
    
    public abstract MailConfig getMailConfig();

    @Override
    public void close() {
        try{
            super.close();
        }catch(MessagingException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, e);
        }
    }
    
    public Folder [] getFolders(String email, String password) throws MessagingException {
        // When strict, a host or protocol that failed before is rejected here, before connecting.
        this.getSession(email, password, false);
        // A non-null password selects the secure server entry and SSL properties.
        ConnectionProperties mailCfg = this.getMailConfig().
                getConfig(email, password != null, false);      
        Properties props = this.getMailConfig().getProperties(mailCfg, password != null);
        return this.getFolders(mailCfg.getHost(), mailCfg.getProtocol(), 
                email, password, props);
    }
    
    public Folder getFolder(String folder, String user, String password, boolean outgoing) 
            throws MessagingException {
        // When strict, a host or protocol that failed before is rejected here, before connecting.
        this.getSession(user, password, outgoing);
        ConnectionProperties mailCfg = this.getMailConfig().
                getConfig(user, password != null, outgoing);        
        Properties props = this.getMailConfig().getProperties(mailCfg, password != null);
        try{
            return super.getFolder(folder, mailCfg.getHost(), mailCfg.getProtocol(), 
                    user, password, props);
        }catch(MessagingException e) {
            // Any MessagingException marks the host, whatever its cause, so a single failed open
            // blocks that host for all strict instances.
            synchronized(unsupportedHosts) {
                unsupportedHosts.add(mailCfg.getHost());
            }
            throw e;
        }
    }

    public Store getStore(String user, String password, boolean outgoing) 
            throws MessagingException {
        ConnectionProperties mailCfg = this.getMailConfig().
                getConfig(user, password != null, outgoing);        
        Properties props = this.getMailConfig().getProperties(mailCfg, password != null);
        try{
            return super.getStore(mailCfg.getProtocol(), user, password, props);
        }catch(NoSuchProviderException e) {
            // Only NoSuchProviderException marks the protocol; other store failures pass through
            // unrecorded.
            synchronized(unsupportedProtocols) {
                unsupportedProtocols.add(mailCfg.getProtocol());
            }
            throw e;
        }
    }
    
    public Session getSession(String user, String password, boolean outgoing) 
            throws NoSuchProviderException, MessagingException {
        ConnectionProperties mailCfg = this.getMailConfig().
                getConfig(user, password != null, outgoing);        
        // Checks the sets filled by getFolder and getStore, throwing before any properties are
        // built. Non-strict instances skip both checks. getFolder and getFolders call this first.
        if(this.isStrict()) {
            synchronized(unsupportedHosts) {
                if(unsupportedHosts.contains(mailCfg.getHost()))
                    throw new MessagingException("Unsupported host: "+mailCfg.getHost());
            }
            synchronized(unsupportedProtocols) {
                if(unsupportedProtocols.contains(mailCfg.getProtocol()))
                    throw new NoSuchProviderException("Unsupported protocol: "+mailCfg.getProtocol());
            }
        }
        Properties props = this.getMailConfig().getProperties(mailCfg, password != null);
        return super.getSession(user, password, props);
    }
    
    @Override
    protected void addFolder(Folder folder) {
        // Every folder EmailAccess registers goes through here, both from listing and from lookup
        // by name.
        if(this.accept(folder)) {
            super.addFolder(folder);
        }
    }
    
    public boolean accept(Folder folder) {
        if(folder.getName() == null)
            return false;
        // Case and surrounding spaces are ignored, so " [GOOGLE MAIL] " is also excluded. Folders
        // with a null name are rejected.
        return ! folder.getName().toLowerCase().trim().equals("[google mail]");
    }

    public boolean isStrict() { return strict; }

    public void setStrict(boolean strict) { this.strict = strict; }
}
