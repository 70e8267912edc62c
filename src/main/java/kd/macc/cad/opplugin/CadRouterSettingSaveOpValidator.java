/*
 * Checks a routing cost setting before it is saved. checkBaseInfo first verifies cost type,
 * routing and router type, and validation stops if any of these fail. The shared base check and a
 * same-material check follow. A material check is then chosen by router type, and it receives the
 * filter list passed through validateCommon. Finally each material entry row needs a material, and
 * needs an auxiliary property when that material enables one.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.BomRouterHelper;

public class CadRouterSettingSaveOpValidator extends BaseSettingSaveOpValidate{

    /**
     * These are the only router type codes checkBaseInfo accepts.
     */
    private final List<String> routerTypeList = Arrays.asList("A","B","C");
    @Override
    protected void validateSave(ExtendedDataEntity dataEntity) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject item = dataEntity.getDataEntity();
        if (item == null) {
            return;
        }
        //2. 校验     a)	成本类型为空时提示“成本类型不存在。”   b)	工艺路线为空时提示“工艺路线不存在.”；  c)	工艺类型为空时提示“工艺类型不存在。
        // d)	工艺类型不为（A,B,C）时提示“工艺类型所填值不正确，正确为(A,B,C)。
        if (!checkBaseInfo(dataEntity, item)) {
            return;
        }
        // Unlike the BOM validator, this call's return value is ignored. Only the filter list it
        // was given is used afterwards, by the material checks.
        validateCommon(dataEntity, filters);
        //4.相同物料校验
        String errTips = BaseSettingOpHelper.checkSameMaterial(item);
        if(StringUtils.isNotEmpty(errTips)) {
            addErrorMessage(dataEntity, errTips);
        }
        //5.无投入物料校验
        //6.有投入物料校验
        String routerType = item.getString("routertype");
        // Type C goes to checkNonMaterial, and A and B fall through to checkHasMaterial. Both
        // share one errTips variable, which is reported only if non-empty.
        if("C".equals(routerType)) {
            errTips = BaseSettingOpHelper.checkNonMaterial(item, filters);
        } else {
            errTips = BaseSettingOpHelper.checkHasMaterial(item, filters);
        }
        if(StringUtils.isNotEmpty(errTips)) {
            addErrorMessage(dataEntity, errTips);
        }
        //7. a)	物料不为空的时候，辅助属性为空时，提示“请填写“物料信息.辅助属性”字段。”  b)	物料为空时提示“请填写“物料信息.物料编码”字段”并结束校验。
        DynamicObjectCollection entrys = item.getDynamicObjectCollection("materialentry");
        // A row without a material ends the whole validation at that row, so later rows are not
        // examined. Messages already added for earlier rows remain.
        for(DynamicObject entry:entrys) {
            DynamicObject mat = entry.getDynamicObject("material");
            if(mat == null) {
                String tips = ResManager.loadKDString("请填写“物料信息.物料编码”字段", "CadRouterSettingSaveOpValidator_6", "macc-cad-opplugin", new Object[0]);
                addErrorMessage(dataEntity, tips);
                return;
            }
            //判断是否启用辅助属性
            boolean isAuxprop = BomRouterHelper.isEnableAuxprop(mat);
            DynamicObject auxprop = entry.getDynamicObject("auxpty");
            if (isAuxprop && auxprop == null) {
                String tips = ResManager.loadKDString("请填写“物料信息.辅助属性”字段", "CadRouterSettingSaveOpValidator_7", "macc-cad-opplugin", new Object[0]);
                addErrorMessage(dataEntity, tips);
            }
        }
    }


    /**
     * 校验基础数据
     */
    private boolean checkBaseInfo(ExtendedDataEntity dataEntity, DynamicObject obj) {
        // 1、校验成本类型
        DynamicObject costType = obj.getDynamicObject("costtype");
        // Errors are collected rather than returned at the first failure, so the user sees every
        // base-data problem at once.
        boolean result = true;
        if (null == costType) {
            addErrorMessage(dataEntity, ResManager.loadKDString("成本类型不存在。", "CadRouterSettingSaveOpValidator_0","macc-cad-opplugin", new Object[0]));
            result = false;
        }

        // 2、校验工艺路线存不存在
        DynamicObject routeObj = obj.getDynamicObject("router");
        if (null == routeObj) {
            addErrorMessage(dataEntity, ResManager.loadKDString("工艺路线不存在。", "CadRouterSettingSaveOpValidator_1", "macc-cad-opplugin", new Object[0]));
            result = false;
        }

        // 3、校验工艺类型存不存在
        String routerType = obj.getString("routertype");
        if (StringUtils.isEmpty(routerType)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("工艺类型不存在。", "CadRouterSettingSaveOpValidator_2", "macc-cad-opplugin", new Object[0]));
            result = false;
        }

        // 4、校验工艺类型 是不是 在 A, B, C 范围内
        if (!routerTypeList.contains(routerType)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("工艺类型所填值不正确，正确为(A,B,C)。", "CadRouterSettingSaveOpValidator_3", "macc-cad-opplugin", new Object[0]));
            result = false;
        }
        return result;
    }

}
