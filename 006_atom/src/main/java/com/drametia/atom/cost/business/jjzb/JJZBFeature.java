package com.drametia.atom.cost.business.jjzb;

public class JJZBFeature {
}
