/*
 * Sends one plain-text message over SMTP, built from the settings gathered in the nested info
 * holder. The caller fills a MultiMailSenderInfo through its setters, then passes it to
 * sendTextMail. That method builds session properties, adds an authenticator only when validation
 * is on, and sends the message. Success or failure comes back as a boolean rather than as an
 * exception.
 */
package com.belririo.tempur_china.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail over SMTP.
 */
public class MultiMailSender {

    /**
     * True when the server accepted the mail, false on any failure.
     */
    public boolean sendTextMail(final MultiMailSenderInfo info) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", info.mailServerHost);
        // The port is kept as a String, "25" unless set, and is passed into Properties unchanged.
        properties.put("mail.smtp.port", info.mailServerPort);
        // Becomes "true" or "false", so SMTP AUTH is on exactly when `validate` is set.
        properties.put("mail.smtp.auth", String.valueOf(info.validate));
        // Stays null when validation is off, and the session is then created with no credentials.
        Authenticator authenticator = null;
        if (info.validate) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Reads the holder's fields when the session asks for them, so values set
                    // after this point are still the ones used.
                    return new PasswordAuthentication(info.userName, info.password);
                }
            };
        }
        try {
            // A new Session is made on every call; nothing is cached between sends.
            Message message = new MimeMessage(Session.getInstance(properties, authenticator));
            message.setFrom(new InternetAddress(info.fromAddress));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(info.toAddress));
            message.setSubject(info.subject);
            message.setSentDate(new Date());
            message.setText(info.content);
            // Transport.send opens the connection, sends the message and closes it, blocking until
            // the server answers or fails.
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds one message's settings; the outer class reads the private fields directly. Each
     * instance is meant to be filled by its setters before sendTextMail.
     */
    public static class MultiMailSenderInfo {
        private String mailServerHost;
        private String mailServerPort = "25";
        /**
         * When true, this enables SMTP AUTH and makes userName and password the credentials
         * offered.
         */
        private boolean validate;
        private String userName;
        private String password;
        private String fromAddress;
        private String toAddress;
        private String subject;
        private String content;

        public void setMailServerHost(String mailServerHost) {
            this.mailServerHost = mailServerHost;
        }

        public void setMailServerPort(String mailServerPort) {
            this.mailServerPort = mailServerPort;
        }

        public void setValidate(boolean validate) {
            this.validate = validate;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setFromAddress(String fromAddress) {
            this.fromAddress = fromAddress;
        }

        public void setToAddress(String toAddress) {
            this.toAddress = toAddress;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
