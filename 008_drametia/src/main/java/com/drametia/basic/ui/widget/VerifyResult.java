package com.drametia.basic.ui.widget;

public class VerifyResult {
}
