/*
 * Example of a route author's use of AttachmentsBuilder: a Camel route processes a list of
 * attachment descriptions from an exchange property, one more attachment is added with add, and
 * the in message's attachments are printed with their names, types and sizes.
 */
package ru.alrevia.platform.runtime.mail.example;

import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.builder.ExchangeBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

import ru.alrevia.platform.runtime.mail.attachment.AttachmentsBuilder;
import ru.alrevia.platform.runtime.mail.attachment.MailAttachment;

public class AttachmentsRouteExample {

    public static void main(String[] args) throws Exception {
        // One builder instance serves as the route's processor and is also called directly through
        // add later; the list is read from the attachments property.
        AttachmentsBuilder attachments = new AttachmentsBuilder();
        attachments.setSourceProperty("attachments");

        // CamelContext is AutoCloseable, so the context is stopped when the block ends.
        try (CamelContext context = new DefaultCamelContext()) {
            context.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:mail").process(attachments);
                }
            });
            context.start();

            ByteArrayDataSource logo = new ByteArrayDataSource(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png");
            logo.setName("logo.png");
            // Both report.pdf items share a name, so under the numbering rule the second one is
            // expected as report-1.pdf.
            Exchange exchange = ExchangeBuilder.anExchange(context)
                    .withProperty("attachments", List.of(
                            new MailAttachment("report.pdf", "application/pdf", new byte[1024]),
                            Map.of("name", "report.pdf", "contentType", "application/pdf", "content", new byte[2048]),
                            new DataHandler(logo)))
                    .build();
            // ProducerTemplate.send stores a route failure on the exchange instead of throwing it,
            // so the next lines rethrow it.
            context.createProducerTemplate().send("direct:mail", exchange);
            if (exchange.getException() != null) {
                throw exchange.getException();
            }
            // add works on the same exchange outside the route, and the content type may carry a
            // charset parameter.
            attachments.add("note.txt", "text/plain; charset=utf-8", "Добрый день!", exchange);

            for (Map.Entry<String, DataHandler> entry : exchange.getIn(AttachmentMessage.class).getAttachments().entrySet()) {
                // The size is found by reading each DataHandler's stream to the end.
                System.out.printf("%s\t%s\t%d bytes%n", entry.getKey(), entry.getValue().getContentType(),
                        entry.getValue().getInputStream().readAllBytes().length);
            }
        }
    }
}
