/*
 * Sends support questions to a local helpdesk started through StandIn and published as
 * support.host, then checks the ticket text that comes back: line breaks in the title and
 * description, attachment names and sizes, threads ending after sending, and routing through the
 * default HTTPS proxy settings.
 */
package com.dalvinia.support;

import com.aldelix.StandIn;
import com.dalvinia.privilege.SupportForm;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SupportQuestionTest {

    @TempDir
    File _dir;

    @BeforeAll
    static void startHelpdesk() throws Exception {
        System.setProperty("support.host", StandIn.start("HelpdeskStandIn.java", "0"));
    }

    static String ask(File attachment_) throws Exception {
        // The title "Engines\r\nstop" comes back as "Engines  stop": \r and \n each become one
        // space. The description's single \n becomes one space.
        SupportQuestion question = new SupportQuestion(new SupportForm(), "user@example.com").setTitle("Engines\r\nstop")
                .setDescription("They stop\nafter a minute");
        question.attachFile("file", attachment_.getName(), attachment_, "text/plain");
        HttpResponse response = question.send().get(60, TimeUnit.SECONDS);
        // The question must be answered within 60 seconds with status 201.
        assertEquals(201, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity());
    }

    @Test
    void submitsTheQuestionWithItsAttachment() throws Exception {
        File log = new File(_dir, "engine.log");
        // "started\n" is 8 bytes in UTF-8, which is the content_file_size the ticket reports.
        Files.write(log.toPath(), "started\n".getBytes(StandardCharsets.UTF_8));
        String ticket = ask(log);
        assertTrue(ticket.contains("\"email\":\"user@example.com\",\"subject\":\"Engines  stop\","
                + "\"description\":\"They stop after a minute\",\"attachments\":[{\"content_file_name\":\"engine.log\","
                + "\"content_file_size\":8}]"), ticket);
    }

    @Test
    void namesAnOversizedAttachmentWithThePrefix() throws Exception {
        File big = new File(_dir, "big.log");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // A file of 20000001 bytes, just over 20,000,000, is sent under the name p_big.log.
            file.setLength(20000001);
        }
        assertTrue(ask(big).contains("{\"content_file_name\":\"p_big.log\",\"content_file_size\":20000001}"));
    }

    @Test
    void endsItsThreadOnceSent() throws Exception {
        // Any new non-daemon thread still alive would keep the JVM running, so each one must end
        // within 10 seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ask(new File("pom.xml"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void sendsThroughThePlainDefaultProxy() throws Exception {
        String helpdesk = System.getProperty("support.host");
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The proxy port is taken from the helpdesk URL, after its last colon, so the helpdesk
        // itself acts as the proxy.
        System.setProperty("https.proxyPort", helpdesk.substring(helpdesk.lastIndexOf(':') + 1));
        // nothing listens on port 1, so the ticket can only arrive through the proxy
        System.setProperty("support.host", "http://127.0.0.1:1");
        try {
            assertTrue(ask(new File("pom.xml")).contains("\"content_file_name\":\"pom.xml\""));
        } finally {
            System.setProperty("support.host", helpdesk);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
