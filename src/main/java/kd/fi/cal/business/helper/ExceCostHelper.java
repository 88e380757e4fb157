package kd.fi.cal.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Data sets of the exception-cost check: balance rows, and the end-balance adjust bills already
 * made ("exported") for balance dimensions. The balance is {@code cal_bal} in the new model and
 * {@code cal_balance} in the old one. This smallest form keeps no cost-element split of the
 * balance rows: the cost-element flag names their end fields the old way and takes the adjust
 * bills' margin per cost-element row.
 */
public class ExceCostHelper {
    private static final String ALGO_KEY = ExceCostHelper.class.getName();

    /** The balance dimension fields, each with the prefix; with the flag the cost elements follow. */
    public static Set<String> getBalDimFields(String prefix, boolean withCostElement) {
        // The order follows the dimension list, so the selected columns come in that order; a
        // field repeated in the list appears once.
        Set<String> fields = new LinkedHashSet<>(16);
        for (String field : CalBalanceModelHelper.getDimFieldList(withCostElement)) {
            fields.add(prefix + field);
        }
        return fields;
    }

    /** The balance rows of the filter: id, the dimension fields and the end quantity and cost. */
    public static DataSet buildBalanceData(QFilter balFilter, boolean costElement) {
        // The dimension columns never include cost elements, whatever costElement is. The flag
        // only picks the end column names.
        return balanceDataSet(costElement, balFilter, CalBalanceModelHelper.isNewBalance(), true);
    }

    /**
     * The balance rows of the filter: id and the end quantity and cost, named periodendqty and
     * periodendactualcost in the old model or with cost elements, else baseqty_bal and actualcost_bal.
     */
    public static DataSet getCalBal_balanceDataSet(boolean costElement, QFilter filter, boolean isNewBalance) {
        return balanceDataSet(costElement, filter, isNewBalance, false);
    }

    private static DataSet balanceDataSet(boolean costElement, QFilter filter, boolean isNewBalance,
        boolean withDims) {
        List<String> fields = new ArrayList<>(Arrays.asList("id"));
        if (withDims) {
            fields.addAll(getBalDimFields("", false));
        }
        // In the new model, the columns are aliased to the old names with cost elements on. For
        // example, the new model without cost elements yields baseqty_bal and actualcost_bal, and
        // with them yields periodendqty and periodendactualcost.
        boolean oldNames = !isNewBalance || costElement;
        if (isNewBalance) {
            fields.add("baseqty_bal" + (oldNames ? " periodendqty" : ""));
            fields.add("actualcost_bal" + (oldNames ? " periodendactualcost" : ""));
        } else {
            fields.add("periodendqty");
            fields.add("periodendactualcost");
        }
        return QueryServiceHelper.queryDataSet(ALGO_KEY, isNewBalance ? "cal_bal" : "cal_balance",
            String.join(",", fields), new QFilter[] {filter}, null);
    }

    /**
     * The entries of end-balance adjust bills of the cost account (and period, when given) that pass
     * the filters, by dimension: the dimension fields, costadjustbillid, costadjustbillno,
     * exportflag, exportflagbak and margin (the entry's adjustamt). With {@code auditedOnly}, only
     * audited bills count.
     */
    public static DataSet createCostAdjust_matched_BALEND(boolean costElement, Set<String> dims,
        QFilter[] adjFilters, Long costAccountId, Long periodId, boolean auditedOnly) {
        List<String> fields = new ArrayList<>(16);
        for (String dim : dims) {
            // Each dimension is read from the entry and aliased to its bare name, so it matches
            // the balance rows' column names.
            fields.add("entryentity." + dim + " " + dim);
        }
        fields.addAll(Arrays.asList("id costadjustbillid", "billno costadjustbillno",
            "entryentity.exportflag exportflag", "entryentity.exportflagbak exportflagbak",
            "entryentity." + (costElement ? "subentryentity.sub_adjustamt" : "adjustamt") + " margin"));
        List<QFilter> filters = new ArrayList<>(Arrays.asList(adjFilters));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));
        // A null period keeps the bills of all periods of the account.
        if (periodId != null) {
            filters.add(new QFilter("period", "=", periodId));
        }
        if (auditedOnly) {
            // Status C is audited; without auditedOnly, bills of any status count.
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        return QueryServiceHelper.queryDataSet(ALGO_KEY, "cal_costadjust_subentity", String.join(",", fields),
            filters.toArray(new QFilter[0]), null);
    }
}
