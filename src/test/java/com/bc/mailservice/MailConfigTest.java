/*
 * Checks how a MailConfig read from the test XML resource turns an email address, an SSL flag and
 * an outgoing flag into host, protocol and port, and which JavaMail properties it builds from
 * them. All tests but the last load the same resource through config(), which the mail service
 * tests also use; the last reads the resource DefaultMailConfig finds by itself. assertConfig
 * compares the three resolved fields at once, so each case fits on one line.
 */
package com.bc.mailservice;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class MailConfigTest {

    /**
     * The leading slash makes Class.getResource look from the class path root rather than from
     * this class's package.
     */
    static final String CONFIG = "/mailserviceconfig-test.xml";

    static MailConfig config() throws Exception {
        // getResource gives null when the resource is not on the test class path, so a missing
        // file shows up here as a NullPointerException, not as a config error.
        return new MailConfig(MailConfigTest.class.getResource(CONFIG).toURI());
    }

    private static void assertConfig(String host, String protocol, int port, ConnectionProperties actual) {
        assertEquals(host, actual.getHost());
        assertEquals(protocol, actual.getProtocol());
        assertEquals(port, actual.getPort());
    }

    @Test
    public void readsAddressEntryFromFileAndUri() throws Exception {
        // The same resource is loaded once through the File constructor and once through the URI
        // one; both must resolve the address identically.
        MailConfig fromFile = new MailConfig(new File(MailConfigTest.class.getResource(CONFIG).toURI()));
        for (MailConfig config : new MailConfig[]{fromFile, config()}) {
            // The first false turns SSL off and the second asks for the incoming server, which is
            // why an IMAP host comes back; true for the second flag gives the outgoing SMTP entry,
            // as the next test shows.
            assertConfig("imap.staff.example.com", "imap", 1143, config.getConfig("staff@example.org", false, false));
        }
    }

    @Test
    public void sslAddsSuffixTakesSslPortAndFallsBackToDefaultPorts() throws Exception {
        MailConfig config = config();
        // SSL turns smtp into smtps and takes the entry's own SSL port, 2465; the other two
        // lookups expect 25 and 993, the standard ports, because the entry gives no port for those
        // cases.
        assertConfig("smtp.staff.example.com", "smtps", 2465, config.getConfig("staff@example.com", true, true));
        assertConfig("smtp.staff.example.com", "smtp", 25, config.getConfig("staff@example.com", false, true));
        assertConfig("imap.staff.example.com", "imaps", 993, config.getConfig("staff@example.com", true, false));
    }

    @Test
    public void unmatchedAddressFallsBackToHostsFromItsDomain() throws Exception {
        MailConfig config = config();
        // No entry exists for these addresses themselves, so the host must come from entries for
        // their domains.
        assertConfig("imap.gmail.com", "imaps", 993, config.getConfig("me@gmail.com", true, false));
        assertConfig("smtp.mail.yahoo.com", "smtp", 25, config.getConfig("me@yahoo.com", false, true));
        // The isp matches, none of its addresses does
        assertConfig("imap.mail.example.com", "imap", 143, config.getConfig("sales@example.com", false, false));
        // The address matches, but holds no outgoing entry
        assertConfig("smtp.mail.localhost", "smtps", 465, config.getConfig("nobody@localhost", true, true));
    }

    @Test
    public void localhostGivesImapOrSmtp() throws Exception {
        MailConfig config = config();
        assertConfig("localhost", "imap", 143, config.getConfig("alice@localhost", false, false));
        // The same address gives the bare host localhost in both directions; only the protocol and
        // port follow the flags, 143 for plain imap and the entry's 3465 for smtps.
        assertConfig("localhost", "smtps", 3465, config.getConfig("alice@localhost", true, true));
    }

    @Test
    public void patternTypes() throws Exception {
        MailConfig config = config();
        // exact; the host has no dot, so the protocol attribute names the protocol
        assertConfig("nowhere", "boguss", 3993, config.getConfig("nobody@localhost", true, false));
        assertEquals("imaps", config.getConfig("anobody@localhost", true, false).getProtocol());
        // endswith
        assertEquals("imap.mail.localhost.org", config.getConfig("alice@localhost.org", false, false).getHost());
        // contains
        assertEquals("imap.staff.example.com", config.getConfig("staff@mail.example.com", false, false).getHost());
        // startswith
        assertEquals("imap.mail.example.com", config.getConfig("my.staff@example.com", false, false).getHost());
    }

    @Test
    public void propertiesPlainAndSsl() throws Exception {
        MailConfig config = config();
        Properties plain = config.getProperties("alice@localhost", false, false);
        // The size check shows a plain setup carries only the host key and the debug flag, with no
        // port or socket factory keys.
        assertEquals(2, plain.size());
        assertEquals("localhost", plain.getProperty("mail.imap.host"));
        assertEquals("false", plain.getProperty("mail.debug"));

        Properties ssl = config.getProperties("alice@localhost", true, true);
        // With SSL every key sits under the mail.smtps prefix taken from the resolved protocol,
        // and the port is set twice, as port and as socketFactory.port, so 3465 appears in both.
        assertEquals(9, ssl.size());
        assertEquals("localhost", ssl.getProperty("mail.smtps.host"));
        assertEquals("false", ssl.getProperty("mail.smtps.auth"));
        assertEquals("3465", ssl.getProperty("mail.smtps.port"));
        assertEquals("3465", ssl.getProperty("mail.smtps.socketFactory.port"));
        assertEquals("javax.net.ssl.SSLSocketFactory", ssl.getProperty("mail.smtps.socketFactory.class"));
        assertEquals("true", ssl.getProperty("mail.smtps.socketFactory.fallback"));
        assertEquals("true", ssl.getProperty("mail.smtps.starttls.enable"));
        assertEquals("false", ssl.getProperty("mail.smtps.quitwait"));
    }

    @Test
    public void defaultConfigReadsShippedResource() {
        // DefaultMailConfig takes no source, so this test passes only while the shipped config
        // resource is on the class path.
        DefaultMailConfig config = new DefaultMailConfig();
        assertConfig("imap.gmail.com", "imaps", 993, config.getConfig("me@gmail.com", true, false));
        // JavaMail opens client sockets from this factory
        assertEquals("javax.net.ssl.SSLSocketFactory",
                config.getProperties("me@gmail.com", true, false).getProperty("mail.imaps.socketFactory.class"));
    }
}
