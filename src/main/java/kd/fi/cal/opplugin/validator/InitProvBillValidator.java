/*
 * Rejects initialization provision bills when a stored non-initialization provision bill exists
 * for the same accounting org and cost account. The first loop groups batch indexes by an
 * "orgPk,costAccountPk" key and collects the ids for the query. The query then groups stored
 * non-initialization bills by org and cost account. It builds the same key text for each pair and
 * adds an error to every batch bill indexed under a matching key. Bills that are not
 * initialization bills, or that lack an org or a cost account, are never checked.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InitProvBillValidator extends AbstractValidator {

    @Override
    public void validate() {

        // For example, org 10 with cost account 20 gives the key "10,20", which maps to the batch
        // indexes of every initialization bill for that pair.
        Map<String, Set<Integer>> billIndexCalOrgAccountMap = new HashMap<>(16);
        Set<Object> calOrgIds = new HashSet<>(16);
        Set<Object> costAccountIds = new HashSet<>(16);

        for (ExtendedDataEntity entity : this.dataEntities) {
            Integer dataIndex = entity.getDataEntityIndex();
            DynamicObject billDyc = entity.getDataEntity();
            DynamicObject calOrgDyc = billDyc.getDynamicObject("org");
            DynamicObject accountDyc = billDyc.getDynamicObject("costaccount");
            // Bills missing an org or a cost account are left out of both the key map and the
            // query filters.
            if (calOrgDyc != null && accountDyc != null) {

                boolean isinitbill = billDyc.getBoolean("isinitbill");
                //只校验初始化单据
                if (isinitbill) {

                    String calOrgAccountStr = calOrgDyc.getPkValue() + ",";
                    calOrgAccountStr += accountDyc.getPkValue();
                    billIndexCalOrgAccountMap.putIfAbsent(calOrgAccountStr, new HashSet<>(16));
                    billIndexCalOrgAccountMap.get(calOrgAccountStr).add(dataIndex);
                    calOrgIds.add(calOrgDyc.getPkValue());
                    costAccountIds.add(accountDyc.getPkValue());
                }
            }

        }

        QFilter calOrgf = new QFilter("org", QCP.in, calOrgIds);
        QFilter acctAcountf = new QFilter("costaccount", QCP.in, costAccountIds);
        // Only stored bills with isinitbill false count as conflicts.
        QFilter isNotInitf = new QFilter("isinitbill", QCP.equals, Boolean.FALSE);
        QFilter[] filters = new QFilter[]{calOrgf, acctAcountf, isNotInitf};
        try (DataSet provBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_price_provbill", "org,costaccount", filters, null);) {
            //groupby
            DataSet provBillGroupDs = provBillDs.groupBy(new String[]{"org", "costaccount"}).finish();
            // The key text must match the one built in the first loop, for example "10,20". A
            // lookup succeeds only if casting to String gives the same text as getPkValue.
            provBillGroupDs = provBillGroupDs.addField("Cast(org as String) + ',' + Cast(costaccount as String)",
                    "calorgaccount");
            for (Row row : provBillGroupDs) {
                Set<Integer> billIndexs = billIndexCalOrgAccountMap.get(row.getString("calorgaccount"));
                if (billIndexs != null) {
                    for (Integer billIndex : billIndexs) {
                        // The index is used as an array position, which relies on each entity's
                        // data index equalling its position in dataEntities.
                        ExtendedDataEntity dataEntity = dataEntities[billIndex];
                        DynamicObject billDyc = dataEntity.getDataEntity();
                        String msgFmt = ResManager.loadKDString("成本账簿“%1$s”核算组织“%2$s”下存在非初始化的计提单。",
                                "InitProvBillValidator_0", "fi-cal-opplugin");
                        addErrorMessage(dataEntity,
                                String.format(msgFmt,
                                        billDyc.getString("costaccount.name"),
                                        billDyc.getString("org.name")));
                    }
                }
            }
        }
    }


}
