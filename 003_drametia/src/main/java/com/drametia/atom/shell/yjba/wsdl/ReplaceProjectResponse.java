/*
 * JAXB binding for the replace-project reply element, holding one optional string,
 * ReplaceProjectResult. Field access binds it directly, and it stays null when the reply omits the
 * element.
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
 *         <element name="ReplaceProjectResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "replaceProjectResult" } )
@XmlRootElement( name = "ReplaceProjectResponse" )
public class ReplaceProjectResponse {

	// Bound to the capitalised ReplaceProjectResult element; the default binding would look for
	// replaceProjectResult and leave this field null.
	@XmlElement( name = "ReplaceProjectResult" )
	protected String replaceProjectResult;

	/**
	 * Gets the value of the replaceProjectResult property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getReplaceProjectResult() {
		// Null when the reply carried no ReplaceProjectResult element.
		return replaceProjectResult;
	}

	/**
	 * Sets the value of the replaceProjectResult property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setReplaceProjectResult( final String value ) {
		replaceProjectResult = value;
	}

}
