/*
 * Print choices: single-sided, automatic duplex, or manual duplex printing odd or even pages.
 */
package com.drametia.atom.shell.report.export;

public enum DuplexMode {
    /**
     * 单面
     */
    Single,
    /**
     * 自动双面
     */
    Auto,
    /**
     * 手动双面-奇数页
     */
    Manual_Odd,
    /**
     * 手动双面-偶数页
     */
    Manual_Even
}
