/*
 * Blocks un-auditing a provision or reversal bill when a later-period provision or reversal bill
 * exists for the same accounting org and cost account. validate indexes the submitted bills by an
 * org,cost-account key and queries both bill types after the smallest submitted period. It then
 * takes the largest stored period per org and account and flags each submitted bill in that group
 * whose period is lower.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验同一核算组织与成本账簿下不存在后续期间的计提单或冲回单。
 **/
public class FallPriceBillInvValidator extends AbstractValidator {
    @Override
    public void validate() {
        //key为核算组织-成本账簿的id连接，value为对应单据的数据索引
        Map<String, Set<Integer>> billIndexCalOrgAccountMap = new HashMap<>(16);
        Set<Object> calOrgIds = new HashSet<>(16);
        Set<Object> costAccountIds = new HashSet<>(16);
        // minPeriod is taken over every bill, including ones without org or cost account, and
        // bounds the query from below; e.g. periods 3 and 5 query periods after 3.
        int minPeriod = 999999;
        for (ExtendedDataEntity entity : dataEntities) {
            Integer dataIndex = entity.getDataEntityIndex();
            DynamicObject billDyc = entity.getDataEntity();
            int period = billDyc.getInt("period");
            if(period < minPeriod) {
                minPeriod = period;
            }
            DynamicObject calOrgDyc = billDyc.getDynamicObject("org");
            DynamicObject accountDyc = billDyc.getDynamicObject("costaccount");
            if (calOrgDyc == null || accountDyc == null) {
                continue;
            }
            // The key is the org id, a comma and the cost-account id; the calorgaccount field
            // built from the query must give the same text for the lookup below to find the bills.
            String calOrgAccountStr = calOrgDyc.getPkValue() + ",";
            calOrgAccountStr += accountDyc.getPkValue();
            billIndexCalOrgAccountMap.putIfAbsent(calOrgAccountStr, new HashSet<>(16));
            billIndexCalOrgAccountMap.get(calOrgAccountStr).add(dataIndex);
            calOrgIds.add(calOrgDyc.getPkValue());
            costAccountIds.add(accountDyc.getPkValue());
        }

        QFilter calOrgf = new QFilter("org","in",calOrgIds);
        QFilter acctAcountf = new QFilter("costaccount", "in", costAccountIds);
        QFilter periodf = new QFilter("period", ">", minPeriod);
        QFilter[] filters = new QFilter[]{calOrgf, acctAcountf, periodf};


        String msgFmt = ResManager.loadKDString("成本账簿“%1$s”核算组织“%2$s”下存在后续期间的计提单或冲回单时，不允许反审核计提单或冲回单。",
            "FallPriceBillInvValidator_0", "fi-cal-opplugin");//成本账簿+核算组织+期间
        DataSet provBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_price_provbill","org,costaccount,period", filters,null);
        try {
            DataSet revBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_price_revbill","org,costaccount,period", filters,null);
            try {
                // Union followed by grouping on org and cost account keeps only the latest stored
                // period for each pair.
                DataSet provAndRevBillDs = provBillDs.union(revBillDs).groupBy(new String[]{"org", "costaccount"}).max("period").finish();
                provAndRevBillDs = provAndRevBillDs.addField("Cast(org as String) + ',' + Cast(costaccount as String)",
                    "calorgaccount");
                for (Row row : provAndRevBillDs) {
                    Set<Integer> billIndexs = billIndexCalOrgAccountMap.get(row.getString("calorgaccount"));
                    // The in-filters are independent, so pairs that no submitted bill has (an org
                    // from one bill with an account from another) find no entry and are skipped.
                    if (billIndexs == null) {
                        continue;
                    } else {
                        for (Integer billIndex : billIndexs) {
                            ExtendedDataEntity dataEntity = dataEntities[billIndex];
                            DynamicObject billDyc = dataEntity.getDataEntity();
                            // Example: submitted bills in periods 3 and 5 for one pair and a
                            // latest stored period of 5: the period-3 bill gets the message, the
                            // period-5 bill passes because equal periods are allowed.
                            if (billDyc.getInt("period") < row.getInteger("period")) {
                                addErrorMessage(dataEntity, String.format(msgFmt,billDyc.getString("costaccount.name"), billDyc.getString("org.name")));
                            }
                        }
                    }
                }

            } finally {
                if (revBillDs != null) {
                    revBillDs.close();
                }
            }
        } finally {
            if (provBillDs != null) {
                provBillDs.close();
            }
        }


    }
}
