/*
 * A JAX-WS service endpoint interface for a SOAP service in the "YJBA" namespace, with four
 * operations that each return a String. Login takes a company name, a user name and a password.
 * UploadYJBA, ReplaceProject and AddProject share one signature: an auth code, a company ID, a
 * user ID and the file as a byte array. Each operation's request and response are wrapped in the
 * JAXB bean classes named in its annotations. Nothing here links the Login result to the Authcode
 * parameter or orders the calls.
 */
package com.drametia.atom.shell.yjba.wsdl;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Every operation, result and parameter below repeats the namespace "YJBA". A SOAP call only
 * matches the service if the namespace, operation names and SOAP action strings agree with the
 * service's WSDL.
 */
@WebService(targetNamespace = "YJBA", name = "YJBAServerSoap")
@XmlSeeAlso({
    // Listing ObjectFactory adds the types it creates to the JAXB context, so those types can be
    // marshalled for this port.
    ObjectFactory.class
})
public interface YJBAServerSoap {


    /**
     * 
     * @param password
     * @param userName
     * @param companyName
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "Login", action = "YJBA/Login")
    @WebResult(name = "LoginResult", targetNamespace = "YJBA")
    @RequestWrapper(localName = "Login", targetNamespace = "YJBA", className = "com.ws.Login")
    @ResponseWrapper(localName = "LoginResponse", targetNamespace = "YJBA", className = "com.ws.LoginResponse")
    public String login(
        @WebParam(name = "CompanyName", targetNamespace = "YJBA")
        String companyName,
        @WebParam(name = "UserName", targetNamespace = "YJBA")
        String userName,
        @WebParam(name = "Password", targetNamespace = "YJBA")
        String password);

    /**
     * 
     * @param file
     * @param userID
     * @param companyID
     * @param authcode
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "UploadYJBA", action = "YJBA/UploadYJBA")
    @WebResult(name = "UploadYJBAResult", targetNamespace = "YJBA")
    @RequestWrapper(localName = "UploadYJBA", targetNamespace = "YJBA", className = "com.ws.UploadYJBA")
    @ResponseWrapper(localName = "UploadYJBAResponse", targetNamespace = "YJBA", className = "com.ws.UploadYJBAResponse")
    public String uploadYJBA(
        @WebParam(name = "Authcode", targetNamespace = "YJBA")
        String authcode,
        @WebParam(name = "CompanyID", targetNamespace = "YJBA")
        String companyID,
        @WebParam(name = "UserID", targetNamespace = "YJBA")
        String userID,
        @WebParam(name = "file", targetNamespace = "YJBA")
        byte[] file);

    /**
     * 
     * @param file
     * @param userID
     * @param companyID
     * @param authcode
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "ReplaceProject", action = "YJBA/ReplaceProject")
    @WebResult(name = "ReplaceProjectResult", targetNamespace = "YJBA")
    @RequestWrapper(localName = "ReplaceProject", targetNamespace = "YJBA", className = "com.ws.ReplaceProject")
    @ResponseWrapper(localName = "ReplaceProjectResponse", targetNamespace = "YJBA", className = "com.ws.ReplaceProjectResponse")
    public String replaceProject(
        @WebParam(name = "Authcode", targetNamespace = "YJBA")
        String authcode,
        @WebParam(name = "CompanyID", targetNamespace = "YJBA")
        String companyID,
        @WebParam(name = "UserID", targetNamespace = "YJBA")
        String userID,
        @WebParam(name = "file", targetNamespace = "YJBA")
        byte[] file);

    /**
     * 
     * @param file
     * @param userID
     * @param companyID
     * @param authcode
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "AddProject", action = "YJBA/AddProject")
    @WebResult(name = "AddProjectResult", targetNamespace = "YJBA")
    @RequestWrapper(localName = "AddProject", targetNamespace = "YJBA", className = "com.ws.AddProject")
    @ResponseWrapper(localName = "AddProjectResponse", targetNamespace = "YJBA", className = "com.ws.AddProjectResponse")
    public String addProject(
        @WebParam(name = "Authcode", targetNamespace = "YJBA")
        String authcode,
        @WebParam(name = "CompanyID", targetNamespace = "YJBA")
        String companyID,
        @WebParam(name = "UserID", targetNamespace = "YJBA")
        String userID,
        @WebParam(name = "file", targetNamespace = "YJBA")
        byte[] file);

}
