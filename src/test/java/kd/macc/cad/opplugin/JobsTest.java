/*
 * Runs each operation job end to end and checks its results. Every test hands Host.run a run file
 * from stubs/data and a JSON array of steps, each naming an entity, an op, and either new rows,
 * ids of stored records or an import list. Steps run in order, and later steps act on what earlier
 * ones stored, such as an audit of an id saved just before. The runner returns a text report with
 * a "== entity.op" header per step and a "row N ok" or "row N refused" line per row, each refusal
 * followed by "  - message" lines. Assertions therefore match exact substrings, newlines and
 * two-space indents included, and pass the whole report as the failure message so a broken run
 * prints it.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** One test a job of the registration, through the runner as the host runs it. */
class JobsTest {

    /**
     * Reads one field as a string from every stored record of the entity, in the order Store.all
     * gives them. Tests compare the result with a List.of, which checks both which rows survived
     * and their order.
     */
    private static List<String> numbers(String entity, String field) {
        return Host.stored(entity).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void purchasePriceSaveAndAudit() {
        // The second save is its own step, so its single row is reported as row 1 and is checked
        // against the record the first step stored under the same bill number PP-001. The first
        // row's effect date carries a time of day that the save is expected to drop.
        String out = Host.run("prices.json", null, """
            [{"entity": "cad_purprices", "op": "save", "rows": [
              {"id": 101, "billno": "PP-001", "costtype": 1, "material": 11, "effectdate": "2026-01-05 14:30:00",
               "expdate": "2999-12-31", "amount": 12.5, "billstatus": "A", "entryentity": [{"subelement": 21, "price": 12.5}]}]},
             {"entity": "cad_purprices", "op": "save", "rows": [
              {"id": 102, "billno": "PP-001", "costtype": 1, "material": 12, "effectdate": "2026-01-05", "expdate": "2999-12-31",
               "amount": 2.0, "billstatus": "A", "entryentity": [{"subelement": 21, "price": 2.0}]}]},
             {"entity": "cad_purprices", "op": "audit", "ids": [101]}]""");
        // The audit moves billstatus from A to C. The save fills pricerule with id 1 although no
        // row gives one.
        DynamicObject saved = Host.stored("cad_purprices", 101);
        assertEquals("C", saved.getString("billstatus"));
        assertEquals(1L, saved.getLong("pricerule.id"));
        assertEquals("2026-01-05", saved.getString("effectdate"));
        assertTrue(out.contains("row 1 refused\n  - 已存在单据编号PP-001。"), out);
        // A refused row is never stored, so the lookup by its id returns null.
        assertNull(Host.stored("cad_purprices", 102));
    }

    @Test
    void outsourcePriceSaveAndAudit() {
        // Row 202 repeats extsubelement 21 in its second entry, so it is refused at entry row 2
        // for a repeated element and subelement, while row 201 saves and is audited.
        String out = Host.run("prices.json", null, """
            [{"entity": "cad_outsourceprice", "op": "save", "rows": [
              {"id": 201, "costtype": 1, "material": 11, "effectdate": "2026-01-05", "expdate": "2999-12-31", "price": 3.5,
               "billstatus": "A", "entryentity": [{"extsubelement": 21}]},
              {"id": 202, "costtype": 1, "material": 12, "effectdate": "2026-01-05", "expdate": "2999-12-31", "price": 1.5,
               "billstatus": "A", "entryentity": [{"extsubelement": 21}, {"extsubelement": 21}]}]},
             {"entity": "cad_outsourceprice", "op": "audit", "ids": [201]}]""");
        assertEquals("C", Host.stored("cad_outsourceprice", 201).getString("billstatus"));
        // Each price entity gets its own price rule id in these tests: 1 for purchase, 2 for
        // outsourcing, 3 for resource rate and 4 for resource output.
        assertEquals(2L, Host.stored("cad_outsourceprice", 201).getLong("pricerule.id"));
        assertTrue(out.contains("row 2 refused\n  - 分录第2行成本要素与成本子要素重复。"), out);
    }

    @Test
    void resourceRateSaveAndAudit() {
        // Row 302 gives an amount of 0.00 and is refused as if the header amount were unfilled, so
        // zero counts as missing. Row 301 differs in calcbasis "001" and resourceunit 8.
        String out = Host.run("prices.json", null, """
            [{"entity": "cad_resourcerate", "op": "save", "rows": [
              {"id": 301, "costtype": 1, "resource": 31, "workcenter": 41, "calcbasis": "001", "resourceunit": 8, "amount": 9.0,
               "effectdate": "2026-01-05", "expdate": "2999-12-31", "billstatus": "A", "entryentity": [{"seq": 1, "attaamt": 2.0}]},
              {"id": 302, "costtype": 1, "resource": 31, "workcenter": 41, "calcbasis": "003", "resourceunit": 11, "amount": 0.00,
               "effectdate": "2026-01-05", "expdate": "2999-12-31", "billstatus": "A"}]},
             {"entity": "cad_resourcerate", "op": "audit", "ids": [301]}]""");
        DynamicObject saved = Host.stored("cad_resourcerate", 301);
        assertEquals("C", saved.getString("billstatus"));
        // Row 301 was saved with amount 9.0 and an entry attaamt of 2.0, yet both are expected to
        // be zero after save and audit. signum is used so the check does not depend on BigDecimal
        // scale.
        assertEquals(0, saved.getBigDecimal("amount").signum());
        assertEquals(0, saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("attaamt").signum());
        assertEquals(3L, saved.getLong("pricerule.id"));
        assertTrue(out.contains("row 2 refused\n  - 请填写单据头的 “金额”。"), out);
    }

    @Test
    void resourceOutputPriceSaveFillsElementCurrencyAndKey() {
        // Row 402 differs from row 401 in material and in resourceunit 8 instead of 11, and it is
        // refused. The later save step passes ids instead of rows to re-save the stored record
        // 404. Only 401 is audited.
        String out = Host.run("prices.json", null, """
            [{"entity": "cad_resourceout", "op": "save", "rows": [
              {"id": 401, "costtype": 1, "resource": 31, "material": 11, "subelement": 21, "calcbasis": "002", "resourceunit": 11,
               "amount": 5.0, "effectdate": "2026-01-05", "expdate": "2999-12-31", "billstatus": "A", "entryentity": [{"seq": 1, "attaamt": 1.0}]},
              {"id": 402, "costtype": 1, "resource": 31, "material": 12, "subelement": 21, "calcbasis": "002", "resourceunit": 8,
               "amount": 5.0, "effectdate": "2026-01-05", "expdate": "2999-12-31", "billstatus": "A"},
              {"id": 404, "costtype": 1, "resource": 31, "material": 13, "auxpty": 95, "subelement": 21, "calcbasis": "002",
               "resourceunit": 11, "amount": 2.0, "effectdate": "2026-01-05", "expdate": "2999-12-31", "billstatus": "A"}]},
             {"entity": "cad_resourceout", "op": "save", "ids": [404]},
             {"entity": "cad_resourceout", "op": "audit", "ids": [401]}]""");
        DynamicObject saved = Host.stored("cad_resourceout", 401);
        assertEquals("C", saved.getString("billstatus"));
        // The save fills element, currency and price rule, none of which are in the input.
        assertEquals(51L, saved.getLong("element.id"));
        assertEquals(1L, saved.getLong("currency.id"));
        assertEquals(4L, saved.getLong("pricerule.id"));
        // keycol is the aux property id, then "@", then the material id. With no aux property on
        // row 401 and material 11, this gives "0@11". The record named by keycolid holds the same
        // text.
        assertEquals("0@11", saved.getString("keycol"));
        assertEquals("0@11", Host.stored("cad_keycol", saved.getLong("keycolid.id")).getString("keycol"));
        assertTrue(out.contains("row 2 refused\n  - 计算依据为物料或批次，资源单位必须=个，请修改。"), out);
        // The re-save step has no rows in its input, but its single record is still reported as
        // row 1 and passes.
        assertTrue(out.contains("== cad_resourceout.save\nrow 1 ok"), out);
        assertEquals("{\"f001\":\"blue\"}", Host.stored("cad_resourceout", 404).getString("auxpty.value"));
    }

    @Test
    void settlementItemSave() {
        // Three rows test the code rules: a normal code, an empty code, and the code "SCA_ITEM_1",
        // which is refused because its prefix matches a preset code.
        String out = Host.run("settle.json", null, """
            [{"entity": "cad_settleitem", "op": "save", "rows": [{"number": "ITEM_01"}, {"number": ""}, {"number": "SCA_ITEM_1"}]}]""");
        // Only ITEM_01 is expected, so settle.json must hold no other settlement items.
        assertEquals(List.of("ITEM_01"), numbers("cad_settleitem", "number"));
        assertTrue(out.contains("row 2 refused\n  - 请填写“编码”。\nrow 3 refused\n  - 编码前缀和预置编码相同"), out);
    }

    @Test
    void settlementReportRerunDispatchesFailedCurrentReports() {
        // Within the first step, 503 is refused as outside the current period and 504 as not in
        // failed status, leaving 501 to dispatch. The second step dispatches 502. The third runs
        // dofailclass on 501 again.
        String out = Host.run("settle.json", null, """
            [{"entity": "cad_settlereport", "op": "dofailitem", "ids": [501, 503, 504]},
             {"entity": "cad_settlereport", "op": "dofailclass", "ids": [502]},
             {"entity": "cad_settlereport", "op": "dofailclass", "ids": [501]}]""");
        // Tasks come back in creation order: the first from dofailitem on 501, of type runerrexec,
        // and the second from dofailclass on 502, of type runerrclaexec.
        List<DynamicObject> tasks = Host.stored("cad_settletask");
        assertEquals(2, tasks.size());
        assertEquals(501L, tasks.get(0).getLong("report"));
        assertEquals("runerrexec", tasks.get(0).getString("type"));
        assertEquals("runerrclaexec", tasks.get(1).getString("type"));
        assertTrue(out.contains("row 2 refused\n  - 操作失败。不允许对非当前期间数据进行操作"), out);
        assertTrue(out.contains("row 3 refused\n  - 操作失败。状态不为失败，不允许执行。"), out);
        // The last step's only row, 501, is refused because the current book already has a running
        // task, after each earlier step created one. endsWith pins this as the final report line.
        assertTrue(out.endsWith("row 1 refused\n  - 操作失败。当前账簿存在运行中的任务，不允许执行。\n"), out);
    }

    @Test
    void routerSettingSave() {
        // Both rows use router 82. The second row is refused because material 11 (M01) already has
        // a cost router. The count of two expects one router setting in settings.json besides the
        // saved row.
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_routersetting", "op": "save", "rows": [
              {"costtype": 1, "router": 82, "routertype": "A", "materialentry": [{"material": 12}]},
              {"costtype": 1, "router": 82, "routertype": "B", "materialentry": [{"material": 11}]}]}]""");
        assertEquals(2, Host.stored("cad_routersetting").size());
        assertTrue(out.contains("row 2 refused\n  - 物料M01已经设置了成本工艺路线，不允许重复设置。"), out);
    }

    @Test
    void bomSettingSave() {
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_bomsetting", "op": "save", "rows": [
              {"costtype": 1, "material": 12, "bom": 73, "bomtype": 71, "status": "A", "chargestdrate": 0.0},
              {"costtype": 1, "material": 11, "bom": 72, "bomtype": 71, "status": "A", "chargestdrate": 0.0}]}]""");
        // getString on the material reference yields the id text. The stored setting for 11 is
        // listed before the newly saved one for 12.
        assertEquals(List.of("11", "12"), numbers("cad_bomsetting", "material"));
        assertTrue(out.contains("row 2 refused\n  - 产品M01已经设置了成本BOM，不允许重复设置"), out);
    }

    @Test
    void calculationDimensionSave() {
        // Both rows use dimension material, like the stored CD01. CD02 adds an entry field (lot)
        // and is saved, while CD03 adds none and is refused as repeating CD01/Material.
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_calcdimension", "op": "save", "rows": [
              {"number": "CD02", "name": "Lot", "dimension": "material", "entryentity": [{"field": "lot"}]},
              {"number": "CD03", "name": "Same", "dimension": "material"}]}]""");
        assertEquals(List.of("CD01", "CD02"), numbers("cad_calcdimension", "number"));
        assertTrue(out.contains("row 2 refused\n  - 【CD01/Material】单据已存在相同卷算维度，请勿重复设置。"), out);
    }

    @Test
    void costCollectConfigSave() {
        // The rows match in org, source bill and cost bill and differ only in cost calculation
        // dimension. CC03, with dimension 1, is refused as the same combination as the stored
        // CC01.
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_costcollectconfig", "op": "save", "rows": [
              {"number": "CC02", "appnum": "eca", "org": 2, "sourcebill": "pom_mftorder", "costbill": "cad_mfgfeebill", "costcalcdimension": 2,
               "fieldmapentity": [{"seq": 1, "costfieldname": "qty", "sourcefieldname": "Qty", "sourcefield": "qty", "selectvalue": "0"}]},
              {"number": "CC03", "appnum": "eca", "org": 2, "sourcebill": "pom_mftorder", "costbill": "cad_mfgfeebill", "costcalcdimension": 1,
               "fieldmapentity": [{"seq": 1, "costfieldname": "qty", "sourcefieldname": "Qty", "sourcefield": "qty", "selectvalue": "0"}]}]}]""");
        assertEquals(List.of("CC01", "CC02"), numbers("cad_costcollectconfig", "number"));
        assertTrue(out.contains("row 2 refused\n  - 【CC01】配置单已存在当前核算组织+源单+成本单据+成本核算维度的可用组合，请进行修改。"), out);
    }

    @Test
    void productGroupSaveDropsRepeatedRows() {
        // PG01 lists material 11 twice. PG02 groups by producttype with only a type B row, so it
        // is refused for lacking a main product.
        String out = Host.run("settings.json", null, """
            [{"entity": "cad_productgroup", "op": "save", "rows": [
              {"number": "PG01", "grouptype": "3", "groupfield": "material", "entryentity": [{"material": 11}, {"material": 12}, {"material": 11}]},
              {"number": "PG02", "grouptype": "1", "groupfield": "producttype", "entryentity": [{"material": 11, "producttype": "B", "alloctype": "1"}]}]}]""");
        // get(0) is PG01 because PG02 is refused. The repeated material 11 is dropped, leaving two
        // of three entries rather than refusing the row.
        assertEquals(2, Host.stored("cad_productgroup").get(0).getDynamicObjectCollection("entryentity").size());
        assertTrue(out.contains("row 2 refused\n  - 分组依据为“主联副”的产品组，需要设置主产品。"), out);
    }

    @Test
    void costObjectSaveAndUnaudit() {
        // Submit saves and submits the rows in one step. The unaudit step acts on records 701 to
        // 703 from costobject.json and is reported as rows 1 to 3 in id order.
        String out = Host.run("costobject.json", null, """
            [{"entity": "cad_costobject", "op": "submit", "rows": [
              {"billno": "CC04-M01", "org": 1, "costcenter": 204, "material": 11, "biztype": "PZ", "weight": 1.0, "bizstatus": "A", "billstatus": "A"},
              {"billno": "CC05-M01", "org": 1, "costcenter": 205, "material": 11, "biztype": "PZ", "weight": 1.0, "bizstatus": "A", "billstatus": "A"},
              {"billno": "CC04-M03", "org": 1, "costcenter": 204, "material": 13, "auxpty": 95, "biztype": "PZ", "weight": 1.0, "bizstatus": "A", "billstatus": "A"}]},
             {"entity": "cad_costobject", "op": "unaudit", "ids": [701, 702, 703]}]""");
        // Index 3 expects three cost objects in costobject.json before the run, so it is the first
        // submitted row, whose status moves from A to B.
        assertEquals("B", Host.stored("cad_costobject").get(3).getString("billstatus"));
        assertTrue(out.contains("row 2 refused\n  - 提交失败。在该核算组织和成本中心下，该物料已存在成本核算对象。"), out);
        // Record 701 is refused because it is referenced by MF001, and 702 because it is settled.
        // Record 703 is unaudited back to status A, while 701 keeps status C.
        assertTrue(out.contains("row 1 refused\n  - 反审核失败，当前成本核算对象已经被MF001引用。\nrow 2 refused\n  - 反审核失败，当前成本核算对象已结算。"), out);
        assertEquals("A", Host.stored("cad_costobject", 703).getString("billstatus"));
        assertEquals("C", Host.stored("cad_costobject", 701).getString("billstatus"));
        // The flex aux property record 95 named by the third row is expected to still hold this
        // value after the submit.
        assertEquals("{\"f001\":\"blue\"}", Host.stored("bd_flexauxprop", 95).getString("value"));
    }

    @Test
    void costObjectRuleLifecycle() {
        // R01 is expected to already exist, so row 2 is refused as a repeated code. Record 311
        // then goes through submit, audit, enable, disable and unaudit in that order, each step
        // using its id.
        String out = Host.run("costobject.json", null, """
            [{"entity": "cad_costobjectrule", "op": "save", "rows": [
              {"id": 311, "number": "R11", "accountorg": 1, "costcenter": 204, "biztype": "PZ", "rule": "CP", "rulenumberext": "CR_CPBM", "status": "A", "enable": false},
              {"id": 312, "number": "R01", "accountorg": 1, "costcenter": 204, "biztype": "SO", "rule": "PN", "rulenumberext": "CR_CPBM", "status": "A"}]},
             {"entity": "cad_costobjectrule", "op": "submit", "ids": [311]},
             {"entity": "cad_costobjectrule", "op": "audit", "ids": [311]},
             {"entity": "cad_costobjectrule", "op": "enable", "ids": [311]},
             {"entity": "cad_costobjectrule", "op": "disable", "ids": [311]},
             {"entity": "cad_costobjectrule", "op": "unaudit", "ids": [311]}]""");
        DynamicObject rule = Host.stored("cad_costobjectrule", 311);
        assertEquals("A", rule.getString("status"));
        assertFalse(rule.getBoolean("enable"));
        assertTrue(out.contains("row 2 refused\n  - 保存失败，编码重复。"), out);
        // indexOf finds the first submit header, and nothing from there to the end may be refused,
        // so every lifecycle step is accepted.
        assertFalse(out.substring(out.indexOf("submit")).contains("refused"), out);
    }

    @Test
    void costBomImport() {
        // Import rows reference other records by number rather than id. The second row names M02
        // both as main product and as joint product and is refused for repeated codes.
        String out = Host.run("imports.json", null, """
            [{"entity": "cad_costbom", "import": [
              {"number": "BOM-M01", "createorg": {"number": "ORG01"}, "material": {"number": "M01"}, "copentry": [{"copentrymaterial": {"number": "M02"}}]},
              {"number": "BOM-M02", "createorg": {"number": "ORG01"}, "material": {"number": "M02"}, "copentry": [{"copentrymaterial": {"number": "M02"}}]}]}]""");
        DynamicObject bom = Host.stored("cad_costbom").get(0);
        // The material number M01 resolves to id 11, and ctrlstrategy is filled as "5" although
        // the import row has no such field.
        assertEquals(11L, bom.getLong("material.id"));
        assertEquals("5", bom.getString("ctrlstrategy"));
        // A size of one expects imports.json to hold no cost BOM before the run.
        assertEquals(1, Host.stored("cad_costbom").size());
        assertTrue(out.contains("row 2 refused\n  - 引入失败。主产品、联产品、副产品编码存在重复。"), out);
    }

    @Test
    void outsourcePriceImport() {
        // Row 1 gives only a subelement, so the element must be derived from it. Row 2 gives
        // element E02 with subelement S01, which do not match.
        String out = Host.run("imports.json", null, """
            [{"entity": "cad_outsourceprice", "import": [
              {"costtype": {"number": "CT01"}, "material": {"number": "M02"}, "subelement": {"number": "S02"}, "price": 1.5},
              {"costtype": {"number": "CT01"}, "material": {"number": "M03"}, "subelement": {"number": "S01"}, "element": {"number": "E02"}}]}]""");
        // The element filled for row 1 is expected to be the one with id 52.
        assertEquals(List.of("52"), numbers("cad_outsourceprice", "element"));
        assertTrue(out.contains("row 2 refused\n  - 要素与子要素不匹配。"), out);
    }

    @Test
    void costObjectImportBuildsNumbersAsTheCheckDoes() {
        // Rows 4 to 6 repeat rows 1 to 3, so they generate the same numbers and are refused.
        String out = Host.run("costobject.json", null, """
            [{"entity": "cad_costobject", "import": [
              {"costcenter": {"number": "CC01"}, "material": {"number": "M01"}},
              {"costcenter": {"number": "CC02"}, "material": {"number": "M01"}, "producenum": "P9"},
              {"costcenter": {"number": "CC03"}, "material": {"number": "M01"}, "srcbillnumber": "MO001", "srcbillrow": 1},
              {"costcenter": {"number": "CC01"}, "material": {"number": "M01"}},
              {"costcenter": {"number": "CC03"}, "material": {"number": "M01"}, "srcbillnumber": "MO001", "srcbillrow": 1},
              {"costcenter": {"number": "CC02"}, "material": {"number": "M01"}, "producenum": "P9"}]}]""");
        List<String> billnos = numbers("cad_costobject", "billno");
        // Without a source bill, the number is cost center, material, the producenum if given,
        // then "20mm". With a source bill it is cost center, source bill number, source row, then
        // material, e.g. "CC03-MO001-1-M01". subList skips the three cost objects already in
        // costobject.json.
        assertEquals(List.of("CC01-M01-20mm", "CC02-M01-P9-20mm", "CC03-MO001-1-M01"), billnos.subList(3, 6));
        // The third imported row's source bill MO001 row 1 is expected to resolve to manufacturing
        // entry id 6011.
        assertEquals(6011L, Host.stored("cad_costobject").get(5).getLong("manuentryid"));
        assertTrue(out.contains("row 4 refused\n  - 生成的核算对象编码重复"), out);
        assertTrue(out.contains("row 5 refused\n  - 生成的核算对象编码重复"), out);
        assertTrue(out.contains("row 6 refused\n  - 生成的核算对象编码重复"), out);
    }
}
