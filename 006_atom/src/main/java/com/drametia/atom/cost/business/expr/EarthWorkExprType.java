package com.drametia.atom.cost.business.expr;

public class EarthWorkExprType {
}
