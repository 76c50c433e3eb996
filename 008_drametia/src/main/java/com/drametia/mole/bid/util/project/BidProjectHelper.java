package com.drametia.mole.bid.util.project;

public class BidProjectHelper {

}
