/*
 * Each test gets a fresh GreenMail server from the rule and fresh users from createUsers, so
 * mailboxes start empty. Sender and Access are the smallest concrete subclasses of the library's
 * abstract classes, each handing back the test config with GreenMail's socket factory; every send
 * and read goes through them. Beyond sending and reading, the tests cover strict mode's failures,
 * how close ends folders and store, and what an EmailAccess keeps through serialization.
 */
package com.bc.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sends and reads mail through the library against GreenMail, which stands in for the mail
 * server. A password selects the SSL path: smtps on 3465 and imaps on 3993, as the test config
 * gives for addresses at localhost.
 */
public class MailServiceTest {

    /**
     * All three users are at localhost, so every lookup takes the test config's localhost entries.
     */
    static final String SENDER = "sender@localhost", ALICE = "alice@localhost", BOB = "bob@localhost";

    static final String PASSWORD = "secret";

    /**
     * SMTPS_IMAPS starts only the SSL servers, on the smtps and imaps ports the test config gives
     * for localhost.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTPS_IMAPS);

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private GreenMailUser alice;

    /** Plays the library's caller: reads the test config and trusts GreenMail's certificate. */
    static MailConfig config() {
        // Each call builds a new MailConfig; the checked exceptions of loading it are wrapped so
        // getMailConfig needs no throws clause.
        try {
            MailConfig config = MailConfigTest.config();
            // DummySSLSocketFactory accepts GreenMail's own certificate, which the default SSL
            // factory would refuse during the handshake.
            config.setSocketFactoryClassName(DummySSLSocketFactory.class.getName());
            return config;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static class Sender extends AbstractEmailSender {
        public MailConfig getMailConfig() { return config(); }
    }

    static class Access extends AbstractEmailAccess {
        public MailConfig getMailConfig() { return config(); }
    }

    @Before
    public void createUsers() {
        greenMail.setUser(SENDER, PASSWORD);
        // Only alice's handle is kept, because the folder test needs it to create mailboxes in her
        // account.
        alice = greenMail.setUser(ALICE, PASSWORD);
        greenMail.setUser(BOB, PASSWORD);
    }

    @Test
    public void sendsHtmlWithAttachmentToEachRecipient() throws Exception {
        File file = temp.newFile("note.txt");
        Files.write(file.toPath(), "attached".getBytes("US-ASCII"));
        // Two recipients give one received copy per mailbox, hence the count of 2 below; no
        // content type is passed, yet the body is expected as text/html.
        new Sender().sendMessage(SENDER, PASSWORD, new String[]{ALICE, BOB},
                new SimpleMessage("Hello", "<b>Hi</b>", Collections.singleton(file.getPath())));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            assertEquals("Hello", message.getSubject());
            assertEquals(SENDER, message.getFrom()[0].toString());
            MimeMultipart content = (MimeMultipart) message.getContent();
            BodyPart body = content.getBodyPart(0);
            assertTrue(body.isMimeType("text/html"));
            assertEquals("<b>Hi</b>", body.getContent());
            BodyPart attachment = content.getBodyPart(1);
            assertEquals("note.txt", attachment.getFileName());
            assertEquals("attached", attachment.getContent());
        }
    }

    @Test
    public void recipientThatIsNotAnAddressFailsAndNothingIsSent() {
        // The bad second recipient must fail the whole call before anything is sent, so ALICE,
        // though valid, receives nothing.
        assertThrows(AddressException.class, () -> new Sender().sendMessage(SENDER, PASSWORD,
                new String[]{ALICE, "not an address"}, new SimpleMessage("Hello", "Hi")));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void listsFoldersAtEveryDepthLeavingOutGoogleMail() throws Exception {
        // Mailboxes are made through GreenMail's IMAP manager, outside the library, so only
        // getFolders can reveal them; Work.Projects is a child of Work and proves the listing goes
        // below the top level.
        ImapHostManager imap = greenMail.getManagers().getImapHostManager();
        imap.createMailbox(alice, "Work");
        imap.createMailbox(alice, "Work.Projects");
        imap.createMailbox(alice, "[Google Mail]");

        Access access = new Access();
        Set<String> names = new HashSet<>();
        for (Folder folder : access.getFolders(ALICE, PASSWORD)) {
            names.add(folder.getFullName());
        }
        // containsAll rather than equality, since the account may hold other mailboxes besides
        // these four.
        assertTrue(names.containsAll(Arrays.asList("INBOX", "Work", "Work.Projects", "[Google Mail]")));
        // The no-argument getFolders returns the folders the access keeps, keyed by short name, so
        // Work.Projects is kept as Projects and [Google Mail], though listed above, is not kept.
        assertEquals(new HashSet<>(Arrays.asList("INBOX", "Work", "Projects")), access.getFolders().keySet());
        access.close();
    }

    @Test
    public void opensFolderByName() throws Exception {
        // Sending first leaves exactly one message in the inbox to read back.
        new Sender().sendMessage(SENDER, PASSWORD, new String[]{ALICE}, new SimpleMessage("Hello", "Hi"));

        Access access = new Access();
        Folder inbox = access.getFolder("INBOX", ALICE, PASSWORD, false);
        inbox.open(Folder.READ_ONLY);
        assertEquals(1, inbox.getMessageCount());
        // JavaMail numbers messages from 1.
        assertEquals("Hello", inbox.getMessage(1).getSubject());
        // The one-argument getFolder returns the same Folder instance the four-argument call kept,
        // not a new one.
        assertSame(inbox, access.getFolder("INBOX"));
        access.close();
    }

    @Test
    public void strictInstanceRejectsFailedHostAndProtocol() throws Exception {
        Access strict = new Access();
        strict.setStrict(true);
        // getStore resolves the protocol but does not connect, so strict mode does not stop it.
        Store store = strict.getStore(ALICE, PASSWORD, false);
        assertEquals("imaps", store.getURLName().getProtocol());
        assertFalse(store.isConnected());

        // A wrong password fails at login first; only with the right password does strict mode
        // refuse the host, as the next assertion shows.
        assertThrows(AuthenticationFailedException.class, () -> strict.getFolder("INBOX", ALICE, "wrong", false));
        MessagingException host = assertThrows(MessagingException.class, () -> strict.getFolder("INBOX", ALICE, PASSWORD, false));
        assertEquals("Unsupported host: localhost", host.getMessage());
        host = assertThrows(MessagingException.class, () -> strict.getFolders(ALICE, PASSWORD));
        assertEquals("Unsupported host: localhost", host.getMessage());
        // A non-strict instance gets a session for the same address, so the refusal comes from
        // strict mode alone.
        assertNotNull(new Access().getSession(ALICE, PASSWORD, false));

        // This address's exact entry names the protocol boguss (see MailConfigTest.patternTypes);
        // both calls fail with NoSuchProviderException, and only getSession's message is checked.
        assertThrows(NoSuchProviderException.class, () -> strict.getStore("nobody@localhost", PASSWORD, false));
        MessagingException protocol = assertThrows(NoSuchProviderException.class,
                () -> strict.getSession("nobody@localhost", PASSWORD, false));
        assertEquals("Unsupported protocol: boguss", protocol.getMessage());
    }

    @Test
    public void closeClosesFoldersAndStore() throws Exception {
        Access access = new Access();
        Folder[] folders = access.getFolders(ALICE, PASSWORD);
        // Opening one folder gives close an open folder to close besides the store.
        folders[0].open(Folder.READ_ONLY);
        // A repeated call reuses the connection rather than leaving it open
        access.getFolder("Trash", ALICE, PASSWORD, false);
        assertTrue(access.isConntected());
        access.close();
        // close must close opened folders and disconnect the store they came from.
        assertFalse(folders[0].isOpen());
        assertFalse(folders[0].getStore().isConnected());
        assertFalse(access.isConntected());
    }

    @Test
    public void serializedAccessComesBackWithNewUnconnectedStore() throws Exception {
        // The access is filled by setters rather than by a lookup, with properties from the test
        // config.
        EmailAccess access = new EmailAccess();
        access.setHost("localhost");
        access.setProtocol("imaps");
        access.setUser(ALICE);
        access.setPassword(PASSWORD);
        access.setProperties(config().getProperties(ALICE, true, false));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(access);
        }
        EmailAccess copy = (EmailAccess) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(ALICE, copy.getUser());
        assertEquals("imaps", copy.getStore().getURLName().getProtocol());
        assertFalse(copy.isConntected());
        assertTrue(copy.getFolders().isEmpty());
        // The restored folder map throws on a null key and value, which a HashMap would accept.
        assertThrows(NullPointerException.class, () -> copy.getFolders().put(null, null));
    }
}
