/*
 * Connects to a JavaMail store and caches its folders by name. getFolder and getFolders take
 * connection details, build a Session through getSession, take a Store from it through getStore
 * and connect it; that store is kept in the store field. Folders found through the store pass
 * through addFolder into the folders map, and subclasses can filter them there. getFolder(String)
 * then answers from that map or from the connected store. close shuts the open folders and then
 * the store; after deserialization, readObject rebuilds the store from the serialized setter
 * fields.
 */
package com.bc.mailservice;

import com.bc.util.XLogger;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

public class EmailAccess implements Serializable {
    
    /**
     * Serialized settings filled through the setters; readObject uses protocol, user, password and
     * properties from them to get a fresh store, while getFolder and getFolders work from their
     * own arguments.
     */
    private String host;
    private String protocol;
    private String user;
    private String password;
    private Properties properties;
    
    /**
     * Replaced by each getStore call, so close, isConntected and getFolder(String) all work on
     * whichever store was obtained last.
     */
    private transient Store store;
    
    // Rejects null keys and null values
    private transient Map<String, Folder> folders = new HashMap<String, Folder>() {
        public Folder put(String key, Folder value) {
            if (key == null || value == null) {
                throw new NullPointerException();
            }
            return super.put(key, value);
        }
    };
    
    /**
     * Created lazily by getSecurityProvider, so read it through that method rather than directly.
     */
    private Provider sp_use_getter;
    
    public void close()
            throws MessagingException {
        // A folder that fails to close is only logged, so the remaining folders and the store are
        // still closed; close(false) leaves deleted messages unexpunged.
        for(Folder folder:folders.values()) {
            try{
                if (folder != null && folder.isOpen()) {
                    folder.close(false);
                }
            }catch(MessagingException e) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, e);
            }
        }
        if(store != null) {
            store.close();
        }
    }
    
    /**
     * Only the non-transient settings are written; the store and folder map are left out.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        o.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream o) 
            throws IOException, ClassNotFoundException {
        
        o.defaultReadObject();
        try{
            // The store is obtained but not connected. The map is rebuilt here because field
            // initializers do not run during deserialization, so the transient map would otherwise
            // be null.
            store = getStore(protocol, user, password, properties);
            folders = new HashMap<String, Folder>() {
                public Folder put(String key, Folder value) {
                    if (key == null || value == null) {
                        throw new NullPointerException();
                    }
                    return super.put(key, value);
                }
            };
        }catch(NoSuchProviderException e) {
            // readObject may only throw IOException or ClassNotFoundException, so JavaMail
            // failures are wrapped.
            throw new IOException(e); 
        }catch(MessagingException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * False until a store has been obtained.
     */
    public boolean isConntected() {
        if(store == null)
            return false;
        
        return store.isConnected();
    }

    public Folder getFolder(String folderName)
            throws MessagingException{
        
        // A cached folder is returned even if the store has since disconnected.
        Folder folder = folders.get(folderName);
        
        if (folder != null) {
            return folder;
        }
        
        if(this.isConntected()) {
            if (folder == null || !folder.exists()) {
                // The name is resolved under the store's root folder. JavaMail returns a Folder
                // object whether or not the folder exists on the server, and that object is then
                // cached through addFolder.
                Folder defaultFolder = store.getDefaultFolder();        
                folder = defaultFolder.getFolder(folderName);
            }
            this.addFolder(folder);
        }else{
            // Reached when no store was obtained yet or it is no longer connected.
            throw new MessagingException("Not connected to mail box");
        }
        
        return folder;
    }

    /**
     * Keyed by the short name, so two folders with the same name under different parents overwrite
     * each other; a null name makes the map's put throw NullPointerException.
     */
    protected void addFolder(Folder folder) {
        folders.put(folder.getName(), folder);
    }

    public Folder [] getFolders(
            String host, String protocol, String user, 
            String password, Properties props)
            throws MessagingException {
        // A connected store is reused; else getStore replaces this.store, so the store connected
        // here is the one getFolder(String) and close() later use.
        Store mStore = this.isConntected() ? store : getStore(protocol, user, password, props);
        if(!mStore.isConnected()) mStore.connect(host, user, password);
        Folder defaultFolder = mStore.getDefaultFolder();
        // The pattern "*" lists folders at every level below the root, not just its direct
        // children.
        Folder [] foldersArr = defaultFolder.list("*");
        for(Folder folder:foldersArr) {
            this.addFolder(folder);
        }
        return foldersArr;
    }
    
    public Folder getFolder(
            String folderName,
            String host, String protocol, String user, 
            String password, Properties props)
            throws MessagingException {        
        // The password is logged only as a mask, or as null when absent.
        XLogger.getInstance().log(Level.FINE, "{0}. Host: {1}, Protocol: {2}, User: {3}, Password: {4}", 
                this.getClass(), host, protocol, user, password == null ? null : "******");        
        // Connecting sets this.store, which getFolder(String) requires. A connected store is
        // reused, so a repeated call opens no second connection.
        Store mStore = this.isConntected() ? store : getStore(protocol, user, password, props);
        if(!mStore.isConnected()) mStore.connect(host, user, password);
        return getFolder(folderName);
    }

    /**
     * @param user A complete email address
     * @param props Use <code>MailConfig</code> 
     * to obtain properties associated with the user's account
     * @param password Pass <code>null</code>
     * if not using authenticator <br/><br/>
     */
    public Store getStore(
            String protocol, String user,
            String password, Properties props) 
            throws NoSuchProviderException{

        // Each call creates a new Session and replaces the store field.
        this.store = getSession(user, password, props).getStore(protocol);
        
        return store;
    }
    
    public Session getSession(String user, String password, Properties props){
        
        // A non-null password means authenticated access: the security provider is registered and
        // the session gets an authenticator; the props must already hold matching settings, such
        // as those from MailConfig.
        boolean secure = password != null;
        
        Session session;

        if (secure) {

            // Security.addProvider returns -1 without adding anything when a provider of the same
            // name is already installed, so repeated calls do not stack providers.
            Security.addProvider(this.getSecurityProvider());

            session = Session.getInstance(
                    props, this.getAuthenticator(user, password));

        } else {

            session = Session.getInstance(props, null);
        }
        
        return session;
    }
    
    /**
     * The authenticator hands back the same fixed credentials every time the session asks.
     */
    public Authenticator getAuthenticator(final String user, final String password) {
        return new Authenticator(){
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(user, password);
            }
        };
    }
    
    public Provider getSecurityProvider() {
        if(sp_use_getter == null) {
            sp_use_getter = new Provider();
        }
        return sp_use_getter;
    }
    
    /**
     * Returns the live map, not a copy; its put still rejects null keys and values.
     */
    public Map<String, Folder> getFolders(){return folders;}
    
    public Store getStore() {
        return store;
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
