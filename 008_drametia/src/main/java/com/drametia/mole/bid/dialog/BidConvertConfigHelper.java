package com.drametia.mole.bid.dialog;

public class BidConvertConfigHelper {

}
