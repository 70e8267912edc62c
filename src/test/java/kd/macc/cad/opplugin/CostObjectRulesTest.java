/*
 * Runs cost object and cost object rule operations through Host.run with a config name, seed data
 * as JSON and a list of operations, then checks the text report and the records stored afterwards.
 * The report gives each row as ok, saved or refused with its messages, in operation order.
 * AUX_DATA seeds materials, one aux property and two flex aux values, and is spliced into the seed
 * JSON of three tests.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Rules of the cost object save, the cost object rule operations and the cost object import. */
class CostObjectRulesTest {
    /** M03 has a price-affecting aux property f1; value R01 of property Color is f1 = 5. */
    private static final String AUX_DATA = """
        "bd_material": [
          {"id": 11, "number": "M01", "modelnum": "20mm", "masterid": 11, "status": "C", "enable": true},
          {"id": 12, "number": "M02", "masterid": 12, "status": "C", "enable": true},
          {"id": 13, "number": "M03", "masterid": 13, "status": "C", "enable": true, "isuseauxpty": true,
           "auxptyentry": [{"auxpty": {"id": 91, "flexfield": "f1"}, "isaffectprice": true}]}],
        "bd_auxproperty": [{"id": 91, "name": "Color", "flexfield": "f1"}],
        "bd_auxptyvalue": [{"id": 92, "auxpty": 91, "entryentity": [{"apvaluenum": "R01", "auxptyvalueid": 5}]}],
        "bd_flexauxprop": [{"id": 95, "value": "{\\"f2\\":1}"}, {"id": 97, "value": "{\\"f1\\":5}"}]""";

    /**
     * Builds one cad_costobject row for org 1 and cost center 205 with status A; more supplies
     * extra fields and must not be empty, since it follows a comma.
     */
    private static String costObject(String biztype, int material, String more) {
        return String.format("{\"org\": 1, \"costcenter\": 205, \"material\": %d, \"biztype\": \"%s\", \"bizstatus\": \"A\", %s}",
                material, biztype, more);
    }

    @Test
    void costObjectSaveChecks() {
        // Five rows are saved in one batch; the report is asserted for rows 1 to 4, and the stored
        // checks read the fourth stored cost object.
        String out = Host.run("costobject.json", "{" + AUX_DATA + "}", "[{\"entity\": \"cad_costobject\", \"op\": \"save\", \"rows\": ["
                + costObject("SO", 12, "\"producenum\": \"P1\", \"weight\": 1.0") + ","
                + costObject("FL", 11, "\"weight\": 1.0") + ","
                + costObject("RO", 11, "\"weight\": 1.0, \"srcbillnumber\": \"MO001\", \"srcbillrow\": \"1\", \"producttype\": \"B\"") + ","
                + costObject("PZ", 13, "\"auxpty\": 95") + ","
                + costObject("RO", 11, "\"weight\": 1.0, \"srcbillnumber\": \"MO001\", \"srcbillrow\": \"1\", \"producttype\": \"C\", \"auxpty\": 95") + "]}]");
        // Messages must match word for word and in the order shown.
        assertTrue(out.contains("row 1 refused\n  - 保存失败。在该核算组织和成本中心下，该物料+生产编号已存在成本核算对象。\n"), out);
        assertTrue(out.contains("row 2 refused\n  - 保存失败。产品组不能为空。\n  - 保存失败。产品类型不能为空。\n"
                + "  - 保存失败。在该核算组织和成本中心下，该物料已存在成本核算对象。\n"), out);
        assertTrue(out.contains("row 3 refused\n  - 保存失败，成本核算对象与源单对应行的产品类型不一致，请重新设置。\n"), out);
        // M03's aux value 95 holds only f2, not its price-affecting f1, so the required check
        // fails; the row also has no weight.
        assertTrue(out.contains("row 4 refused\n  - 保存失败。物料【M03】影响价格的辅助属性未填写。\n  - 保存失败。分配权重不能为空。\n"), out);
        DynamicObject saved = Host.stored("cad_costobject").get(3);
        assertEquals("RO", saved.getString("biztype"));
        // M01 has no aux properties enabled, so the stored aux reference is empty and reads as id
        // 0 even though value 95 was given.
        assertEquals(0L, saved.getLong("auxpty.id"));
    }

    @Test
    void costObjectRuleChecks() {
        // Template of one rule row: id, number, cost center, business type, rule, number
        // extension, status and enabled flag, with org 1 fixed.
        String rule = """
            {"id": %d, "number": "%s", "accountorg": 1, "costcenter": %d, "biztype": "%s", "rule": "%s", "rulenumberext": "%s", "status": "%s", "enable": %s}""";
        // Rules 14 to 16 are saved with status B, then audited, then 15 and 16 enabled with option
        // appnum eca, then 15 disabled.
        String out = Host.run("costobject.json", null, "[{\"entity\": \"cad_costobjectrule\", \"op\": \"save\", \"rows\": ["
                + String.format(rule, 11, "R11", 204, "RO", "CP", "CR_CPBM", "A", false) + ","
                + String.format(rule, 12, "R12", 201, "PZ", "CP", "CRN_GGXH", "A", false) + ","
                + String.format(rule, 13, "R13", 205, "PZ", "CP", "CR_CPBM", "A", false) + ","
                + String.format(rule, 14, "R14", 204, "PZ", "CP", "CR_CPBM", "B", false) + ","
                + String.format(rule, 15, "R15", 204, "FL", "CP", "CR_CPBM", "B", false) + ","
                + String.format(rule, 16, "R16", 201, "SO", "PN", "CR_CPBM", "B", true) + "]},"
                + "{\"entity\": \"cad_costobjectrule\", \"op\": \"audit\", \"ids\": [14, 15, 16]},"
                + "{\"entity\": \"cad_costobjectrule\", \"op\": \"enable\", \"ids\": [15, 16], \"option\": {\"appnum\": \"eca\"}},"
                + "{\"entity\": \"cad_costobjectrule\", \"op\": \"disable\", \"ids\": [15]}]");
        assertTrue(out.contains("row 1 refused\n  - 保存失败，核算规则与成本计算方法不匹配。\n"), out);
        assertTrue(out.contains("row 2 refused\n  - 【R01】成本核算对象规则已存在当前核算组织+成本中心+成本计算方法+成本核算维度+编码规则的相同组合，请进行修改。\n"), out);
        assertTrue(out.contains("row 3 refused\n  - 保存失败。该核算组织+成本中心已有规则关联了成本核算对象。\n"), out);
        // Auditing rule 14 passes, while 15 and 16 are refused because their org and cost center
        // already have an audited rule.
        assertTrue(out.contains("cad_costobjectrule.audit\nrow 1 ok"), out);
        assertTrue(out.contains("row 2 refused\n  - 审核失败，当前核算组织+成本中心已经有已审核的成本核算对象规则。\n"
                + "row 3 refused\n  - 审核失败，当前核算组织+成本中心已经有已审核的成本核算对象规则。\n"), out);
        assertTrue(out.contains("cad_costobjectrule.enable\nrow 1 ok"), out);
        // Disabling 15 is refused because it was not audited, so it stays enabled, as the last
        // assertion checks.
        assertTrue(out.endsWith("row 1 refused\n  - 审核数据才能禁用。\n"), out);
        assertTrue(Host.stored("cad_costobjectrule", 15).getBoolean("enable"));
    }

    @Test
    void costObjectImportRefusals() {
        // Adds a bos_org record with multi-factory enabled by inserting it before the bd_material
        // key, keeping AUX_DATA's entries in the same object.
        String out = Host.run("costobject.json", AUX_DATA.replace("\"bd_material\"", "{\"bos_org\": [{\"id\": 1, \"number\": \"ORG01\", "
                + "\"status\": \"C\", \"enable\": true, \"enablemultifactory\": true}], \"bd_material\"") + "}", """
            [{"entity": "cad_costobject", "import": [
              {"material": {"number": "M01"}},
              {"costcenter": {"number": "CC99"}, "material": {"number": "M01"}},
              {"costcenter": {"number": "CC04"}, "material": {"number": "M01"}},
              {"costcenter": {"number": "CC03"}, "material": {"number": "M01"}, "srcbillnumber": "MO001", "srcbillrow": 1},
              {"costcenter": {"number": "CC03"}, "manuorg": {"number": "ORG01"}, "material": {"number": "M01"}, "srcbillrow": 1},
              {"costcenter": {"number": "CC03"}, "manuorg": {"number": "ORG01"}, "material": {"number": "M01"}, "srcbillnumber": "MO002", "srcbillrow": 1},
              {"costcenter": {"number": "CC02"}, "material": {"number": "M01"}},
              {"costcenter": {"number": "CC01"}, "material": {"number": "M09"}}]}]""");
        // Each import row lacks or breaks one field, and the messages come in row order: no cost
        // center, unknown CC99, CC04 with no usable rule, no production org, no source number,
        // unknown order MO002, CC02 with no produce number, unknown material M09.
        assertTrue(out.contains("row 1 refused\n  - 成本中心编码为空。\nrow 2 refused\n  - 成本中心不存在或不可用。\n"
                + "row 3 refused\n  - 该成本中心没有可用的核算规则，请先配置。\nrow 4 refused\n  - 没有设置生产组织，请先设置。\n"
                + "row 5 refused\n  - 源单单号为空。\nrow 6 refused\n  - 工单/委外工单不存在或未下达，请检查。\n"
                + "row 7 refused\n  - 生产编号为空。\nrow 8 refused\n  - 产品编码在该成本中心对应的核算组织下不存在或不可用，请先配置。\n"), out);
    }

    @Test
    void costObjectImportUsesOrgRuleAndAuxProperty() {
        // Adds an org-wide rule R04 with no cost center and auxiliary code ORG.
        String out = Host.run("costobject.json", "{" + AUX_DATA + """
            , "cad_costobjectrule": [{"id": 304, "number": "R04", "status": "C", "enable": true, "accountorg": 1, "biztype": "PZ",
              "rule": "CP", "rulenumberext": "CR_CPBM", "objruleass": "ORG"}]}""", """
            [{"entity": "cad_costobject", "import": [
              {"costcenter": {"number": "CC04"}, "material": {"number": "M03"}, "auxpty": {"Color": {"number": "R01"}}}]}]""");
        assertTrue(out.contains("row 1 saved"), out);
        DynamicObject saved = Host.stored("cad_costobject").get(3);
        // The number follows objruleass, cost center, material: ORG-CC04-M03.
        assertEquals("ORG-CC04-M03", saved.getString("billno"));
        // The rule found for CC04 is the org fallback 304.
        assertEquals(304L, saved.getLong("costobjectrule.id"));
        // Color R01 maps to f1 = 5, matched to stored flex value 97 rather than saving a new one.
        assertEquals(97L, saved.getLong("auxpty.id"));
    }
}
