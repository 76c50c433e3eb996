package com.drametia.atom.cost.business.audit;

public class AuditTag {
}
