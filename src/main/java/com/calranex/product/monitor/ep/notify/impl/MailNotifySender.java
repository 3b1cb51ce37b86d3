/*
 * Sends one HTML email per notification through the injected JavaMailSender, from a configured
 * sender address. That address falls back to the login user name when mail.username.address is
 * empty. send checks the toAddresses array, wraps the content in a minimal HTML body and builds a
 * multipart UTF-8 message. It tries delivery up to three times and returns true once an attempt
 * succeeds.
 */
package com.calranex.product.monitor.ep.notify.impl;

import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.common.model.notify.ISender;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service("mailNotifySender")
public class MailNotifySender implements ISender {
	public static final String SERVICE_NAME = "mailNotifySender";
	public static Logger logger = Logger.getLogger(MailNotifySender.class);


	
	@Resource(name = "mailSender")
	private JavaMailSender mailSender;

	// 作为邮件发送的账号
	@Value("${mail.username.address}")
	private String userNameAddress;
	// 作为邮件登录的用户名
	@Value("${mail.username}")
	private String userName;
	
	/**
	 * Spring runs this during injection, and it copies userName into userNameAddress when the
	 * latter is empty, so setFrom below has an address.
	 */
	@Autowired
	public void init(){

		//配置账号数据
		if(BinaryUtils.isEmpty(userNameAddress)){
			userNameAddress = userName;
		}
	}

	@Override
	public boolean send(Map<String, Object> ntfData) {
		
		String [] receivers = (String [])ntfData.get("toAddresses");
		if(null == receivers || receivers.length == 0) {
			logger.error("Email receivers is empty.");
			return false;
		}
		
		int successCount = 0;
		try {
			String text = (String)ntfData.get("content");
			String subject = (String)ntfData.get("subject");

			if(logger.isDebugEnabled()) {
				logger.debug("Receivers : " + Arrays.toString(receivers));
				logger.debug("Subject : " + subject);
				logger.debug("Serial : " + ntfData.get("serial"));
				logger.debug("SOURCECINAME : " + ntfData.get("SOURCECINAME"));
				logger.debug("EVENT_TYPE : " + ntfData.get("EVENT_TYPE"));
				logger.debug("MailContent : " + text);
			}

			MimeMessage mailMessage = mailSender.createMimeMessage();
			
			// true requests a multipart message.
			MimeMessageHelper messageHelper = new MimeMessageHelper(mailMessage, true, "utf-8");
			messageHelper.setFrom(userNameAddress);
			messageHelper.setTo(receivers);
			// The content is placed into a bare HTML document, which setText's second argument
			// then marks as HTML.
			text = "<html><head></head><body>" + text + "</body></html>";
			messageHelper.setText(text, true);
			messageHelper.setSubject(subject);
			
			// 最多尝试发送3次
			for(int i=0;i<3;i++) {
				try {
					mailSender.send(mailMessage);
					++successCount;
					
					logger.debug("An email was sent successfully. " + successCount);

					break;
				} catch (Exception e) {
					successCount = 0;
					logger.error("Mail sent exception..." + e.getMessage(), e);
				}
			}

		} catch (MessagingException e) {
			logger.error("Send email error", e);
			
			return false;
		}
		
		return successCount > 0;
	}

}
