package com.drametia.atom.cost.business.project.fee;

public class ManualRateInfo {
}
