package com.drametia.atom.cost.business.materialgroup;

public class MaterialGroup {
}
