/*
 * Recomputes standard-cost balances for one cost account in its current period and turns the
 * differences into bills. A validator rejects a period that is missing or is no longer the
 * account's current period. The transaction step collects material ids from cal_balance matching
 * the chosen filters. It then asks RepairStandardCostHelper for the balance dataset and the
 * material cost setting dataset, merges the two while summing the three standard-cost columns per
 * dimension key, and hands the original balances and the merged set to createDiffBill.
 */
package kd.fi.cal.opplugin.balance;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.helper.RepairStandardCostHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 修复标准核算余额数据，按成本账簿、期间、范围等条件执行
 **/
public class RepairStandardCostOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the first data entity is checked; a period that differs from PeriodHelper's current
        // period means the account's period has moved since it was chosen.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                DynamicObject info = billInfos[0].getDataEntity();
                DynamicObject costAccount = info.getDynamicObject("costaccount");
                DynamicObject period = info.getDynamicObject("period");
                if (period == null) {
                    this.addErrorMessage(billInfos[0], ResManager.loadKDString("期间不能为空", "BalanceReCalOp_1", "fi-cal-opplugin"));
                    return;
                }
                DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
                // getLong returns a primitive long, so != compares the ids by value.
                if (period.getLong("id") != curPeriod.getLong("id")) {
                    this.addErrorMessage(billInfos[0], ResManager.loadKDString("成本账簿当前期间已有变动，请重新选择成本账簿刷新期间。", "BalanceReCalOp_0", "fi-cal-opplugin"));
                }

            }
        });

    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity supplies the parameters.
        DynamicObject info = e.getDataEntities()[0];

        //获取参数
        DynamicObject costAccount = (DynamicObject) info.get("costaccount");//成本账簿
        Long costaccountId = Long.valueOf(costAccount.getPkValue().toString());//成本账簿ID
        DynamicObject period = (DynamicObject) info.get("period");//期间
        // Builds a sortable period key; for example, periodyear 10 and periodnumber 3 give
        // 10*100+3 = 1003.
        int periodNumber = (period.getInt("periodyear") * 100) + (period.getInt("periodnumber"));
        Set<Long> calrangeIds = new HashSet<>(16);//核算范围
        DynamicObjectCollection calrange = info.getDynamicObjectCollection("calrange");
        // An empty range or organization set adds no restriction in getMaterialIdsSet, which adds
        // a filter only for non-empty sets.
        if (calrange != null && !calrange.isEmpty()) {
            for (DynamicObject dynamicObject : calrange) {
                // Rows of a multi-select basedata field hold the referenced object under
                // fbasedataid.
                Long calrangeId = Long.valueOf(dynamicObject.getDynamicObject("fbasedataid").getPkValue().toString());
                calrangeIds.add(calrangeId);
            }
        }
        Set<Long> storageOrgIds = new HashSet<>(16);//仓库组织
        DynamicObjectCollection storageOrg = info.getDynamicObjectCollection("storageorgunit");
        if (storageOrg != null && !storageOrg.isEmpty()) {
            for (DynamicObject dynamicObject : storageOrg) {
                Long storageOrgId = Long.valueOf(dynamicObject.getDynamicObject("fbasedataid").getPkValue().toString());
                storageOrgIds.add(storageOrgId);
            }
        }
        DynamicObjectCollection materialFrom = (DynamicObjectCollection) info.get("materialfrom");//物料开始
        DynamicObject materialTo = (DynamicObject) info.get("materialto");//物料结束
        Set<Long> materialIdsSet = getMaterialIdsSet(costAccount, calrangeIds, storageOrgIds, periodNumber, materialFrom, materialTo);

        Long calorgid = costAccount.getLong("calorg_id");
        String calType = info.getString("caltype");//核算方式

        try (AlgoContext context = Algo.newContext()) {

            RepairStandardCostHelper repairStandardCostHelper = new RepairStandardCostHelper(calorgid);
            //查询存货余额表数据
            DataSet balanceDS = repairStandardCostHelper.getBalanceDataSet(costaccountId, period, calrangeIds, materialIdsSet, storageOrgIds, calorgid, calType, null, null);
            // A null dataset from the helper ends the operation without creating bills.
            if (balanceDS == null) return;
            // Rows whose sub-element id is 0 are dropped before the field lists are built.
            balanceDS = balanceDS.filter("costsubelement != 0");
            StringBuilder newFieldsb = new StringBuilder();
            StringBuilder newFieldGsb = new StringBuilder();
            String[] balanceFields = balanceDS.getRowMeta().getFieldNames();
            // Builds two field lists from the balance columns, leaving out the three measure
            // columns. newFieldStr keeps costelement, costsubelement and id, while newFieldGStr
            // also drops those three. For example,
            // id,material,costelement,costsubelement,periodendqty gives
            // "id,material,costelement,costsubelement" and "material".
            for (String field : balanceFields) {
                if ("periodendstandardcost".equals(field) || "unitstandardcost".equals(field) || "periodendqty".equals(field)) {
                    continue;
                }
                newFieldsb.append(field).append(",");
                if ("costelement".equals(field) || "costsubelement".equals(field) || "id".equals(field)) {
                    continue;
                }
                newFieldGsb.append(field).append(",");
            }
            // Each builder must hold at least one field; the substring removes the trailing comma.
            String newFieldStr = newFieldsb.substring(0, newFieldsb.length() - 1);
            String newFieldGStr = newFieldGsb.substring(0, newFieldGsb.length() - 1);

            //查询物料成本设置表数据
            DataSet materialCostInfoDS = repairStandardCostHelper.getMatCostInfoDataSet(calorgid, materialIdsSet, period, costaccountId, storageOrgIds, calType, balanceDS.copy(), newFieldGStr);
            if (materialCostInfoDS == null) return;
            // The copy keeps the balance rows as queried, so createDiffBill can compare them with
            // the merged result.
            DataSet balanceDataSetCopy = balanceDS.copy();

            materialCostInfoDS = materialCostInfoDS.select(balanceDS.getRowMeta().getFieldNames());
            // The replace removes id only where it sits between two other fields. The group keys
            // are every remaining dimension plus the three measures, so duplicate cost-setting
            // rows collapse into one.
            String groupSts = newFieldStr.replace(",id,", ",") + ",periodendstandardcost,unitstandardcost,periodendqty";
            materialCostInfoDS = materialCostInfoDS.groupBy(groupSts.split(",")).finish();

            //合并余额与物料成本数据（存货+物料）
            DataSet allDataSet = balanceDS.select(materialCostInfoDS.getRowMeta().getFieldNames()).union(materialCostInfoDS).groupBy(newFieldStr.replace(",id,", ",").split(",")).sum("periodendstandardcost").sum("unitstandardcost").sum("periodendqty").finish();
            //比较两个数据集差异，生成差异单据
            repairStandardCostHelper.createDiffBill(balanceDataSetCopy, allDataSet, calorgid, costaccountId, period.getDate("begindate"), newFieldGStr);

        }

    }

    /**
     * Selects cal_balance rows of the account whose range covers the period (period <= key <
     * endperiod) and whose account type is standard cost, narrowed by range and organization when
     * those are given. With more than one materialFrom entry, materials must match those ids
     * exactly; with exactly one, that material's number is a lower bound. materialTo's number is
     * an upper bound, so from A to C keeps numbers between them inclusive.
     */
    private Set<Long> getMaterialIdsSet(DynamicObject costAccount, Set<Long> calrangeIds, Set<Long> storageOrgIds, int periodNumber, DynamicObjectCollection materialFrom, DynamicObject materialTo) {
        Set<Long> materialIdsSet = new HashSet<>();
        //从存货余额表中获取物料
        QFilter filter = new QFilter("costaccount", "=", costAccount.getPkValue());
        filter.and("endperiod", ">", periodNumber);
        filter.and("period", "<=", periodNumber);
        filter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        if(calrangeIds != null && calrangeIds.size() > 0){
            filter.and("calrange", "in", calrangeIds);
        }
        if(storageOrgIds != null && storageOrgIds.size() > 0){
            filter.and("storageorgunit", "in", storageOrgIds);
        }

        if (materialFrom != null && !materialFrom.isEmpty()) {
            if (materialFrom.size() > 1) {//多个物料时按ID过滤
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFromRow : materialFrom) {
                    materialSet.add(materialFromRow.getDynamicObject("fbasedataid").getLong("id"));
                }
                filter.and("material.id", "in", materialSet);
            } else if (materialFrom.size() == 1) {
                filter.and("material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        if (materialTo != null) {
            filter.and("material.number", "<=", materialTo.getString("number"));
        }
        // A material can appear on many balance rows, and the set keeps each id once; an empty set
        // is returned when nothing matches.
        try (DataSet balanceDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "material", filter.toArray(), null)) {
            for (Row row : balanceDS) {
                materialIdsSet.add(row.getLong("material"));
            }
        }
        return materialIdsSet;
    }


}
