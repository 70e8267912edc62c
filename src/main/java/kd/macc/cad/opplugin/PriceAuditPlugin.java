/*
 * Operation plugin shared by several price entities, branching on the bill entity's name:
 * cad_purprices, cad_outsourceprice, cad_resourcerate and cad_resourceout. onPreparePropertys adds
 * the fields that the validator and endOperationTransaction read, so they are present on the
 * operation's data entities. The validator added in onAddValidators runs only on audit. It rejects
 * a row whose dimension combination repeats an earlier row in the same batch, or matches an
 * already audited record (billstatus C). endOperationTransaction finds other audited records with
 * the same dimensions whose expdate is still the default one. It sets their expdate to the new
 * record's effectdate and saves them together.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

public class PriceAuditPlugin extends AbstractOperationServicePlugIn {

    /**
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs)
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These five keys are added for every entity. An entity whose name matches none of the
        // branches below is matched on cost type and price rule alone.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("pricerule");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("billstatus");

        String entityName = this.billEntityType.getName();
        if ("cad_purprices".equals(entityName) || "cad_outsourceprice".equals(entityName)) {
            fieldKeys.add("auxpty");
            fieldKeys.add("configuredcode");
            fieldKeys.add("tracknumber");
            fieldKeys.add("project");
            fieldKeys.add("lot");
            fieldKeys.add("material");
        }

        if ("cad_resourcerate".equals(entityName)) {
            fieldKeys.add("workcenter");
            fieldKeys.add("resource");
        }

        if ("cad_resourceout".equals(entityName)) {
            fieldKeys.add("material");
            fieldKeys.add("resource");
            fieldKeys.add("auxpty");
        }
    }

    /**
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            // Read from the enclosing plugin when the validator is created, and used for both the
            // per-entity branches and the existence query.
            String entityName = PriceAuditPlugin.this.billEntityType.getName();

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                if (dataEntities == null)
                    return;

                // The validator is registered for every operation of this plugin but acts only on
                // the "audit" key.
                if (!"audit".equals(this.getOperateKey()))
                    return;

                // Holds the dimension key of each batch row that passed the batch check. A later
                // row with the same key gets the batch error and is skipped without a database
                // query.
                List<String> keys = new ArrayList<>(dataEntities.length);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    List<QFilter> filters = new ArrayList<>(10);
                    filters.add(new QFilter("costtype", "=", dynamicObject.getLong("costtype.id")));
                    filters.add(new QFilter("pricerule", "=", dynamicObject.getLong("pricerule.id")));
                    filters.add(new QFilter("billstatus", "=", "C"));
                    // Kept as separate references so they can be removed before the existence
                    // query; dates are not part of the key either.
                    QFilter effFilter = new QFilter("effectdate", "=", dynamicObject.getDate("effectdate"));
                    QFilter expFilter = new QFilter("expdate", "=", dynamicObject.getDate("expdate"));
                    filters.add(effFilter);
                    filters.add(expFilter);

                    // The key joins the same dimensions as the filters with "@". Example: cost
                    // type 10, price rule 20, work center 3 and resource 4 on cad_resourcerate
                    // give "10@20@3@4".
                    String key = dynamicObject.getString("costtype.id") + "@" + dynamicObject.getString("pricerule.id");

                    if ("cad_purprices".equals(entityName) || "cad_outsourceprice".equals(entityName)) {
                        filters.add(new QFilter("material", "=", dynamicObject.getLong("material.id")));
                        filters.add(new QFilter("auxpty", "=", dynamicObject.getLong("auxpty.id")));
                        filters.add(new QFilter("configuredcode", "=", dynamicObject.getLong("configuredcode.id")));
                        filters.add(new QFilter("tracknumber", "=", dynamicObject.getLong("tracknumber.id")));
                        filters.add(new QFilter("project", "=", dynamicObject.getLong("project.id")));
                        filters.add(new QFilter("lot", "=", dynamicObject.getString("lot")));

                        key += "@" + dynamicObject.getString("material.id") + "@" + dynamicObject.getString("auxpty.id") + "@"
                            + dynamicObject.getString("configuredcode.id") + "@"
                            + dynamicObject.getLong("tracknumber.id") + "@"
                            + dynamicObject.getString("project.id") + "@"
                            + dynamicObject.getString("lot");
                    }

                    if ("cad_resourcerate".equals(entityName)) {
                        filters.add(new QFilter("workcenter", "=", dynamicObject.getLong("workcenter.id")));
                        filters.add(new QFilter("resource", "=", dynamicObject.getLong("resource.id")));

                        key += "@" + dynamicObject.getString("workcenter.id") + "@" + dynamicObject.getString("resource.id");
                    }

                    if ("cad_resourceout".equals(entityName)) {
                        filters.add(new QFilter("material", "=", dynamicObject.getLong("material.id")));
                        filters.add(new QFilter("resource", "=", dynamicObject.getLong("resource.id")));
                        filters.add(new QFilter("auxpty", "=", dynamicObject.getLong("auxpty.id")));

                        key += "@" + dynamicObject.getString("material.id") + "@" + dynamicObject.getString("resource.id") + "@"
                            + dynamicObject.getString("auxpty.id");
                    }

                    // List lookup is linear, so the cost grows with batch size; rows are compared
                    // only with earlier rows of this batch.
                    if (keys.contains(key)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("相同维度的组合不允许同时审核。",
                            "PriceAuditPlugin_0", "macc-cad-opplugin"));
                        continue;
                    }

                    // Audited records of the same dimensions count regardless of their validity period
                    filters.remove(effFilter);
                    filters.remove(expFilter);

                    // A row that fails this check is still added to keys below, so a later batch
                    // row with the same dimensions gets the batch error instead.
                    boolean exists = QueryServiceHelper.exists(entityName, filters.toArray(new QFilter[0]));
                    if (exists) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前维度组合已经存在已审核的价目表，不允许重复审核。",
                            "PriceAuditPlugin_1", "macc-cad-opplugin"));
                    }

                    keys.add(key);
                }
            }
        });
    }

    /**
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#endOperationTransaction(kd.bos.entity.plugin.args.EndOperationTransactionArgs)
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String entityName = this.billEntityType.getName();

        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject data : dynamicObjects) {

            List<QFilter> filters = new ArrayList<>(10);

            // Excludes the record just processed, so only other records are closed.
            filters.add(new QFilter("id", "!=", data.getLong("id")));
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("costtype", "=", data.getLong("costtype.id")));
            filters.add(new QFilter("pricerule", "=", data.getLong("pricerule.id")));
            // Only records whose expdate equals DateUtils.getDeFaultExpDate() are closed; records
            // with any other expiry date are left unchanged.
            filters.add(new QFilter("expdate", "=", DateUtils.getDeFaultExpDate()));

            if ("cad_purprices".equals(entityName) || "cad_outsourceprice".equals(entityName)) {
                filters.add(new QFilter("material", "=", data.getLong("material.id")));
                filters.add(new QFilter("auxpty", "=", data.getLong("auxpty.id")));
                filters.add(new QFilter("configuredcode", "=", data.getLong("configuredcode.id")));
                filters.add(new QFilter("tracknumber", "=", data.getLong("tracknumber.id")));
                filters.add(new QFilter("project", "=", data.getLong("project.id")));
                filters.add(new QFilter("lot", "=", data.getString("lot")));
            }

            if ("cad_resourcerate".equals(entityName)) {
                filters.add(new QFilter("workcenter", "=", data.getLong("workcenter.id")));
                filters.add(new QFilter("resource", "=", data.getLong("resource.id")));
            }

            if ("cad_resourceout".equals(entityName)) {
                filters.add(new QFilter("material", "=", data.getLong("material.id")));
                filters.add(new QFilter("resource", "=", data.getLong("resource.id")));
                filters.add(new QFilter("auxpty", "=", data.getLong("auxpty.id")));
            }

            // Close the previously open-ended price records at the new effective date
            DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, "expdate", filters.toArray(new QFilter[0]));

            for (DynamicObject obj : objs) {
                // The old record now expires on the new record's effective date. Each batch row
                // can add several records to saveList.
                obj.set("expdate", data.getDate("effectdate"));
                saveList.add(obj);
            }
        }

        // One save call covers the affected records of every data entity in the operation.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }
}
