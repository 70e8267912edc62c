/*
 * Checks per-row validation when settings are saved. Each test merges extra master data into
 * settings.json through Host.run and asserts that a refused row lists every failing message in
 * order. Each expected block is bounded by the next "row N", a "==" step header or the end of the
 * report, so no extra message may slip in between.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rules of the setting saves: base checks, duplicate checks, entry rules. */
class SettingRulesTest {
    /**
     * A bare "bd_material" member without braces, so callers wrap it in "{...}" or append more
     * entities before closing. M03 enables material versions and aux properties, and its f1
     * affects both price and cost.
     */
    private static final String MATERIALS = """
        "bd_material": [{"id": 11, "number": "M01", "name": "Steel", "masterid": 11, "enableproduct": true},
          {"id": 12, "number": "M02", "masterid": 12, "enableproduct": true},
          {"id": 13, "number": "M03", "name": "Paint", "masterid": 13, "enableproduct": true, "isenablematerialversion": true,
           "isuseauxpty": true, "auxptyentry": [{"auxpty": {"id": 91, "flexfield": "f1"}, "isaffectprice": true, "isaffectcost": true}]}]""";

    @Test
    void routerSettingChecks() {
        // Row 1 gives only an invalid router type. Row 2 lists M02 twice. Row 3 is a type C
        // setting with no materials and saves. Row 4 has M03 plus two empty entries. The second
        // step repeats row 3 for router 82.
        String out = Host.run("settings.json", "{" + MATERIALS + "}", """
            [{"entity": "cad_routersetting", "op": "save", "rows": [
              {"routertype": "D"},
              {"costtype": 1, "router": 82, "routertype": "A", "materialentry": [{"material": 12}, {"material": 12}]},
              {"costtype": 1, "router": 82, "routertype": "C"},
              {"costtype": 1, "router": 82, "routertype": "A", "materialentry": [{"material": 13}, {}, {}]}]},
             {"entity": "cad_routersetting", "op": "save", "rows": [{"costtype": 1, "router": 82, "routertype": "C"}]}]""");
        assertTrue(out.contains("row 1 refused\n  - 成本类型不存在。\n  - 工艺路线不存在。\n  - 工艺类型所填值不正确，正确为(A,B,C)。\nrow 2"), out);
        assertTrue(out.contains("row 2 refused\n  - 物料M02重复。\nrow 3 ok"), out);
        // Each message appears once although two entries are empty, and the next step's header
        // follows at once.
        assertTrue(out.contains("row 4 refused\n  - 请填写“物料信息.辅助属性”字段\n  - 请填写“物料信息.物料编码”字段\n=="), out);
        // The setting saved by row 3 of the first step blocks the repeat, and the message names
        // router 82 by its number RT02.
        assertTrue(out.endsWith("row 1 refused\n  - 工艺路线RT02已经设置了成本工艺路线，不允许重复设置。\n"), out);
    }

    @Test
    void bomSettingChecks() {
        // The extra data replaces the cost types and cost BOMs. BOM 72 belongs to material 11, and
        // BOM 76 belongs to M03 with version 75, while CT01 uses material versions.
        String out = Host.run("settings.json", "{" + MATERIALS + """
            , "cad_costtype": [{"id": 1, "number": "CT01", "isusematversion": true}],
              "bd_materialversion": [{"id": 75, "number": "V1"}],
              "cad_costbom": [{"id": 72, "material": 11, "type": {"id": 71}}, {"id": 76, "material": 13, "type": {"id": 71}, "version": 75}]}""", """
            [{"entity": "cad_bomsetting", "op": "save", "rows": [
              {"material": 12, "bom": 72, "bomtype": 71, "chargestdrate": 0.0},
              {"costtype": 1, "material": 12, "bom": 72, "bomtype": 71, "chargedefsubelement": {"id": 21}, "chargestdrate": 0.00},
              {"costtype": 1, "material": 13, "bom": 76, "chargestdrate": 0.0},
              {"costtype": 1, "material": 11, "bom": 72, "bomtype": 71, "status": "C"}]}]""");
        assertTrue(out.contains("row 1 refused\n  - 请填写“成本类型”字段。\n  - 产品编码与BOM不匹配\nrow 2"), out);
        // Row 2 names a default charge subelement but a standard rate of 0.00, so the zero rate
        // counts as unfilled.
        assertTrue(out.contains("row 2 refused\n  - 产品编码与BOM不匹配\n  - 选择物料“费用默认子要素”后须填写“物料费用标准费率”\nrow 3"), out);
        // Row 3 fills neither version, aux property nor BOM type. Those are reported as missing,
        // and then the version and aux property are reported again as not matching BOM 76. Row 4
        // passes with status C and no chargestdrate.
        assertTrue(out.contains("row 3 refused\n  - 请填写“明细信息”“物料版本”字段\n  - 请填写“明细信息”“辅助属性”字段\n"
                + "  - 请填写“BOM类型”字段\n  - 物料版本与BOM的版本不匹配\n  - 辅助属性与BOM的辅助属性不匹配\nrow 4 ok"), out);
    }

    @Test
    void calculationDimensionLimits() {
        // Row 2 adds three entry fields, one of them empty, against a limit of two. Row 3 asks for
        // material plus project, which the balance table settings must also contain.
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_calcdimension", "op": "save", "rows": [
              {"number": "CD01", "name": "Material", "dimension": "material"},
              {"number": "CD02", "dimension": "material", "entryentity": [{"field": "lot"}, {"field": "auxpty"}, {"field": ""}]},
              {"number": "CD03", "dimension": "material,project"}]}]""");
        assertTrue(out.contains("row 1 ok"), out);
        assertTrue(out.contains("row 2 refused\n  - 二开维度字段不能超过2个。\nrow 3 refused\n  - 存货核算-公共配置-余额表设置中核算维度需包含当前所选维度。"), out);
    }

    @Test
    void costCollectConfigMappingAndKeys() {
        // CC01 passes although its mapping has no sourcefield. CC05 has no mapping at all. In CC06
        // a selectvalue of 1 needs a formula and 2 needs source data, and its source fields a.qty
        // and b.amt come from two different entries. Its rule-info rows each lack one of the two
        // names.
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_costcollectconfig", "op": "save", "rows": [
              {"number": "CC01", "appnum": "eca", "org": 2, "sourcebill": "pom_mftorder", "costbill": "cad_mfgfeebill", "costcalcdimension": 1,
               "fieldmapentity": [{"seq": 1, "costfieldname": "qty", "sourcefieldname": "Qty", "selectvalue": "0"}]},
              {"number": "CC05", "appnum": "eca", "org": 1, "costbill": "sca_diycostdriver"},
              {"number": "CC06", "appnum": "eca", "org": 2, "costbill": "cad_mfgfeebill", "fieldmapentity": [
                {"seq": 1, "costfieldname": "", "selectvalue": "0", "sourcefield": "a.qty"},
                {"seq": 2, "costfieldname": "amt", "selectvalue": "1", "sourcefield": "b.amt"},
                {"seq": 3, "costfieldname": "p", "selectvalue": "2"}],
               "costruleinfoentity": [{"seq": 1, "srcbillname": "Order"}, {"seq": 2, "costobjname": "Product"}]},
              {"number": "CC07", "appnum": "sca", "org": 2, "costbill": "sca_matalloc", "fieldmapentity": [{"seq": 1, "costfieldname": "q", "selectvalue": "2", "sourcedata": "x"}],
               "costruleinfoentity": [{"seq": 1, "costobjname": "Product"}, {"seq": 2, "costobjfield": "auxpty"}, {"seq": 3}]}]}]""");
        assertTrue(out.contains("row 1 ok"), out);
        assertTrue(out.contains("row 2 refused\n  - 单据【CC05】字段映射关系不能为空。\nrow 3"), out);
        assertTrue(out.contains("row 3 refused\n  - 单据【CC06】字段映射中第 1 行成本单据字段名称或源单字段名称不能为空，请检查。\n"
                + "  - 单据【CC06】字段映射中第 2 行计算公式不能为空，请检查。\n"
                + "  - 单据【CC06】字段映射中第 3 行来源数据不能为空，请检查。\n"
                + "  - 单据【CC06】字段映射中源单字段名称不能选多个分录的来源数据，请检查。\n"
                + "  - 单据【CC06】成本核算对象携带信息第 1 行成本核算对象字段或源单字段名称不能为空，请检查。\n"
                + "  - 单据【CC06】成本核算对象携带信息第 2 行成本核算对象字段或源单字段名称不能为空，请检查。\nrow 4"), out);
        // CC07 uses sourcedata for selectvalue 2 and passes the mapping checks. Only its first
        // rule-info row is reported, and endsWith pins that message as the report's last line.
        assertTrue(out.endsWith("row 4 refused\n  - 单据【CC07】成本核算对象携带信息第 1 行成本核算对象字段或源单字段名称不能为空，请检查。\n"), out);
    }

    @Test
    void productGroupByGradeAndAuxProperty() {
        // Adds inventory type T1. PG1 groups by grade over bd_invtype, with a second entry missing
        // its group category. PG2 groups by aux property for Steel (M01), which does not use aux
        // properties. PG3 has Paint (M03) with no aux property and a manual allocation weight of
        // zero.
        String out = Host.run("settings.json", "{" + MATERIALS + """
            , "bd_invtype": [{"id": 1, "number": "T1"}]}""", """
            [{"entity": "cad_productgroup", "op": "save", "rows": [
              {"number": "PG1", "grouptype": "2", "groupfield": "bd_invtype", "entryentity": [
                {"material": 11, "groupcategory": {"id": 1, "number": "T1"}}, {"material": 12}]},
              {"number": "PG2", "grouptype": "2", "groupfield": "bd_auxproperty", "entryentity": [{"material": 11}]},
              {"number": "PG3", "grouptype": "1", "groupfield": "x", "entryentity": [
                {"material": 13, "producttype": "C", "alloctype": "2", "weight": 0.0}, {"material": 11}]}]}]""");
        assertTrue(out.contains("row 1 refused\n  - 产品信息第2行，分组类型未填写。\n  - 分组依据为“等级”时，表体产品唯一。\n"
                + "  - 分组字段为库存类型时，表体分组类型不唯一。\nrow 2"), out);
        assertTrue(out.contains("row 2 refused\n  - 产品信息第1行【Steel】未启用辅助属性，请切换分组字段。\nrow 3"), out);
        assertTrue(out.endsWith("row 3 refused\n  - 产品信息第1行【Paint】已启用辅助属性，请填写辅助属性。\n"
                + "  - “分配类型”为手工指定时，需录入“分配权重”。\n  - 产品信息第2行，产品类型未填写。\n"
                + "  - 产品信息第2行，分配类型未填写。\n"), out);
        // Every row is refused, and none of the groups, stored or from settings.json, is expected
        // in the store.
        assertEquals(0, Host.stored("cad_productgroup").size());
    }
}
