/*
 * Returns the JavaMail handler classes for multipart, plain text, HTML, XML and message/rfc822
 * content directly, without the mailcap lookup the superclass uses. Every other type goes to that
 * lookup, and MimeSupportActivator installs this class as the default map.
 */
package ru.alrevia.platform.runtime.mail.mime;

import com.sun.mail.handlers.message_rfc822;
import com.sun.mail.handlers.multipart_mixed;
import com.sun.mail.handlers.text_html;
import com.sun.mail.handlers.text_plain;
import com.sun.mail.handlers.text_xml;

import java.util.Locale;

import javax.activation.DataContentHandler;
import javax.activation.MailcapCommandMap;

public class AlreviaMailCommandMap extends MailcapCommandMap {

    @Override
    public synchronized DataContentHandler createDataContentHandler(String mimeType) {
        if (mimeType != null) {
            // Matching on a lowercase prefix with Locale.ROOT ignores case and parameters. For
            // example, "Text/Plain; charset=utf-8" gets text_plain, and every multipart subtype
            // gets multipart_mixed.
            String lower = mimeType.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/")) {
                return new multipart_mixed();
            }
            if (lower.startsWith("text/plain")) {
                return new text_plain();
            }
            if (lower.startsWith("text/html")) {
                return new text_html();
            }
            if (lower.startsWith("text/xml")) {
                return new text_xml();
            }
            if (lower.startsWith("message/rfc822")) {
                return new message_rfc822();
            }
        }
        // Null and unmatched types take the standard mailcap path.
        return super.createDataContentHandler(mimeType);
    }
}
