/*
 * Checks which handler AlreviaMailCommandMap gives for each MIME type, and that
 * MimeSupportActivator installs it as the JVM default on start and clears it on stop.
 */
package ru.alrevia.platform.runtime.mail.mime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.mail.handlers.message_rfc822;
import com.sun.mail.handlers.multipart_mixed;
import com.sun.mail.handlers.text_html;
import com.sun.mail.handlers.text_plain;
import com.sun.mail.handlers.text_xml;

import javax.activation.CommandMap;

import org.junit.jupiter.api.Test;

class MimeSupportTest {

    @Test
    void commandMapGivesMailHandlers() {
        // Lookup is expected to ignore case and parameters such as charset or boundary, and
        // multipart/alternative is expected to get the multipart_mixed handler.
        AlreviaMailCommandMap map = new AlreviaMailCommandMap();
        assertInstanceOf(text_plain.class, map.createDataContentHandler("Text/Plain; charset=utf-8"));
        assertInstanceOf(multipart_mixed.class, map.createDataContentHandler("multipart/alternative; boundary=x"));
        assertInstanceOf(text_html.class, map.createDataContentHandler("text/html"));
        assertInstanceOf(text_xml.class, map.createDataContentHandler("TEXT/XML"));
        assertInstanceOf(message_rfc822.class, map.createDataContentHandler("message/rfc822"));
    }

    @Test
    void otherTypesTakeMailcapPath() {
        AlreviaMailCommandMap map = new AlreviaMailCommandMap();
        // A type with no built-in handler gives null until a mailcap line in the form type;;
        // x-java-content-handler=class is added for it.
        assertNull(map.createDataContentHandler("application/x-alrevia"));
        map.addMailcap("application/x-alrevia;; x-java-content-handler=" + text_html.class.getName());
        assertInstanceOf(text_html.class, map.createDataContentHandler("application/x-alrevia"));
    }

    @Test
    void activatorInstallsMapOnStartAndClearsOnStop() {
        // start and stop are called with null here. The test changes the JVM-wide default
        // CommandMap and only checks that stop leaves a default that is no longer
        // AlreviaMailCommandMap.
        MimeSupportActivator activator = new MimeSupportActivator();
        activator.start(null);
        assertInstanceOf(AlreviaMailCommandMap.class, CommandMap.getDefaultCommandMap());
        activator.stop(null);
        assertFalse(CommandMap.getDefaultCommandMap() instanceof AlreviaMailCommandMap);
    }
}
