/*
 * JAXB binding for the request element of the upload SOAP operation, carrying the session
 * credentials Authcode, CompanyID and UserID plus the file contents. Field access lets JAXB use
 * the fields directly, and propOrder keeps the elements in the schema's sequence. All four
 * elements are optional, so unmarshalling may leave any of them null.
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
 *         <element name="Authcode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="CompanyID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="UserID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="file" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "authcode", "companyID", "userID", "file" } )
@XmlRootElement( name = "UploadYJBA" )
public class UploadYJBA {

	// Mapped to the capitalised Authcode element by the XmlElement name.
	@XmlElement( name = "Authcode" )
	protected String authcode;
	@XmlElement( name = "CompanyID" )
	protected String companyID;
	// Mapped to UserID; the default binding would expect userID and not match the schema.
	@XmlElement( name = "UserID" )
	protected String userID;
	// Has no annotation, so its element is named file; as base64Binary, JAXB writes the bytes as
	// Base64 text and decodes them on read.
	protected byte[] file;

	/**
	 * Gets the value of the authcode property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getAuthcode() {
		return authcode;
	}

	/**
	 * Sets the value of the authcode property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setAuthcode( final String value ) {
		authcode = value;
	}

	/**
	 * Gets the value of the companyID property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getCompanyID() {
		return companyID;
	}

	/**
	 * Sets the value of the companyID property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setCompanyID( final String value ) {
		companyID = value;
	}

	/**
	 * Gets the value of the userID property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * Sets the value of the userID property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setUserID( final String value ) {
		userID = value;
	}

	/**
	 * Gets the value of the file property.
	 *
	 * @return possible object is
	 * 		byte[]
	 *
	 */
	public byte[] getFile() {
		// Returns the stored array, not a copy.
		return file;
	}

	/**
	 * Sets the value of the file property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		byte[]
	 *
	 */
	public void setFile( final byte[] value ) {
		// Keeps a reference to the given array; later changes by the caller affect what is sent.
		file = value;
	}

}
