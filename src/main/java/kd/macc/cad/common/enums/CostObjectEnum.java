/*
 * Maps business types FL, SO, PZ, RO and rules SN, PN, CP to identical texts, which getValue
 * returns for comparison with stored fields.
 */
package kd.macc.cad.common.enums;

/**
 * 成本核算对象的业务类型与核算对象规则。
 */
public enum CostObjectEnum {
    BIZTYPE_FL("FL"),
    BIZTYPE_SO("SO"),
    BIZTYPE_PZ("PZ"),
    BIZTYPE_RO("RO"),
    RULE_SN("SN"),
    RULE_PN("PN"),
    RULE_CP("CP");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
