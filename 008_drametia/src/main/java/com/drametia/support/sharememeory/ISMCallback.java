package com.drametia.support.sharememeory;

public interface ISMCallback {

}
