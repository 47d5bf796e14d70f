package com.brivirex.linkit.service;

import com.brivirex.linkit.exception.ErrorReturnedException;
import com.brivirex.linkit.exception.MessageSendFailedException;
import com.brivirex.linkit.exception.OtaException;
import com.brivirex.linkit.util.ErrorList;
import com.brivirex.linkit.util.ErrorsProps;
import com.brivirex.linkit.util.XMLUtils;

import hk.calvonor.cecid.phoenix.message.packaging.EbxmlMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Reads, writes and moves the message files, and sends them to the OTA server.
 */
public class FileService {
	private static final Logger logger = Logger.getLogger(FileService.class);

	/** Keeps the names generated within the same millisecond apart. */
	private static final AtomicInteger counter = new AtomicInteger();

	public static void copyFile(InputStream in, File to) throws IOException {
		try {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the content in Config.charset.
	 */
	public void writeMessage(String content, String dir, String fileName) throws OtaException {
		File file = new File(dir, fileName);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Config.charset)) {
			writer.write(content);
		} catch (IOException e) {
			throw new OtaException(ErrorsProps.CREATE_FILE_ERROR + " " + file, e);
		}
	}

	/**
	 * A new file name from the request name and the time, e.g.
	 * OTA_HotelResNotifRQ_20120131120000123_7.xml.
	 */
	public String generateFilename(String requestName) {
		return requestName + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_"
				+ counter.incrementAndGet() + ".xml";
	}

	public String generateFilenameAck(String action) {
		return generateFilename(action + "_ack");
	}

	/**
	 * Sends the OTA message of the file to Config.url and analyses the answer. The file is worked
	 * on in the processing directory; it ends in the sent directory (or is deleted) when the answer
	 * holds no error, else in the error directory.
	 *
	 * @param throwErrorReturned throw ErrorReturnedException when the answer holds errors, instead
	 *            of returning its bean
	 */
	public AnalysingBean sendingMessage(String fileName, String responseFile, boolean throwErrorReturned)
			throws OtaException, MessageSendFailedException, ErrorReturnedException {
		File file = new File(fileName);
		if (Config.MOVE_FILE_TO_PROCESSING_DIR) {
			file = move(file, Config.processingDir);
		}
		EbxmlMessage request = null;
		EbxmlMessage response = null;
		Exception failure = null;
		// One try, then up to nbRetry more, retryInterval seconds apart; a retry resends the same
		// message.
		for (int i = 0; response == null && i <= Config.nbRetry; i++) {
			try {
				if (i > 0) {
					Thread.sleep(Config.retryInterval * 1000L);
				}
				if (request == null) {
					request = EBXmlService.createMessage(new String(Files.readAllBytes(file.toPath()), Config.charset));
				}
				response = EBXmlService.sendEbXMLMessage(request, Config.url);
			} catch (Exception e) {
				failure = e;
				logger.warn("Sending " + file + " failed (try " + (i + 1) + ")", e);
			}
		}
		if (response == null) {
			move(file, Config.errorDir);
			throw new MessageSendFailedException(ErrorsProps.SEND_ERROR + " " + fileName, failure);
		}

		String answer = XMLUtils.getMessageXML(response);
		if (Config.writeToFileResponse && answer != null) {
			File to = new File(responseFile);
			writeMessage(answer, to.getParent(), to.getName());
		}

		AnalysingBean bean = new AnalysingBean();
		bean.setAction(request.getAction());
		try {
			List requestDocuments = EBXmlService.extractMessage(request);
			bean.setRequest(requestDocuments.isEmpty() ? null : (Document) requestDocuments.get(0));
			List documents = EBXmlService.extractMessage(response);
			bean.setDocuments((Document[]) documents.toArray(new Document[0]));
			XMLUtils.addErrors(response.getSOAPMessage().getSOAPHeader(), documents, bean);
		} catch (Exception e) {
			bean.addError(new OTAError(ErrorList.SEVERITY_ERROR, ErrorList.CODE_MALFORMED,
					ErrorsProps.PARSING_RESPONSE_FAILED + " " + e.getMessage()));
		}
		bean.setSuccess(!bean.hasError());

		if (bean.isSuccess()) {
			if (Config.ALTER_FILE_WHEN_SENT_SUCCESS) {
				if (Config.moveSentFile) {
					move(file, Config.sentDir);
				} else {
					file.delete();
				}
			}
		} else {
			move(file, Config.errorDir);
			logger.error("The answer to " + fileName + " holds errors: " + bean);
			if (throwErrorReturned) {
				throw new ErrorReturnedException(bean, new ArrayList());
			}
		}
		return bean;
	}

	/**
	 * Sends every file of the send directory in name order, each answer written to the response
	 * directory under the sent file's name. One file's failure does not stop the others.
	 *
	 * @param stopOnFailure rethrow the first failure to send, instead of logging it and going on
	 * @param throwErrorReturned throw ErrorReturnedException at the first answer that holds errors,
	 *            with the beans of the messages that went well before it
	 * @return the beans of the messages that went well
	 */
	public List sendingAllMessage(boolean stopOnFailure, boolean throwErrorReturned)
			throws OtaException, MessageSendFailedException, ErrorReturnedException {
		List correct = new ArrayList();
		File[] files = new File(Config.sendDir).listFiles(File::isFile);
		Arrays.sort(files);
		for (File file : files) {
			try {
				AnalysingBean bean = sendingMessage(file.getPath(), new File(Config.responseDir, file.getName()).getPath(),
						throwErrorReturned);
				if (bean.isSuccess()) {
					correct.add(bean);
				}
			} catch (ErrorReturnedException e) {
				throw new ErrorReturnedException(e.getErrorAnalysingBean(), correct);
			} catch (OtaException | MessageSendFailedException e) {
				logger.error("Can't send " + file, e);
				if (stopOnFailure) {
					throw e;
				}
			}
		}
		return correct;
	}

	/**
	 * Deletes what the sends left in the processing directory.
	 */
	public void cleanProcessingDir() {
		File[] files = new File(Config.processingDir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.delete()) {
					logger.warn("Can't delete " + file);
				}
			}
		}
	}

	private File move(File file, String dir) throws OtaException {
		File to = new File(dir, file.getName());
		try {
			Files.move(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return to;
		} catch (IOException e) {
			throw new OtaException(ErrorsProps.MOVE_FILE_ERROR + " " + file + " -> " + dir, e);
		}
	}
}
