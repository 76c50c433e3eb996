package com.drametia.hyplat.model.impl;

public class ResponseDataNPage implements com.drametia.hyplat.model.IResponseDataNPage {

}
