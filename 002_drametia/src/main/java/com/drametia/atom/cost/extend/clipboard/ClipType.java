/*
 * Tells whether a clipboard model was filled by copying or by cutting.
 */
package com.drametia.atom.cost.extend.clipboard;

public enum ClipType {
    /**
     * 复制
     */
    COPY,
    /**
     * 剪切
     */
    CUT
}
