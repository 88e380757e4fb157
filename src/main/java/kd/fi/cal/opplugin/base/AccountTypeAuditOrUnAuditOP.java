/*
 * Audits and unaudits account-type settings by writing an account-type value onto every affected
 * material of the setting's calculation range, then re-sorting bills for its cost account. Each
 * entry's materials come either from its own material or from every material under its material
 * group's long number. Audit writes each entry's own value, while unaudit writes the calrange's
 * value to all collected materials at once. Both paths call the stop-sync setting helper with true
 * before the work and with false in a finally block for the cost account's calorg. The getter and
 * writeBackBill hooks let subclasses change which value is written and where.
 */
package kd.fi.cal.opplugin.base;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.MaterialHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.opplugin.validator.MatAccountAndDimValidator;

public class AccountTypeAuditOrUnAuditOP extends CalBaseAuditOrUnAuditOP {


    /**
     * Description： 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The operation type comes from the operation metadata, so MatAccountAndDimValidator is
        // added only for audit and unaudit operations.
        String key = (String)operateMeta.get("type");
        if("audit".equals(key) || "unaudit".equals(key)){
            e.addValidator(new MatAccountAndDimValidator());
        }
    }

    /**
     * Description： 按操作类型执行审核或反审核处理
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        final String key = e.getOperationKey();
        DynamicObject[] infos = e.getDataEntities();

        // Each entity is processed on its own, and any other operation key falls through to the
        // base class unchanged.
        for (DynamicObject info : infos) {
            // 反审核逻辑
            if("unaudit".equals(key)){
                doUnAudit(info);
            }else if("audit".equals(key)){
                doAudit(info);
            }
        }
        super.endOperationTransaction(e);
    }

    /**
     * Description： 设置科目类型逻辑 审核
     */
    public void doAudit(DynamicObject info){
        DynamicObject calRange = info.getDynamicObject("calrange");
        DynamicObject costAccount = calRange.getDynamicObject("costaccount");
        // The cost account is reloaded from cache by its primary key, and the loaded object is the
        // source of the id and calorg used below.
        costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccount.getPkValue(),
            "cal_bd_costaccount");

        DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");

        Set<Long> calOrgIdSet = new HashSet<>(1);
        calOrgIdSet.add(costAccount.getDynamicObject("calorg").getLong("id"));
        StopSyncSettingModifyHelper helper= new StopSyncSettingModifyHelper();
        // The true flag is set before any write. The matching false call sits in finally, so every
        // path past this line clears it again.
        helper.modifySetting(calOrgIdSet,null,null,null,new HashSet<>(),true, TimeServiceHelper.now());
        boolean needNewTx = false;

        try {
            //更新序时簿物料科目类型
            Set<Long> totalMaterialSet = new HashSet<>(16);
            for(DynamicObject entry : coll){

                DynamicObject material = entry.getDynamicObject("material");
                // Each entry gets its own set so writeBackBill pairs those materials with that
                // entry's value, while totalMaterialSet gathers all of them for the sort check.
                Set<Long> materialSet = new HashSet<>();
                if(material != null) {
                    materialSet.add(material.getLong("id"));
                }
                else {
                    //按物料分类设置
                    DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                    // An entry without a material is expected to carry a material group, and
                    // getString on a null group would throw here.
                    String groupLongNumber = materialGroup.getString("longnumber");
                    materialSet.addAll(MaterialHelper.getAllMaterialByMaterialGroup(groupLongNumber));
                }
                totalMaterialSet.addAll(materialSet);
                //更新序时簿物料科目类型
                writeBackBill(costAccount.getLong("id"),calRange.getLong("id"), materialSet , getMainValueByEntry(entry));

            }
            // Under the new group model, sorting is queued asynchronously for the cost account
            // with no existence check. Otherwise a rebuild runs only if some cal_sortresult row
            // matches this range and these materials.
            if (AcctGroupModelHelper.isNewGroupModel()) {
                AutoSortServic sortService = new AutoSortServic();
                Set<Long> acctIds = Collections.singleton(costAccount.getLong("id"));
                try(TraceSpan span = Tracer.create("sortByAcctIds","sortByAcctIds")) {
                    sortService.sortByAsyncByAccountId(acctIds);
                }
            }else{
                //物料单据排序
                QFilter sortFilter = new QFilter("calrange","=",calRange.getLong("id"));
                sortFilter = sortFilter.and("material","in",totalMaterialSet);
                boolean billExist = QueryServiceHelper.exists("cal_sortresult",sortFilter.toArray());

                if (billExist) {
                    String desc = ResManager.loadKDString("物料计价方法设置审核","AccountTypeAuditOrUnAuditOP_1","fi-cal-opplugin",new Object[0]);
                    AutoSortHelperNew autoSortHelperNew = new AutoSortHelperNew();
                    autoSortHelperNew.rebuildAllSortResultByCostAccounts(Collections.singleton(costAccount.getLong("id")),desc);
                }
            }

        }catch(Throwable e) {
            // The flag makes finally reset the setting in its own transaction, and the error is
            // rethrown unchanged.
            needNewTx = true;
            throw e;
        }finally {
            if ( needNewTx ) {
                // A requiresNew transaction lets the reset commit on its own even though the
                // surrounding transaction fails with the rethrown error.
                try(TXHandle tx = TX.requiresNew()) {
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), false, TimeServiceHelper.now());
                }
            }else{
                new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet,null,null,null,new HashSet<>(),false, TimeServiceHelper.now());
            }
        }

    }

    /**
     * Description： 设置科目类型逻辑 反审核
     */
    public void doUnAudit(DynamicObject info){
        DynamicObject calRange = info.getDynamicObject("calrange");
        DynamicObject costAccount = calRange.getDynamicObject("costaccount");
        costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccount.getPkValue(),
            "cal_bd_costaccount");
        DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");


        //更新序时簿物料科目类型
        Set<Long> materialSet = new HashSet<>();
        // One shared set suffices here because unaudit writes a single calrange value to every
        // collected material.
        for(DynamicObject entry : coll){

            DynamicObject material = entry.getDynamicObject("material");
            if(material != null) {
                materialSet.add(material.getLong("id"));
            }
            else {
                //按物料分类设置
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                String groupLongNumber = materialGroup.getString("longnumber");
                materialSet.addAll(MaterialHelper.getAllMaterialByMaterialGroup(groupLongNumber));
            }
        }
        Set<Long> calOrgIdSet = new HashSet<>(1);
        calOrgIdSet.add(costAccount.getDynamicObject("calorg").getLong("id"));
        StopSyncSettingModifyHelper helper= new StopSyncSettingModifyHelper();
        helper.modifySetting(calOrgIdSet,null,null,null,new HashSet<>(),true, TimeServiceHelper.now());
        boolean needNewTx = false;
        try {
            //更新序时簿物料科目类型
            writeBackBill(costAccount.getLong("id"),calRange.getLong("id"), materialSet , getMainValueByCalrange(calRange));

            //物料单据排序
            QFilter sortFilter = new QFilter("calrange","=",calRange.getLong("id"));
            // Unaudit always takes the sort-result path, with no check for the new group model.
            sortFilter = sortFilter.and("material","in",materialSet);
            boolean billExist = QueryServiceHelper.exists("cal_sortresult",sortFilter.toArray());

            if (billExist) {
                String desc = ResManager.loadKDString("物料计价方法设置反审核","AccountTypeAuditOrUnAuditOP_0","fi-cal-opplugin",new Object[0]);
                AutoSortHelperNew autoSortHelperNew = new AutoSortHelperNew();
                autoSortHelperNew.rebuildAllSortResultByCostAccounts(Collections.singleton(costAccount.getLong("id")),desc);
            }
        }catch(Throwable e) {
            needNewTx = true;
            throw e;
        }finally {
            if ( needNewTx ) {
                try(TXHandle tx = TX.requiresNew()) {
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), false, TimeServiceHelper.now());
                }
            }else{
                new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet,null,null,null,new HashSet<>(),false, TimeServiceHelper.now());
            }
        }

    }

    /**
     * Description： 添加属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys supply what audit and unaudit read: the range and cost account ids, calorg,
        // entry materials, group long numbers and both accounttype fields.
        e.getFieldKeys().add("calrange");
        e.getFieldKeys().add("calrange.costaccount");
        e.getFieldKeys().add("calrange.costaccount.calorg");
        e.getFieldKeys().add("calrange.accounttype");
        e.getFieldKeys().add("calrange.caldimension");
        e.getFieldKeys().add("entry.id");
        e.getFieldKeys().add("entry.material");
        e.getFieldKeys().add("entry.materialgroup");
        e.getFieldKeys().add("entry.materialgroup.longnumber");
        e.getFieldKeys().add("entry.accounttype");
        super.onPreparePropertys(e);
    }

    /**
     * Subclasses can override this to write back a different entry field.
     */
    protected Object getMainValueByEntry(DynamicObject entry){
        return entry.getString("accounttype");
    }

    protected Object getMainValueByCalrange(DynamicObject calRange) {
        return calRange.getString("accounttype");
    }

    protected void writeBackBill(long costAccountId,long calRangeId, Set<Long> materialSet, Object mainValue) {
        // mainValue is cast to String, so any override of the two getters must return a String or
        // null.
        WriteBackCostRecordAccTypeHelper.writeBack4AccountTypeChanged(costAccountId, calRangeId, materialSet,(String)mainValue);
    }
}
