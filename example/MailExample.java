import com.bc.mailservice.AbstractEmailAccess;
import com.bc.mailservice.AbstractEmailSender;
import com.bc.mailservice.DefaultMailConfig;
import com.bc.mailservice.MailConfig;
import com.bc.mailservice.SimpleMessage;

import javax.mail.Folder;
import javax.mail.Message;

/**
 * Sends a message from one user to another, then lists the recipient's
 * folders and prints the subject of each message in the recipient's INBOX.
 * The mail servers are those of the last META-INF/mailserviceconfig.xml
 * on the class path.
 */
public class MailExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.out.println("Usage: java -cp <library>:<JavaMail>:example example/MailExample.java"
                    + " <sender> <sender's password> <recipient> <recipient's password>");
            return;
        }
        AbstractEmailSender sender = new AbstractEmailSender() {
            public MailConfig getMailConfig() { return new DefaultMailConfig(); }
        };
        sender.sendMessage(args[0], args[1], new String[]{args[2]},
                new SimpleMessage("Hello from " + args[0], "Sent with the mail service library."));

        AbstractEmailAccess access = new AbstractEmailAccess() {
            public MailConfig getMailConfig() { return new DefaultMailConfig(); }
        };
        try {
            for (Folder folder : access.getFolders(args[2], args[3])) {
                System.out.println("Folder: " + folder.getFullName());
            }
            Folder inbox = access.getFolder("INBOX", args[2], args[3], false);
            inbox.open(Folder.READ_ONLY);
            for (Message message : inbox.getMessages()) {
                System.out.println("Subject: " + message.getSubject());
            }
        } finally {
            access.close();
        }
    }
}
