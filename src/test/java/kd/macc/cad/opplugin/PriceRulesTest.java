/*
 * Checks price save and audit rules against material M03, which Host.run merges in from AUX_DATA,
 * replacing prices.json's entities of the same names. purPrice builds one purchase-price row as
 * JSON text. Each test joins such rows with commas into a save step, sometimes followed by audits.
 * Flex record 95 sets only f2, 96 sets f1 and f2, and 97 sets only f1. The tests show how that
 * choice decides which rows pass and which aux property is kept.
 */
package kd.macc.cad.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Rules of the price saves and audits: aux properties, entry rows, calculation dimensions. */
class PriceRulesTest {
    /** M03 uses aux properties; f1 affects price, f2 doesn't. */
    private static final String AUX_DATA = """
        {"bd_material": [{"id": 11, "number": "M01", "name": "Steel", "masterid": 11, "isuseauxpty": false},
          {"id": 13, "number": "M03", "name": "Paint", "masterid": 13, "isuseauxpty": true, "auxptyentry": [
            {"auxpty": {"id": 91, "flexfield": "f1"}, "isaffectprice": true},
            {"auxpty": {"id": 92, "flexfield": "f2"}, "isaffectprice": false}]}],
         "bd_auxproperty": [{"id": 91, "flexfield": "f1"}, {"id": 92, "flexfield": "f2"}],
         "bd_flexauxprop": [{"id": 95, "value": "{\\"f2\\":1}"}, {"id": 96, "value": "{\\"f1\\":5,\\"f2\\":1}"},
          {"id": 97, "value": "{\\"f1\\":5}"}],
         "cad_costtype": [{"id": 1, "number": "CT01", "type": "1", "currency": 1}, {"id": 2, "number": "CT00", "type": "0", "currency": 1}],
         "cad_subelement": [{"id": 21, "number": "S01", "type": "001"},
          {"id": 23, "number": "S03", "type": "002", "supmaterielcount": true}]}""";

    /**
     * The auxpty text is spliced in raw before effectdate, so a non-empty value must end with a
     * comma, e.g. "\"auxpty\": 96,". The bill number is "PP-" plus the id, so rows of one run
     * never share a bill number.
     */
    private static String purPrice(int id, int costType, String auxpty, String entries) {
        return String.format("""
            {"id": %d, "billno": "PP-%d", "costtype": %d, "material": 13, %s "effectdate": "2026-01-05",
             "expdate": "2999-12-31", "amount": 1.0, "billstatus": "A", "entryentity": [%s]}""", id, id, costType, auxpty, entries);
    }

    @Test
    void priceAffectingAuxPropertyMustBeFilled() {
        // Row 1 has no aux property, and row 2's record 95 sets only f2, which does not affect
        // price. Both are refused as unfilled, and only row 3, whose record 96 sets f1, passes.
        String entry = "{\"subelement\": 21, \"price\": 1.0}";
        String out = Host.run("prices.json", AUX_DATA, "[{\"entity\": \"cad_purprices\", \"op\": \"save\", \"rows\": ["
                + purPrice(1, 1, "", entry) + "," + purPrice(2, 1, "\"auxpty\": 95,", entry) + ","
                + purPrice(3, 1, "\"auxpty\": 96,", entry) + "]}]");
        assertTrue(out.contains("row 1 refused\n  - 辅助属性未填写。\nrow 2 refused\n  - 辅助属性未填写。\nrow 3 ok"), out);
    }

    @Test
    void purchasePriceRowsAndCostType() {
        // Subelement 23 is marked with supmaterielcount, so its price must be the material
        // subelement price times the rate. For row 1 that is 200.55 × 10% = 20.055, which rounds
        // to 20.06, so 20.06 passes and row 2's 20.00 is refused.
        String out = Host.run("prices.json", AUX_DATA, "[{\"entity\": \"cad_purprices\", \"op\": \"save\", \"rows\": ["
                + purPrice(1, 1, "\"auxpty\": 96,", "{\"subelement\": 21, \"price\": 200.55}, {\"subelement\": 23, \"rate\": 10, \"price\": 20.06}") + ","
                + purPrice(2, 1, "\"auxpty\": 96,", "{\"subelement\": 21, \"price\": 200.55}, {\"subelement\": 23, \"rate\": 10, \"price\": 20.00}") + ","
                + purPrice(3, 1, "\"auxpty\": 96,", "{\"subelement\": 21, \"price\": 1.0}, {\"subelement\": 21, \"price\": 1.0}") + ","
                + purPrice(4, 2, "\"auxpty\": 96,", "") + "]}]");
        assertTrue(out.contains("row 1 ok"), out);
        assertTrue(out.contains("row 2 refused\n  - 分录第2行 ≠物料子要素*比率。"), out);
        assertTrue(out.contains("row 3 refused\n  - 分录第2行成本要素与成本子要素重复。"), out);
        // Row 4 uses cost type 2 (type "0") with no entries and collects both messages under one
        // refusal.
        assertTrue(out.contains("row 4 refused\n  - 不支持成本类型为“核算成本”的引入。\n"
                + "  - 物料对应成本子要素信息的分录为空，请完善该分录的数据后再试。"), out);
    }

    @Test
    void auditRefusesSameDimensionsInBatchAndAgainstAudited() {
        // Builds three rows with the same cost type, material and aux property, putting a comma
        // before each row but the first.
        String rows = "";
        for (int id = 1; id <= 3; id++) {
            rows += (id > 1 ? "," : "") + purPrice(id, 1, "\"auxpty\": 96,", "{\"subelement\": 21, \"price\": 1.0}");
        }
        String out = Host.run("prices.json", AUX_DATA, "[{\"entity\": \"cad_purprices\", \"op\": \"save\", \"rows\": [" + rows + "]},"
                + "{\"entity\": \"cad_purprices\", \"op\": \"audit\", \"ids\": [1, 2]},"
                + "{\"entity\": \"cad_purprices\", \"op\": \"audit\", \"ids\": [3]}]");
        assertTrue(out.contains("row 2 refused\n  - 相同维度的组合不允许同时审核。"), out);
        // Record 1 was audited by the previous step, so auditing record 3 with the same dimensions
        // is refused. Record 2 was refused in the shared batch and stays at status A.
        assertTrue(out.endsWith("row 1 refused\n  - 当前维度组合已经存在已审核的价目表，不允许重复审核。\n"), out);
        assertEquals("A", Host.stored("cad_purprices", 2).getString("billstatus"));
    }

    @Test
    void resourceOutputKeepsPriceAffectingAuxPropertyAndSharesKey() {
        String row = """
            {"id": %d, "costtype": 1, "resource": 31, "material": 13, "auxpty": %d, "subelement": 21, "calcbasis": "002",
             "resourceunit": 11, "amount": 5.0, "effectdate": "2026-01-05", "expdate": "2999-12-31", "billstatus": "A"}""";
        // Both rows are resource output for M03. Row 1 uses 96, which has f1 and f2, and row 2
        // uses 97, which has only f1.
        Host.run("prices.json", AUX_DATA, "[{\"entity\": \"cad_resourceout\", \"op\": \"save\", \"rows\": ["
                + String.format(row, 1, 96) + "," + String.format(row, 2, 97) + "]}]");
        DynamicObject first = Host.stored("cad_resourceout", 1);
        DynamicObject second = Host.stored("cad_resourceout", 2);
        // The save keeps only the price-affecting field, so row 1's aux property becomes 97. Its
        // key is "97@13", the same as row 2's, and both share one key record.
        assertEquals(97L, first.getLong("auxpty.id"));
        assertEquals("97@13", first.getString("keycol"));
        assertEquals(first.getLong("keycolid.id"), second.getLong("keycolid.id"));
        assertEquals(1, Host.stored("cad_keycol").size());
    }
}
