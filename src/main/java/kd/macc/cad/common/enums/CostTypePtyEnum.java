/*
 * Single cost type attribute constant whose getValue returns the stored text "0".
 */
package kd.macc.cad.common.enums;

/**
 * 成本类型属性。
 */
public enum CostTypePtyEnum {
    /** 核算成本 */
    CALCULATING("0");

    private final String value;

    CostTypePtyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
