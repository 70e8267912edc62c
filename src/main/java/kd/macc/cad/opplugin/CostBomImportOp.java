/*
 * Runs alongside cost BOM import. Before each row is imported, it rejects the row when the main
 * product and its joint or by-product materials share a number. After import, it loads the saved
 * BOMs, fills an empty control strategy from the creating organization's base-data setting, and
 * saves them.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class CostBomImportOp implements IImportPlugin {

    private static final Log logger = LogFactory.getLog(CostBomImportOp.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        try {
            Set<String> numberSet = new HashSet<>(16);
            // The material and copentry fields arrive as JSON text and are parsed into maps to
            // read each material number.
            HashMap materialMap = JSONUtils.cast(data.get("material").toString(), HashMap.class);
            String materialNumber = (String) materialMap.get("number");
            numberSet.add(materialNumber);

            List<HashMap> copentry = JSON.parseArray(data.get("copentry").toString(), HashMap.class);
            for (HashMap entry : copentry) {
                HashMap copentrymaterial = JSONUtils.cast(entry.get("copentrymaterial").toString(), HashMap.class);
                String copMatNumber = (String) copentrymaterial.get("number");
                numberSet.add(copMatNumber);
            }

            // Duplicates are detected by set size. For example, a main product M1 with entries M2
            // and M1 gives a set of 2 against an expected 3, so the row is rejected.
            if (numberSet.size() != (copentry.size() + 1)) {
                importlogs.add(new ImportLogger.ImportLog("引入失败。主产品、联产品、副产品编码存在重复。"));
                return false;
            }
        } catch (IOException e) {
            importlogs.add(new ImportLogger.ImportLog("引入失败。数据解析异常。"));
            logger.error(e.getMessage());
            return false;
        }
        return true;
    }

    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        // An empty id list skips the load and save.
        if (!CollectionUtils.isEmpty(pkIds)) {
            DynamicObject[] costBoms = BusinessDataServiceHelper.load("cad_costbom",
                    "createorg,ctrlstrategy",
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            for (DynamicObject costBom : costBoms) {
                String createOrgId = costBom.getDynamicObject("createorg").getString("id");
                // Only BOMs with an empty ctrlstrategy are changed, although every loaded BOM is
                // passed to the save below.
                if (StringUtils.isEmpty(costBom.getString("ctrlstrategy"))) {
                    String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("cad_costbom", createOrgId);
                    costBom.set("ctrlstrategy", bdCtrlStrgy);
                }
            }
            SaveServiceHelper.save(costBoms);
        }
    }


}
