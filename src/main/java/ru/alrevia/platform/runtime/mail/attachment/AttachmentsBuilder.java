/*
 * Turns attachment descriptions into Camel attachments on the exchange's in message. process reads
 * an Iterable from the configured exchange property, falling back to a header, and passes each
 * non-null element to addItem, while add handles a single item directly. Both paths end in store,
 * which requires a name and picks a free key so that repeated names do not overwrite earlier
 * attachments. Content given as byte[], String or InputStream becomes a byte array wrapped in a
 * DataHandler, with the MIME type defaulting to application/octet-stream. The setters configure
 * the instance before use, and the code only reads those fields afterwards.
 */
package ru.alrevia.platform.runtime.mail.attachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.attachment.AttachmentMessage;
import org.apache.camel.attachment.DefaultAttachment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentsBuilder implements Processor {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentsBuilder.class);
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /**
     * Checked before sourceHeader and wins whenever it yields a non-null value.
     */
    private String sourceProperty;
    private String sourceHeader;
    /**
     * When true, a missing attachment list throws instead of being skipped with a debug log.
     */
    private boolean failOnEmpty;

    /**
     * Добавляет одиночное вложение к входящему сообщению обмена.
     */
    public void add(String name, String contentType, Object content, Exchange exchange) throws IOException {
        // Goes through the same toBytes and uniqueName rules as process, so null content gives an
        // empty attachment and a duplicate name gets a numeric suffix.
        addAttachment(exchange.getIn(AttachmentMessage.class), name, contentType, content);
    }

    /**
     * Читает список вложений из свойства/заголовка
     * и добавляет их к входящему сообщению обмена.
     */
    @Override
    public void process(Exchange exchange) throws Exception {
        Object source = resolveSource(exchange);
        if (source == null) {
            if (failOnEmpty) {
                throw new IllegalStateException("Список вложений не найден: property=" + sourceProperty
                        + ", header=" + sourceHeader);
            }
            LOG.debug("Список вложений не найден (property={}, header={}), пропускаю",
                    sourceProperty, sourceHeader);
            return;
        }
        // A Map or an array is not Iterable, so it is rejected here even though a Map is accepted
        // as a single element.
        if (!(source instanceof Iterable<?>)) {
            throw new IllegalArgumentException("Ожидался List/Iterable вложений, получено: "
                    + source.getClass().getName());
        }

        AttachmentMessage message = exchange.getIn(AttachmentMessage.class);
        int added = 0;
        // Elements are added in iteration order. Among duplicates, the first keeps its name and
        // later ones get -1, -2 and so on. Items added before a failing element stay on the
        // message.
        for (Object item : (Iterable<?>) source) {
            // Null elements are skipped and not counted in added.
            if (item == null) continue;
            addItem(message, item);
            added++;
        }
        LOG.debug("Добавлено вложений: {}", added);
    }

    private Object resolveSource(Exchange exchange) {
        // Null or empty names count as unset. A property that is set but holds null falls through
        // to the header.
        if (sourceProperty != null && !sourceProperty.isEmpty()) {
            Object fromProperty = exchange.getProperty(sourceProperty);
            if (fromProperty != null) {
                return fromProperty;
            }
        }
        if (sourceHeader != null && !sourceHeader.isEmpty()) {
            return exchange.getIn().getHeader(sourceHeader);
        }
        return null;
    }

    private void addItem(AttachmentMessage target, Object item) throws IOException {
        // A DataHandler is stored as is and keeps its own content type. Its getName supplies the
        // key, so a handler without a name fails in store.
        if (item instanceof DataHandler) {
            DataHandler dh = (DataHandler) item;
            store(target, dh.getName(), dh);
        } else if (item instanceof MailAttachment) {
            MailAttachment attachment = (MailAttachment) item;
            addAttachment(target, attachment.getName(), attachment.getContentType(), attachment.getContent());
        } else if (item instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) item;
            // Reads the keys "name", "contentType" and "content". Non-string names are converted
            // with toString, and a missing content key yields an empty attachment.
            addAttachment(target, asString(map.get("name")), asString(map.get("contentType")), map.get("content"));
        } else {
            throw new IllegalArgumentException("Не умею превращать во вложение: " + item.getClass().getName()
                    + ". Ожидается MailAttachment, Map или DataHandler");
        }
    }

    /**
     * Формирует вложение как DataHandler с заданным MIME типом через {@link ByteArrayDataSource}.
     */
    private void addAttachment(AttachmentMessage target, String name, String contentType, Object content)
            throws IOException {
        byte[] bytes = toBytes(content);
        // Both null and an empty string fall back to the default type.
        String mime = (contentType == null || contentType.isEmpty()) ? DEFAULT_CONTENT_TYPE : contentType;
        ByteArrayDataSource dataSource = new ByteArrayDataSource(bytes, mime);
        // Putting the name on the data source keeps the file name with the DataHandler as well as
        // with the attachment key.
        dataSource.setName(name);
        store(target, name, new DataHandler(dataSource));
    }

    private void store(AttachmentMessage target, String name, DataHandler dataHandler) {
        // For MailAttachment and Map items this check runs after the content has already been read
        // into memory.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("У вложения не задано имя");
        }
        String uniqueName = uniqueName(target, name);
        target.addAttachmentObject(uniqueName, new DefaultAttachment(dataHandler));
    }

    private byte[] toBytes(Object content) throws IOException {
        // Null content gives a zero-length attachment rather than an error.
        if (content == null) return new byte[0];
        // The caller's array is returned without a copy.
        if (content instanceof byte[]) return (byte[]) content;
        if (content instanceof String) return ((String) content).getBytes(StandardCharsets.UTF_8);
        // The whole stream is read until read returns -1, so the full content is held in memory.
        if (content instanceof InputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = ((InputStream) content).read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        throw new IllegalArgumentException("Содержимое вложения должно быть byte[], String или InputStream, получено: "
                + content.getClass().getName());
    }

    private String uniqueName(AttachmentMessage target, String name) {
        if (target.getAttachmentObject(name) == null) {
            return name;
        }
        // отличаемся суффиксом, чтобы второе вложение не затёрло первое
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 means a leading dot is not taken as an extension. For example,
        // "report.pdf" becomes "report-1.pdf", then "report-2.pdf", while ".env" becomes ".env-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String candidate = base + "-" + i + ext;
            if (target.getAttachmentObject(candidate) == null) {
                LOG.warn("Вложение с именем {} уже есть, переименовано в {}", name, candidate);
                return candidate;
            }
        }
        throw new IllegalStateException("Не удалось подобрать уникальное имя для " + name);
    }

    /**
     * Keeps null as null, so a missing map entry reaches the null checks in addAttachment and
     * store.
     */
    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public void setSourceProperty(String sourceProperty) {
        this.sourceProperty = sourceProperty;
    }

    public String getSourceProperty() {
        return sourceProperty;
    }

    public void setSourceHeader(String sourceHeader) {
        this.sourceHeader = sourceHeader;
    }

    public String getSourceHeader() {
        return sourceHeader;
    }

    public void setFailOnEmpty(boolean failOnEmpty) {
        this.failOnEmpty = failOnEmpty;
    }

    public boolean isFailOnEmpty() {
        return failOnEmpty;
    }
}
