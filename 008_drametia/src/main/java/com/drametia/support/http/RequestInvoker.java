package com.drametia.support.http;

public class RequestInvoker {

}
