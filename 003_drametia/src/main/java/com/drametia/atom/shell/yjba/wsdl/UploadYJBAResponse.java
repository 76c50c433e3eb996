/*
 * JAXB binding for the upload reply element, holding one optional string, UploadYJBAResult. Field
 * access binds it directly, and it stays null when the element is absent from the reply.
 */
package com.drametia.atom.shell.yjba.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="UploadYJBAResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "uploadYJBAResult" } )
@XmlRootElement( name = "UploadYJBAResponse" )
public class UploadYJBAResponse {

	// The XmlElement name maps the field onto the capitalised UploadYJBAResult element instead of
	// the default uploadYJBAResult.
	@XmlElement( name = "UploadYJBAResult" )
	protected String uploadYJBAResult;

	/**
	 * Gets the value of the uploadYJBAResult property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getUploadYJBAResult() {
		// Null when the reply had no UploadYJBAResult element.
		return uploadYJBAResult;
	}

	/**
	 * Sets the value of the uploadYJBAResult property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setUploadYJBAResult( final String value ) {
		uploadYJBAResult = value;
	}

}
