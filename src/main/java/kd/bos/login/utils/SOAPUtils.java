/*
 * Reads an access token from a SOAP message header by walking the header's child elements. It
 * returns null when the message, its header or a matching element is missing.
 */
package kd.bos.login.utils;

import java.util.Iterator;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SOAPUtils {
	private static Log logger=LogFactory.getLog(SOAPUtils.class);
	private static final String ACCESS_TOKEN ="accessToken";

	public static String getAccessTokenFromSOAP(SOAPMessage soapMessage) throws SOAPException{
		String accessToken=null;
		if (soapMessage == null || soapMessage.getSOAPHeader() == null){
			return accessToken;
		}
		SOAPHeader soapHeader = soapMessage.getSOAPHeader();
		@SuppressWarnings("rawtypes")
		Iterator iterator = soapHeader.getChildElements();
		while (iterator != null && iterator.hasNext()) {
			Object element = iterator.next();
			if (!(element instanceof SOAPHeaderElement)) {
				continue;
			}
			SOAPHeaderElement headerElement = (SOAPHeaderElement) element;
			// Only the local name is compared, so any namespace is ignored; a later match
			// overwrites an earlier one.
			if (ACCESS_TOKEN.equals(headerElement.getElementQName().getLocalPart())) {
				accessToken = headerElement.getValue();
			}
		}
		return accessToken;
	}
}
