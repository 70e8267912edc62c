/*
 * Checks cost object rule records before save, submit, enable, audit, unaudit and disable. The
 * validate method routes each entity in the batch to a check chosen by the operation key. Each
 * check that fails adds an error to that entity. Enable and audit share one map for the whole
 * batch, so two rules with the same grouping key in one request can't both pass. Save checks that
 * the number is unique, that the rule fits the business type, that the combination is not
 * repeated, and that no cost objects already exist for the org and cost center.
 */
package kd.macc.cad.opplugin.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 成本核算对象规则保存插件校验
 * 
 * **/

public class CostObjectRuleSaveOpValidator extends AbstractValidator{
	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.dataEntities;
		// Filled by validateAuditAndEnable with the grouping key of each entity that passed, and
		// read by later entities in the same loop. It lives only for this one validate call.
		Map<String,ExtendedDataEntity> dataMap = new HashMap<>();
		for (int i = 0; i < datas.length; i++) {
			ExtendedDataEntity dataEntity = datas[i];
			// The operation key is the same for the whole batch, so every entity goes to the same
			// check; keys that are not listed pass with no check.
			switch (getOperateKey()) {
				case "save":
				case "submit":
					validateSave(dataEntity);
					break;
				case "enable":
				    validateEnable(dataEntity,dataMap);
					break;
				case "audit":
				    validateAudit(dataEntity,dataMap);
					break;
				case "unaudit":
					validateRefCostObjects(dataEntity,"unaudit");
					break;
					case "disable":
						validateDisable(dataEntity);
						break;
					default:
					break;
			}
		}
	}

	private void validateRefCostObjects(ExtendedDataEntity dataEntity,String operateKey) {
		DynamicObject item = dataEntity.getDataEntity();
		// Any cad_costobject row whose costobjectrule equals this rule's id blocks the operation.
		boolean exists = QueryServiceHelper.exists("cad_costobject",
                new QFilter[] {new QFilter("costobjectrule", "=",item.getLong("id"))});
		if(exists) {
			String message = "";
			if("unaudit".equals(operateKey)) {
				message = ResManager.loadKDString("反审核失败，当前规则已关联生成了成本核算对象", "CostObjectRuleSaveOpValidator_0", "macc-cad-opplugin", new Object[0]);
			}else {
				message = ResManager.loadKDString("禁用失败，当前规则已关联生成了成本核算对象", "CostObjectRuleSaveOpValidator_1", "macc-cad-opplugin", new Object[0]);
			}
			addErrorMessage(dataEntity, message);
		}
	}

	protected void validateSave(ExtendedDataEntity dataEntity){
		DynamicObject item = dataEntity.getDataEntity();
		List<QFilter> filters = new ArrayList<>();
		// Leaves out the record itself, so saving again with an unchanged number is not reported
		// as a duplicate.
		filters.add(new QFilter("id", "!=",item.getPkValue()));
		filters.add(new QFilter("number", "=",item.getString("number")));
		//编码重复校验。
		if(QueryServiceHelper.exists("cad_costobjectrule",filters.toArray(new QFilter[0]))){
			addErrorMessage(dataEntity,
					ResManager.loadKDString("保存失败，编码重复。", "CostObjectRuleSaveOpValidator_5",
							"macc-cad-opplugin", new Object[0]));
		}
        String bizType = item.getString("biztype");
        String rule = item.getString("rule");
        if(StringUtils.isNotBlank(bizType)) {
	       	 // Each business type needs exactly one rule value: RO needs RULE_SN, SO needs
	       	 // RULE_PN, and both PZ and FL need RULE_CP. Any other type, or a blank one, skips
	       	 // this check.
	       	 switch(bizType) {
	        	case "RO":
	        		validateRule(rule,CostObjectEnum.RULE_SN.getValue(),dataEntity);
	        		break;
	        	case "SO":
	        		validateRule(rule,CostObjectEnum.RULE_PN.getValue(),dataEntity);
	        		break;
	        	case "PZ":
	        		validateRule(rule,CostObjectEnum.RULE_CP.getValue(),dataEntity);
	        		break;
	        	case "FL":
	        		validateRule(rule,CostObjectEnum.RULE_CP.getValue(),dataEntity);
	        		break;
	        	default:
	        		break;
	        }
        }
       
       
		validateRepeat(dataEntity);
    	// The list is reused for a second, separate query, so it is cleared first and the number
    	// filters are not carried over.
    	filters.clear();
		filters.add(new QFilter("costcenter", "=",item.getLong("costcenter.id")));
		filters.add(new QFilter("org", "=",item.getLong("accountorg.id")));
		//该核算组织+成本中心已有规则关联了成本核算对象
		if(QueryServiceHelper.exists("cad_costobject",filters.toArray(new QFilter[0]))){
			addErrorMessage(dataEntity,
			ResManager.loadKDString("保存失败。该核算组织+成本中心已有规则关联了成本核算对象。",
			                         "CostObjectRuleSaveOpValidator_6",
			                        "macc-cad-opplugin", new Object[0]));
		}
      
	}

	private void validateRule(String rule,String compareRule,ExtendedDataEntity dataEntity) {
		if(!StringUtils.equals(rule, compareRule)) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("保存失败，核算规则与成本计算方法不匹配。", "CostObjectRuleSaveOpValidator_2",
							"macc-cad-opplugin", new Object[0]));
		}
	}

	private void validateEnable(ExtendedDataEntity dataEntity,Map<String,ExtendedDataEntity> dataMap) {
		DynamicObject item = dataEntity.getDataEntity();
		// Reads the stored record instead of the one on the form, so the enable flag shown is what
		// is stored in the database.
		item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cad_costobjectrule");
		boolean isEnabled = item.getBoolean("enable");
		// A rule that is already enabled skips the conflict check, and its key is never put into
		// dataMap.
		if(isEnabled) {
			return;
		}else {
			String errInfo = null;
			if("eca".equals(this.getOption().getVariables().get("appnum"))) {
				errInfo = ResManager.loadKDString("启用失败。当前核算组织+成本中心+成本计算方法已经有可用的成本核算对象规则。",
                        "CostObjectRuleSaveOpValidator_8",
                        "macc-cad-opplugin", new Object[0]);
			}else {
				errInfo = ResManager.loadKDString("启用失败。当前核算组织+成本中心已经有可用的成本核算对象规则。",
                        "CostObjectRuleSaveOpValidator_3",
                        "macc-cad-opplugin", new Object[0]);
			}
			
			validateAuditAndEnable(dataEntity,item,dataMap,errInfo);
		}
	}

	private void validateAudit(ExtendedDataEntity dataEntity,Map<String,ExtendedDataEntity> dataMap) {
		DynamicObject item = dataEntity.getDataEntity();
		item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cad_costobjectrule");
		String status =item.getString("status");
		// Only status B goes on to the conflict check; records in any other status are not checked
		// here.
		if(!"B".equals(status)) {
			return;
		}
		String errInfo = null;
		if("eca".equals(this.getOption().getVariables().get("appnum"))) {
			errInfo = ResManager.loadKDString("审核失败，当前核算组织+成本中心+成本计算方法+成本核算维度已经有已审核的成本核算对象规则。",
                    "CostObjectRuleSaveOpValidator_10",
                    "macc-cad-opplugin", new Object[0]);
		}else {
			errInfo = ResManager.loadKDString("审核失败，当前核算组织+成本中心已经有已审核的成本核算对象规则。",
                    "CostObjectRuleSaveOpValidator_4",
                    "macc-cad-opplugin", new Object[0]);
		}
		
		validateAuditAndEnable(dataEntity,item,dataMap,errInfo);
	}

	protected void validateAuditAndEnable(ExtendedDataEntity dataEntity, DynamicObject item,Map<String,ExtendedDataEntity> dataMap,
			String errInfo) {
		// The app number picks the extra grouping parts, and it also picks the error wording in
		// the callers.
		String appNum = (String)this.getOption().getVariables().get("appnum");
		DynamicObject costCenter = item.getDynamicObject("costcenter");
		DynamicObject acctOrg = item.getDynamicObject("accountorg");
		
		// 没有成本中心，按核算组织维度做
		String key = acctOrg.getString("id");
		if(costCenter != null) {
			key = costCenter.getString("id")+acctOrg.getString("id");
		}
		// eca 应用下按业务类型和成本核算维度区分
		if("eca".equals(appNum)) {
			key=key+item.getString("biztype")+"_"+item.getLong("costcalcdimension.id");
		}
		
		ExtendedDataEntity claimedDataEntity = dataMap.get(key);
		// An earlier entity in this batch has already claimed the key, so this one fails without a
		// database query.
		if(claimedDataEntity != null) {
			addErrorMessage(dataEntity, errInfo);
			return ;
		}else {
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("id", "!=",item.getPkValue()));
			filters.add(new QFilter("status", "=","C"));
			filters.add(new QFilter("enable", "=",true));
			filters.add(new QFilter("accountorg", "=",acctOrg.getPkValue()));
			// A missing cost center is matched as 0 in the query.
			filters.add(new QFilter("costcenter", "=",costCenter==null?0L:costCenter.getPkValue()));
			if("eca".equals(appNum)) {
				// Under eca the stored-rule check, like the in-batch key, also takes the cost
				// calculation dimension into account.
				filters.add(new QFilter("biztype", "=",item.getString("biztype")));
                filters.add(new QFilter("costcalcdimension", "=", item.getLong("costcalcdimension.id")));
            }
			if(QueryServiceHelper.exists("cad_costobjectrule",filters.toArray(new QFilter[0]))){
				addErrorMessage(dataEntity, errInfo);
			}else {
				// The key is recorded only when the entity passes, so the first passing entity for
				// a key wins and later ones get errInfo.
				dataMap.putIfAbsent(key,dataEntity);
			}
		}
	}
	
	private void validateDisable(ExtendedDataEntity dataEntity) {
		DynamicObject item = dataEntity.getDataEntity();
		item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "cad_costobjectrule");
		String status =item.getString("status");
		// Status B is turned down here, but the reference check below still runs, so one record
		// can get both errors.
		if("B".equals(status)) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("审核数据才能禁用。", "CostObjectRuleSaveOpValidator_7",
							"macc-cad-opplugin", new Object[0]));
		}
	  // Runs for every status.
	  validateRefCostObjects(dataEntity,"disable");
	}

    private void validateRepeat(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        long org = dynamicObject.getLong("accountorg.id");
        long costCenter = dynamicObject.getLong("costcenter.id");
        String bizType = dynamicObject.getString("biztype");
        long costDimension = dynamicObject.getLong("costcalcdimension.id");
        String ruleNumberExt = dynamicObject.getString("rulenumberext");
        QFilter filter = new QFilter("accountorg", "=", org);
        filter.and("costcalcdimension", "=", costDimension);
        filter.and("biztype", "=", bizType);
        // A null extension is matched against a stored single space.
        if (ruleNumberExt == null) {
            filter.and("rulenumberext", "=", ' ');
        } else {
            filter.and("rulenumberext", "=", ruleNumberExt);
        }
        filter.and("costcenter", "=", costCenter);
        filter.and("id", "!=", dynamicObject.getPkValue());

        // queryOne returns one matching row other than the record itself. Its number still
        // decides whether an error is raised.
        DynamicObject result = QueryServiceHelper.queryOne("cad_costobjectrule", "number", new QFilter[]{filter});
        if (result != null) {
            String number = result.getString("number");
            // The record being saved is told apart by its number, so a match that carries the same
            // number counts as itself and passes.
            if (!number.equals(dynamicObject.getString("number"))) {
                // The number of the conflicting rule is put into the message. For example, when
                // rule R002 already uses this combination, saving R005 reports R002.
                String tips = String.format(ResManager.loadKDString("【%s】成本核算对象规则已存在当前核算组织+成本中心+成本计算方法+成本核算维度+编码规则的相同组合，请进行修改。",
                        "CostObjectRuleSaveOpValidator_11",
                        "macc-cad-opplugin", new Object[0]), number);
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(tips, "CostObjectRuleSaveOpValidator_12",
                                "CostObjectRuleSaveOpValidator_13", new Object[0]));
            }
        }
    }
}
