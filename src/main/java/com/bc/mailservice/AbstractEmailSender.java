/*
 * Looks up the sending user's outgoing server settings through the MailConfig from getMailConfig,
 * turns them into JavaMail session properties and hands them, with the recipients, to the
 * inherited sendMessage. A non-null password selects the SSL property set, and a null one selects
 * the plain set.
 */
package com.bc.mailservice;

import com.bc.util.XLogger;

import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.MessagingException;

/**
 * Sends messages using the email server properties which a 
 * {@link MailConfig} defines for the sending user.
 * 
 * @see com.bc.mailservice.MailConfig
 * @see com.bc.mailservice.DefaultMailConfig
 * 
 */
public abstract class AbstractEmailSender extends EmailSender{

    public abstract MailConfig getMailConfig();

    /**
     * Converts the string recipients with the inherited toAddresses, then follows the same path as
     * the Address overload.
     */
    public void sendMessage(
            String user, String password,
            String [] recipients, Message email)
            throws MessagingException {
        this.sendMessage(user, password, 
                toAddresses(recipients), email);
    }
    
    public void sendMessage(
            String user, String password, Address[] recipients, Message email)
            throws MessagingException {
        MailConfig config = this.getMailConfig();
        XLogger.getInstance().log(Level.FINER, "MailConfig: {0}", this.getClass(), config);
        // The third argument is true because sending always asks for the outgoing server; password
        // presence decides the ssl flag.
        ConnectionProperties mailCfg = config.getConfig(user, password != null, true);        
        // Fails before any properties are built when the config has no entry for this user.
        if(mailCfg == null)
            throw new MessagingException("Error accessing mail config for user: " + user);
        Properties props = this.getMailConfig().getProperties(mailCfg, password != null);
        XLogger.getInstance().log(Level.FINER, "User: {0}, Properties: {1}", this.getClass(), user, props);
        this.sendMessage(user, password, props, recipients, email);
    }
}
