/*
 * One attachment description that route authors put into the list AttachmentsBuilder reads: a
 * name, a MIME type and the content as byte[], String or InputStream. AttachmentsBuilder turns it
 * into a Camel attachment.
 */
package ru.alrevia.platform.runtime.mail.attachment;

public class MailAttachment {

    private final String name;
    private final String contentType;
    private final Object content;

    /**
     * Создаёт описание вложения: имя, MIME тип и содержимое (byte[], String или InputStream).
     */
    public MailAttachment(String name, String contentType, Object content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public Object getContent() {
        return content;
    }
}
