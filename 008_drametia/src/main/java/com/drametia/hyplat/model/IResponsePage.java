package com.drametia.hyplat.model;

public interface IResponsePage {

}
