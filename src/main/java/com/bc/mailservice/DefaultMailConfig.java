package com.bc.mailservice;

import com.bc.util.XLogger;

import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class provides default configuration for secure email servers. The 
 * configuration is read from the last <code>META-INF/mailserviceconfig.xml</code>
 * found by the context class loader.
 */
public class DefaultMailConfig extends MailConfig{
    
    public DefaultMailConfig() {
        try{
            Enumeration<URL> urls =  Thread.currentThread().
                    getContextClassLoader().getResources(
                            "META-INF/mailserviceconfig.xml");
            URL url = null;
            // Only the last URL is kept, so when several matching resources exist the one
            // enumerated last wins.
            while(urls.hasMoreElements()) {
                url = urls.nextElement();
            }
            XLogger.getInstance().log(Level.INFO, "Selected mail config file: {0}", this.getClass(), url);
            // With no resource found, construction fails with a RuntimeException wrapping this
            // exception, rather than leaving dom null.
            if(url == null) {
                throw new NullPointerException();
            }
            MailDOM dom = new MailDOM(url.toURI());
            this.setDom(dom);
            // The client SSLSocketFactory, the same name that MailConfig sets by default.
            this.setSocketFactoryClassName(SSLSocketFactory.class.getName());
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
