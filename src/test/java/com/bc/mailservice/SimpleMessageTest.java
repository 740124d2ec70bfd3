/*
 * Checks that the copy constructor gives the message its own attachment set, and that updateWith
 * takes the subject of its argument but keeps the current attachment set when the argument has
 * none.
 */
package com.bc.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SimpleMessageTest {

    @Test
    public void updateWithCopiesAttachmentsAndKeepsThemWhenSourceHasNone() {
        Set<String> attachments = new HashSet<>(Collections.singleton("a.txt"));
        SimpleMessage message = new SimpleMessage(new SimpleMessage("Subject", "Body", attachments));
        assertEquals(attachments, message.getAttachments());
        // A separate set means later changes to the caller's set do not reach the message.
        assertNotSame(attachments, message.getAttachments());

        Set<String> kept = message.getAttachments();
        message.updateWith(new SimpleMessage("Other", "Text"));
        assertEquals("Other", message.getSubject());
        // assertSame proves the same set object is kept, not replaced by an empty or copied one.
        assertSame(kept, message.getAttachments());
    }
}
