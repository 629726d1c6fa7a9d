/*
 * Runs AttachmentsBuilder on exchanges of a real CamelContext: process and add, where the list is
 * read from, how repeated names are kept apart and which items fail.
 */
package ru.alrevia.platform.runtime.mail.attachment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

/**
 * JUnit creates a new instance for each test method, so every test starts with its own exchange
 * that has no attachments and with an unconfigured builder.
 */
class AttachmentsBuilderTest {

    private final CamelContext context = new DefaultCamelContext();
    private final Exchange exchange = new DefaultExchange(context);
    private final AttachmentsBuilder builder = new AttachmentsBuilder();

    /**
     * Views the in message as an AttachmentMessage so that the names, content types and data the
     * builder stored can be read back.
     */
    private AttachmentMessage in() {
        return exchange.getIn(AttachmentMessage.class);
    }

    /**
     * Reads the whole attachment stream and decodes it as UTF-8, so String contents such as
     * Cyrillic text can be compared directly.
     */
    private String text(String name) throws Exception {
        return new String(in().getAttachment(name).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void processAddsEveryItemOfTheList() throws Exception {
        // A DataHandler item has no separate name field, so its name comes from the data source;
        // this is why the test expects it stored as logo.png.
        ByteArrayDataSource png = new ByteArrayDataSource(new byte[] {1, 2, 3}, "image/png");
        png.setName("logo.png");
        // The list mixes a MailAttachment, a null item, a Map with name, contentType and content
        // keys, and a DataHandler. Only three names are expected afterwards, so the null item is
        // expected to be skipped.
        exchange.setProperty("files", Arrays.asList(
                new MailAttachment("a.txt", "text/plain", "привет"),
                null,
                Map.of("name", "b.csv", "contentType", "text/csv", "content", "x;y".getBytes(StandardCharsets.UTF_8)),
                new DataHandler(png)));
        builder.setSourceProperty("files");

        builder.process(exchange);

        assertEquals(Set.of("a.txt", "b.csv", "logo.png"), in().getAttachmentNames());
        assertEquals("text/plain", in().getAttachment("a.txt").getContentType());
        assertEquals("привет", text("a.txt"));
        assertEquals("text/csv", in().getAttachment("b.csv").getContentType());
        assertEquals("x;y", text("b.csv"));
        assertEquals("image/png", in().getAttachment("logo.png").getContentType());
        assertArrayEquals(new byte[] {1, 2, 3}, in().getAttachment("logo.png").getInputStream().readAllBytes());
    }

    @Test
    void addStoresOneItemUnderTheSameRules() throws Exception {
        // A null content type is expected to become application/octet-stream, and InputStream
        // content is expected to be stored as its bytes.
        builder.add("data.bin", null, new ByteArrayInputStream(new byte[] {7}), exchange);
        // This is the same name again, with an empty content type and null content. It is expected
        // to be stored as data-1.bin, with the number placed before the extension and null content
        // read as an empty body.
        builder.add("data.bin", "", null, exchange);

        assertEquals(Set.of("data.bin", "data-1.bin"), in().getAttachmentNames());
        assertEquals("application/octet-stream", in().getAttachment("data.bin").getContentType());
        assertArrayEquals(new byte[] {7}, in().getAttachment("data.bin").getInputStream().readAllBytes());
        assertEquals("", text("data-1.bin"));
    }

    @Test
    void propertyWinsAndNullFallsThroughToHeader() throws Exception {
        // Both sources are set. On the first run the property is absent, so the header list is
        // used.
        builder.setSourceProperty("files");
        builder.setSourceHeader("files");
        exchange.getIn().setHeader("files", List.of(new MailAttachment("header.txt", null, "h")));

        builder.process(exchange);
        assertEquals(Set.of("header.txt"), in().getAttachmentNames());

        // Now the property holds a list and wins. header.txt is still there from the first run,
        // but no header-1.txt appears, which shows the header was not read again.
        exchange.setProperty("files", List.of(new MailAttachment("property.txt", null, "p")));
        builder.process(exchange);
        assertEquals(Set.of("header.txt", "property.txt"), in().getAttachmentNames());
    }

    @Test
    void missingListIsSkippedOrFailsWhenFailOnEmpty() throws Exception {
        // The header is named but never set, so a plain run adds nothing; only with failOnEmpty
        // does the same missing list throw.
        builder.setSourceHeader("files");

        builder.process(exchange);
        assertFalse(in().hasAttachments());

        builder.setFailOnEmpty(true);
        assertThrows(IllegalStateException.class, () -> builder.process(exchange));
    }

    @Test
    void repeatedNamesGetNumberBeforeExtension() throws Exception {
        // The three report.pdf items become report.pdf, report-1.pdf and report-2.pdf in list
        // order. .env has no part before its dot, so its number goes at the end, giving .env-1.
        exchange.setProperty("files", List.of(
                new MailAttachment("report.pdf", null, "1"),
                new MailAttachment("report.pdf", null, "2"),
                new MailAttachment("report.pdf", null, "3"),
                new MailAttachment(".env", null, "4"),
                new MailAttachment(".env", null, "5")));
        builder.setSourceProperty("files");

        builder.process(exchange);

        assertEquals(Set.of("report.pdf", "report-1.pdf", "report-2.pdf", ".env", ".env-1"),
                in().getAttachmentNames());
        assertEquals("1", text("report.pdf"));
        assertEquals("3", text("report-2.pdf"));
    }

    @Test
    void badItemsFail() {
        builder.setSourceProperty("files");
        // Each source is expected to be rejected: a null name, a DataHandler whose data source has
        // no name, an Integer item, Integer content, and a bare Map holding only a name.
        // source.toString() labels the failing case.
        for (Object source : List.of(
                List.of(new MailAttachment(null, null, "x")),
                List.of(new DataHandler(new ByteArrayDataSource(new byte[0], "text/plain"))),
                List.of(42),
                List.of(new MailAttachment("n.txt", null, 42)),
                Map.of("name", "n.txt"))) {
            exchange.setProperty("files", source);
            assertThrows(IllegalArgumentException.class, () -> builder.process(exchange), source.toString());
        }
        // None of the rejected sources leaves an attachment on the message.
        assertFalse(in().hasAttachments());
    }
}
