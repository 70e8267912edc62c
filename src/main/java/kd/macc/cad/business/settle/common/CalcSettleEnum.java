/*
 * Constants pairing each settle task type or settle status with the text value stored for it;
 * getValue returns that text unchanged.
 */
package kd.macc.cad.business.settle.common;

/**
 * 结算任务类型与结算状态。
 */
public enum CalcSettleEnum {
    /** 失败项重算 */
    SETTLE_INTYPE_RUNERREXEC("runerrexec"),
    /** 失败分类重算 */
    SETTLE_INTYPE_RUNERRCLAEXEC("runerrclaexec"),
    /** 结算失败 */
    SETTLESTATUS_FAIL("fail");

    private final String value;

    CalcSettleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
