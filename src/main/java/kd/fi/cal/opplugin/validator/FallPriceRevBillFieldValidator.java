/*
 * Removes every entry whose current-period reversal amount (curperiodrushamount) is zero, changing
 * each bill's entry collection in place. It then flags any bill left with no entries.
 */
package kd.fi.cal.opplugin.validator;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 跌价计提单和冲回单主表字段校验器
 */
public class FallPriceRevBillFieldValidator extends AbstractValidator {

    private static final String entry = "entry";

    @Override
    public void validate() {
        for (ExtendedDataEntity billInfo : dataEntities) {
            removeEntry(billInfo);
        }
    }

    private void removeEntry(ExtendedDataEntity billInfo) {
        DynamicObject bill = billInfo.getDataEntity();
        //移除本期冲回金额为零的物料明细。
        DynamicObjectCollection entryInfos = bill.getDynamicObjectCollection(entry);
        BigDecimal rushAmount = BigDecimal.ZERO;
        Iterator<DynamicObject> entryIter = entryInfos.iterator();
        // Removing through the iterator avoids ConcurrentModificationException while walking the
        // collection.
        while (entryIter.hasNext()) {
            DynamicObject entryInfo = entryIter.next();
            rushAmount = entryInfo.getBigDecimal("curperiodrushamount");
            // compareTo ignores scale, so 0.00 also counts as zero and is removed.
            if (rushAmount.compareTo(BigDecimal.ZERO) == 0) {
                entryIter.remove();
            }
        }
        // The collection is read again after removal, and an empty one means every entry had a
        // zero amount.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);
        //若移除后的明细为空，报错提示
        if (entrys.size() == 0) {
            addErrorMessage(billInfo, ResManager.loadKDString("物料明细需要至少有一条本期冲回金额不为零的分录。",
                    "FallPriceRevBillFieldValidator_0", "fi-cal-opplugin"));
            return;
        }
    }
}
