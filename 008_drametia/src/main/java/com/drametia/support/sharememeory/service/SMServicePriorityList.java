package com.drametia.support.sharememeory.service;

public class SMServicePriorityList {

}
