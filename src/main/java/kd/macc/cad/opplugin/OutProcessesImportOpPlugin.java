/*
 * Checks each import row before it is written and returns false to reject it. The row's cost type
 * must match a cad_costtype record of type "1". When a sub-element is given, it must belong to the
 * row's element. beforeImportData reads the costtype, subelement and element values as JSON maps.
 * If the element is absent, it writes one into the row, derived from the sub-element by
 * getElementNumber. Both helpers walk from cad_subelement by number, to cad_elementdetail by
 * sub-element id, to cad_element. Any message set along the way is logged and added to the import
 * logs in the finally block.
 */
package kd.macc.cad.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

public class OutProcessesImportOpPlugin implements IImportPlugin {

    private Log logger = LogFactory.getLog(OutProcessesImportOpPlugin.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
                                    List<ImportLogger.ImportLog> importlogs) {

        // msg stays null on the early false return below and on every accepting path, so only the
        // branches that assign it produce a log line and an import log entry.
        String msg = null;
        try {
            // A missing costtype key makes toString throw; the catch block turns that into a
            // rejection whose text is the exception message.
            HashMap<String, Object> costTypeMap = JSONUtils.cast(data.get("costtype").toString(), HashMap.class);
            if (costTypeMap.get("number") == null) {
                return false;
            }
            QFilter acctFilter = new QFilter("number", "=", costTypeMap.get("number"));
            // Only cost types whose type is "1" are accepted; a number that exists with another
            // type also loads null and is rejected like an unknown one.
            QFilter typeFilter = new QFilter("type", "=", "1");
            DynamicObject costType = BusinessDataServiceHelper.loadSingle("cad_costtype",
                    "id,createorg,ctrlstrategy", new QFilter[]{acctFilter, typeFilter});
            if (costType == null) {
                msg = ResManager.loadKDString("\u6838\u7b97\u6210\u672c\u7c7b\u578b\u4e0d\u652f\u6301\u5f15\u7528\u3002",
                        "OutProcessesImportOpPlugin_0", "macc-cad-opplugin");
                return false;
            }
            HashMap<String, Object> elementMap = new HashMap<>();
            // Without a sub-element there is nothing to cross-check, so the row passes once its
            // cost type has been found.
            if (data.get("subelement") == null) {
                return true;
            }
            HashMap<String, Object> subelementMap = JSONUtils.cast(data.get("subelement").toString(), HashMap.class);
            String subelementNumber = (String) subelementMap.get("number");
            if (data.get("element") != null) {
                elementMap = JSONUtils.cast(data.get("element").toString(), HashMap.class);
            } else {
                // Fill in the element from the sub-element when it was left empty
                Map<String, Object> setMap = new HashMap<>();
                // The derived number is stored back into data so the row carries it onward;
                // elementMap is not refreshed from it, so elementNumber below is read from the
                // empty map.
                setMap.put("number", getElementNumber(subelementNumber));
                data.put("element", setMap);
            }
            String elementNumber = (String) elementMap.get("number");
            // A true result accepts the row; otherwise the mismatch message is recorded and the
            // row is rejected.
            if (isMatchElementAndSub(elementNumber, subelementNumber)) {
                return true;
            }
            msg = ResManager.loadKDString("\u8981\u7d20\u4e0e\u5b50\u8981\u7d20\u4e0d\u5339\u914d\u3002",
                    "OutProcessesImportOpPlugin_1", "macc-cad-opplugin");
            return false;
        } catch (Exception e) {
            // Any exception, such as unparsable JSON or a failed query, rejects the row, and its
            // message (or its name when it has none) becomes the logged text.
            msg = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
            return false;
        } finally {
            // Runs on every return path, so each path that set msg yields exactly one error log
            // line and one import log entry.
            if (StringUtils.isNotEmpty(msg)) {
                logger.error(msg);
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
                importlogs.add(log);
            }
        }
    }

    // Checks whether the sub-element belongs to the element; unknown numbers count as a match
    public Boolean isMatchElementAndSub(String elementNumber, String subElementNumber) {
        // The chain resolves sub-element number to id, then that id to the element recorded in
        // cad_elementdetail, then the element number to its id. Only the first row of each query
        // is used, and only two found ids that differ give false. Example: the sub-element's
        // detail points to element id 5 and elementNumber resolves to id 7, so the result is
        // false; if it resolves to 5, the result is true.
        QFilter filter = new QFilter("number", "=", subElementNumber);
        DynamicObjectCollection subelementDetail = QueryServiceHelper.query(
                "cad_subelement", "id", new QFilter[]{filter});
        if (subelementDetail.size() == 0) {
            return true;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        QFilter subelementFilter = new QFilter("subelement", "=", subelementId);
        DynamicObjectCollection resultDetail = QueryServiceHelper.query("cad_elementdetail",
                "element", new QFilter[]{subelementFilter});
        QFilter elementFilter = new QFilter("number", "=", elementNumber);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_element",
                "id", new QFilter[]{elementFilter});
        if (elementDetail.size() == 0) {
            return true;
        }
        long elementId = elementDetail.get(0).getLong("id");
        // Checked after the element lookup, so a sub-element with no detail link counts as a match
        // only once the element number has been found.
        if (resultDetail.size() == 0) {
            return true;
        }
        long element = resultDetail.get(0).getLong("element");
        if (element == elementId) {
            return true;
        }
        return false;
    }

    // Looks up the number of the element the given sub-element belongs to
    private String getElementNumber(String subElementNumber) {
        // An unknown sub-element number, or one with no cad_elementdetail row, yields an empty
        // string. Otherwise the first detail row supplies the element id, and that element's
        // number is returned. An empty element result makes get(0) throw, which
        // beforeImportData's catch turns into a rejection.
        String elementNumber = "";
        QFilter filter = new QFilter("number", "=", subElementNumber);
        DynamicObjectCollection subelementDetail = QueryServiceHelper.query("cad_subelement",
                "id", new QFilter[]{filter});
        if (subelementDetail.size() == 0) {
            return elementNumber;
        }
        long subelementId = subelementDetail.get(0).getLong("id");
        QFilter subelementFilter = new QFilter("subelement", "=", subelementId);
        DynamicObjectCollection resultDetail = QueryServiceHelper.query("cad_elementdetail",
                "element", new QFilter[]{subelementFilter});
        if (resultDetail.size() == 0) {
            return elementNumber;
        }
        long elementId = resultDetail.get(0).getLong("element");
        QFilter elementFilter = new QFilter("id", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_element",
                "number", new QFilter[]{elementFilter});
        elementNumber = elementDetail.get(0).getString("number") + "";
        return elementNumber;
    }

}
