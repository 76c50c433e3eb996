package com.drametia.mole.commonservice.falleffect.model;

/**
 * 降效条件选项的一个操作：调整系数（{@link AdjustEffect}）或链接降效定额（{@link QuotaEffect}）
 */
public interface IOperate {
}
