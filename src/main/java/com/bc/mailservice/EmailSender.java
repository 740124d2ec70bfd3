package com.bc.mailservice;

import com.bc.util.XLogger;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a {@link Message} through the transport of the protocol which the
 * given properties are for, e.g. <code>smtps</code> when they hold the key
 * <code>mail.smtps.host</code>.
 * 
 * @see com.bc.mailservice.MailConfig#getProperties(com.bc.mailservice.ConnectionProperties, boolean) 
 */
public class EmailSender {

    /**
     * @throws AddressException If any of the recipients is not an email address
     */
    public InternetAddress[] toAddresses(String [] recipients) 
            throws AddressException {
        InternetAddress [] addresses = new InternetAddress[recipients.length];
        for(int i = 0; i < recipients.length; i++) {
            addresses[i] = new InternetAddress(recipients[i], true);
        }
        return addresses;
    }

    /**
     * @param user A complete email address, the sender of the message
     * @param password Pass <code>null</code>
     * if not using authenticator <br/><br/>
     * @param props Use <code>MailConfig</code> 
     * to obtain properties associated with the user's account
     */
    public void sendMessage(
            String user, String password, Properties props,
            Address[] recipients, Message email)
            throws MessagingException {
        
        // The session is built as for reading mail, with an Authenticator when a password is given.
        Session session = new EmailAccess().getSession(user, password, props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(user));
        message.setRecipients(javax.mail.Message.RecipientType.TO, recipients);
        message.setSubject(email.getSubject());

        MimeBodyPart body = new MimeBodyPart();
        body.setContent(email.getMessage(), 
                email.getContentType() == null ? "text/plain" : email.getContentType());
        MimeMultipart content = new MimeMultipart(body);
        if(email.getAttachments() != null) {
            for(String path:email.getAttachments()) {
                MimeBodyPart attachment = new MimeBodyPart();
                try{
                    attachment.attachFile(path);
                }catch(IOException e) {
                    throw new MessagingException("Cannot attach file: " + path, e);
                }
                content.addBodyPart(attachment);
            }
        }
        message.setContent(content);

        String protocol = this.getProtocol(props);
        XLogger.getInstance().log(Level.FINE, "Sending: {0}, from: {1}, protocol: {2}", 
                this.getClass(), email, user, protocol);
        Transport transport = session.getTransport(protocol);
        try{
            transport.connect(user, password);
            transport.sendMessage(message, recipients);
        }finally{
            transport.close();
        }
    }
    
    /**
     * @return The protocol named in the key <code>mail.&lt;protocol&gt;.host</code>
     * of the properties, or null when they hold no such key
     */
    private String getProtocol(Properties props) {
        for(String name:props.stringPropertyNames()) {
            if(name.startsWith("mail.") && name.endsWith(".host")) {
                return name.substring("mail.".length(), name.length() - ".host".length());
            }
        }
        return null;
    }
}
