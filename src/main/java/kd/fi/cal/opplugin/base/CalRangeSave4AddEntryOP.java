/*
 * Saves a calculation range when entries are appended. When the cost account already has a range
 * with no entry rows, it also passes the newly added rows to cost-record write-back and to
 * re-sorting. onPreparePropertys loads every field of cal_bd_calrange so the transaction handler
 * can read the cost account and copy the whole bill. endOperationTransaction stamps the modifier
 * and the time, then saves. Write-back and sorting run only when new rows exist, inside a
 * stop-sync window that modifySetting opens and closes.
 */
package kd.fi.cal.opplugin.base;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.opplugin.validator.CalRangeDuplicateValidator;

public class CalRangeSave4AddEntryOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field is requested because endOperationTransaction reads costaccount.calorg and
        // copies all properties into a new object.
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType("cal_bd_calrange");
        e.getFieldKeys().addAll(bizEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalRangeDuplicateValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the first data entity of the operation is handled here.
        DynamicObject info = e.getDataEntities()[0];
        Set<Long> calOrgIdSet = new HashSet<>(1);
        calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
        info.set("modifier_id", Long.valueOf(RequestContext.get().getUserId()));
        info.set("modifytime", TimeServiceHelper.now());
        // The extra processing runs only if some range of this cost account has an empty entry
        // collection; otherwise the bill is simply saved.
        if (existNullEntryRange(info.getDynamicObject("costaccount").getLong("id"))) {
            DynamicObject copyInfo = BusinessDataServiceHelper.newDynamicObject("cal_bd_calrange");
            // The copy lets the entry collection be replaced below without touching info, which is
            // saved with all its rows.
            DynamicObjectUtils.copyProperties(copyInfo,info,null,null,true);
            DynamicObjectCollection entrys = copyInfo.getDynamicObjectCollection("entry");
            DynamicObjectCollection newEntrys = new DynamicObjectCollection();
            Iterator<DynamicObject> it  = entrys.iterator();
            while (it.hasNext()) {
                DynamicObject entry = it.next();
                // An id of 0 marks an entry not yet stored, so only rows added in this operation
                // are kept; they are selected before info is saved.
                if (entry.getLong("id")==0) {
                    newEntrys.add(entry);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{info});

            // With no new rows there is nothing to write back or sort, so the stop-sync window is
            // never opened.
            if (newEntrys.isEmpty()) {
                return;
            }

            try {
                // Turns the stop-sync flag on for the account's calorg; the finally block turns it
                // off again even when write-back or sorting throws.
                new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,new HashSet<>(),true,TimeServiceHelper.now() );

                // 写入临时复制对象专用业务字段
                copyInfo.set("entry",newEntrys);
                WriteBackCostRecordAccTypeHelper.writeBackByCalRangeBasisField(copyInfo);

                // 新规则异步触发分组重计算
                if (AcctGroupModelHelper.isNewGroupModel()){
                    AutoSortServic sortService = new AutoSortServic();
                    try(TraceSpan span = Tracer.create("sortByAcctIds","sortByAcctIds")){
                        sortService.sortByAsyncByAccountId(Collections.singleton(info.getDynamicObject("costaccount").getLong("id")));
                    }
                }else {
                    AutoSortHelperNew sortHelper = new AutoSortHelperNew();
                    String desc = ResManager.loadKDString("核算范围追加分录", "CalRangeSave4AddEntryOP_0", "fi-cal-opplugin");
                    sortHelper.rebuildAllSortResultByCostAccounts(Collections.singleton(info.getDynamicObject("costaccount").getLong("id")), desc);
                }
            } finally {
                new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,new HashSet<>(),false,TimeServiceHelper.now() );
            }


        } else {
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
    }

    /**
     * Loads every range of the cost account with only its entry ids and returns true at the first
     * range whose entry collection is empty; it returns false when no range exists or none is
     * empty.
     */
    private boolean existNullEntryRange(long costAccountId) {
        QFilter q = new QFilter("costaccount", "=", costAccountId);
        DynamicObject[] calRangeInfos = BusinessDataServiceHelper.load("cal_bd_calrange", "id,entry.id", q.toArray());

        for (DynamicObject calRangeInfo : calRangeInfos) {
            if (calRangeInfo.getDynamicObjectCollection("entry").isEmpty()) {
                return true;
            }
        }

        return false;
    }
}
