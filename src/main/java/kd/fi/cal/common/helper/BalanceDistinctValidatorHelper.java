package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the balance rows ({@code cal_balance}) of cost accounts distinct by their dimensions.
 * Opening rows (period 0) with the same dimensions are merged into one; rows of one period that
 * still share their dimensions are refused.
 */
public class BalanceDistinctValidatorHelper {

    private static final String BALANCE = "cal_balance";

    private final Set<Long> costAccountIds;

    public BalanceDistinctValidatorHelper(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    /**
     * Merges the opening rows of the same dimensions: the first keeps the sums of every quantity
     * and amount, the others are deleted.
     */
    public void mergeDuplicateDimensions() {
        Map<String, DynamicObject> firsts = new HashMap<>(16);
        Set<DynamicObject> merged = new LinkedHashSet<>(16);
        List<Object> removed = new ArrayList<>(16);
        // Only opening rows (period 0) are merged; other periods are only checked by
        // distinctValidator.
        for (DynamicObject balance : load(new QFilter("period", "=", 0))) {
            // The row is its own head: its cost account and all dimensions are read from it.
            DynamicObject first = firsts.putIfAbsent(CalBalanceModelHelper.getDimKey(balance, balance), balance);
            if (first == null) {
                continue;
            }
            for (IDataEntityProperty p : balance.getDataEntityType().getProperties()) {
                // Every decimal field is summed, quantities and amounts alike: quantities 3 and 2
                // leave 5 on the first row. Other fields keep the first row's values.
                if (p instanceof DecimalProp) {
                    first.set(p.getName(), first.getBigDecimal(p.getName()).add(balance.getBigDecimal(p.getName())));
                }
            }
            // A set, so a first row merged with several others is saved once.
            merged.add(first);
            removed.add(balance.getPkValue());
        }
        // The summed rows are saved before the others are deleted; nothing is written when no row
        // repeats.
        if (!removed.isEmpty()) {
            SaveServiceHelper.save(merged.toArray(new DynamicObject[0]));
            DeleteServiceHelper.delete(BALANCE, new QFilter("id", "in", removed).toArray());
        }
    }

    /** Throws when two rows of one period have the same cost account and dimensions. */
    public void distinctValidator() {
        Set<String> keys = new HashSet<>(16);
        for (DynamicObject balance : load(null)) {
            // The period is in the key, so the same dimensions in different periods pass; the
            // first repeat throws, naming its cost account.
            if (!keys.add(balance.getInt("period") + "#" + CalBalanceModelHelper.getDimKey(balance, balance))) {
                throw new KDBizException(String.format(ResManager.loadKDString("成本账簿“%1$s”的余额存在维度重复的数据。",
                        "BalanceDistinctValidatorHelper_0", "fi-cal-common"), balance.getString("costaccount.name")));
            }
        }
    }

    private DynamicObject[] load(QFilter filter) {
        // distinctValidator passes a null filter here to load every period of the accounts.
        QFilter accounts = new QFilter("costaccount", "in", costAccountIds);
        // Every field is loaded so the merge can sum all decimal fields and save whole rows.
        String fields = String.join(",", MetadataServiceHelper.getDataEntityType(BALANCE).getAllFields().keySet());
        return BusinessDataServiceHelper.load(BALANCE, fields, new QFilter[] {accounts, filter});
    }
}
