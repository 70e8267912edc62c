/*
 * Holds the fixed record ids of the four manual price rules as boxed Long values; the private
 * constructor keeps the holder from being instantiated.
 */
package kd.macc.cad.common.constants;

/**
 * 手工价格规则的id。
 */
public final class PriceRuleConstants {
    /** 采购价格-手工 */
    public static final Long PUR_MANUALLY_ID = 1L;
    /** 委外加工单价-手工 */
    public static final Long OUTPRI_MANUALLY_ID = 2L;
    /** 自制资源费率-手工 */
    public static final Long SELFRES_MANUALLY_ID = 3L;
    /** 资源产出单价-手工 */
    public static final Long OUTRES_MANUALLY_ID = 4L;

    private PriceRuleConstants() {
    }
}
