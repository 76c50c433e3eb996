package com.drametia.hyplat.model.impl;

public class RequestPage implements com.drametia.hyplat.model.IRequestPage {

}
