package com.drametia.support.store.db.api;

public class CostDB {

}
