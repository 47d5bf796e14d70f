package hk.calvonor.cecid.phoenix.message.transport;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail over SMTP; the server is taken from the mail.smtp.* system properties.
 */
public class Mail {

	/**
	 * @param cc may be null
	 * @param bcc may be null
	 * @param html the body is HTML rather than plain text
	 */
	public static void send(String subject, String body, String from, String[] to, String[] cc, String[] bcc,
			boolean html) throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
		message.setFrom(new InternetAddress(from));
		addRecipients(message, Message.RecipientType.TO, to);
		addRecipients(message, Message.RecipientType.CC, cc);
		addRecipients(message, Message.RecipientType.BCC, bcc);
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8", html ? "html" : "plain");
		message.setSentDate(new Date());
		Transport.send(message);
	}

	private static void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses)
			throws MessagingException {
		if (addresses != null) {
			for (String address : addresses) {
				message.addRecipient(type, new InternetAddress(address));
			}
		}
	}
}
