/*
 * Checks that each entry of a price-drop provision or reversal bill has a dimension key not
 * already used in the same period by another such bill. The validate method gathers the batch's
 * period, org and cost account ids and reads the dimension field names from the combo items of the
 * setting entity. getPeriodDimensionMap then loads stored provision and reversal bills into a map
 * of period to key to bill ids. validateUnqueDimension builds the same key for every entry in the
 * batch and checks it against that map. It also adds each accepted id to the map, so two bills in
 * one batch that share a key are caught as well.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 跌价计提单和冲回单维度唯一性校验器
 */
public class FallPriceRevBillDimValidator extends AbstractValidator {
    
    private static final String entry = "entry";
    private static final String set_dimension = "setdimension";

    /**
     * Checks that no two price-drop provision or reversal bills in the same period share the same
     * dimension key. The key is org, cost account, material, material group, inventory age range,
     * expiry range and every setting dimension.
     */
    public void validate(){
        // The three sets are sized to the batch and become the IN filters of the stored-bill
        // query.
        Set<Long> periodSet = new HashSet<>(dataEntities.length);
        Set<Long> orgSet = new HashSet<>(dataEntities.length);
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity billInfo : dataEntities){
            DynamicObject bill = billInfo.getDataEntity();
            periodSet.add(bill.getLong("periodid.id"));
            orgSet.add(bill.getLong("org_id"));
            costAccountSet.add(bill.getLong("costaccount_id"));
        }
        //动态获取所有维度+物料组合的维度信息。
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        // The cast assumes setdimension is a multi-select combo field, and a field of any other
        // type throws ClassCastException here. Each combo item's value is used both as the name of
        // an entry field and as its alias.
        List<ValueMapItem> setDimensions = ((MulComboProp)dataEntityType.getAllFields().get(set_dimension)).getComboItems();
        Set<String> dims = new HashSet<>(setDimensions.size());
        Set<String> entryDims = new HashSet<>(setDimensions.size());
        String fieldValue = "";
        for (ValueMapItem dim : setDimensions){
            fieldValue = dim.getValue();
            // The item whose value is "x" is kept out of both the key and the select list.
            if ("x".equals(fieldValue)){
                continue;
            }
            dims.add(fieldValue);
            // Aliasing each entry field to its bare name lets getPeriodDimensionMap read it with
            // row.get(dim).
            entryDims.add("entry." + fieldValue + " as " + fieldValue);
        }
        // The map built here is then extended in place by validateUnqueDimension with the ids of
        // batch bills.
        Map<Long, Map<String, Set<Object>>> periodDimensionMap = getPeriodDimensionMap(periodSet, dims, entryDims, orgSet, costAccountSet);
        validateUnqueDimension(periodDimensionMap,dims);
    }

    /**
     * Queries stored provision and reversal bills in the batch's periods and unions the two result
     * sets. Each entry row becomes one key string, and the result maps period id to key to the ids
     * of the bills holding that key. Several entries of one bill with the same key add the bill id
     * only once.
     */
    private Map<Long, Map<String, Set<Object>>> getPeriodDimensionMap(Set<Long> periodSet, Set<String> dims, Set<String> entryDims, Set<Long> orgSet, Set<Long> costAccountSet) {
        String entryDimSelects = StringUtils.join(entryDims.toArray(new String[entryDims.size()]), ",");
        Map<Long, Map<String, Set<Object>>> periodDimensionMap = new HashMap<>(periodSet.size());
        // The period filter always applies, while the org and cost account filters narrow the
        // query only when their sets have values.
        QFilter qFilter = new QFilter("periodid", QCP.in,periodSet);
        if (!orgSet.isEmpty()){
            qFilter.and("org", QCP.in, orgSet);
        }
        if (!costAccountSet.isEmpty()){
            qFilter.and("costaccount", QCP.in, costAccountSet);
        }
        String field = "id,org,costaccount,periodid.id as periodid,entry.materialgroup.id as materialgroup," +
                "entry.invagefrom as invagefrom,entry.invageto as invageto," +
                "entry.expirydatefrom expirydatefrom,entry.expirydateto expirydateto," +
                "entry.material.id as material,"+entryDimSelects;
        // Both queries use the same field list, which the union needs, and try-with-resources
        // closes all three data sets.
        try (DataSet provDataSet = QueryServiceHelper.queryDataSet(getClass() + "getPeriodDimensionMap(A)", "cal_price_provbill", field, qFilter.toArray(), null);
             DataSet revDataSet = QueryServiceHelper.queryDataSet(getClass() + "getPeriodDimensionMap(B)", "cal_price_revbill", field, qFilter.toArray(), null);
             DataSet allDataSet = provDataSet.union(revDataSet)){
            StringBuilder valueBuilder = new StringBuilder();
            long org = 0, costAccount = 0, periodid = 0, material = 0;
            int invagefrom = 0, invageto = 0;
            for (Row row : allDataSet){
                //组装跌价计提单所有维度
                valueBuilder.setLength(0);
                org = row.getLong("org");
                costAccount = row.getLong("costaccount");
                periodid = row.getLong("periodid");
                material = row.getLong("material");
                invagefrom = row.getInteger("invagefrom");
                invageto = row.getInteger("invageto");
                int expiryDateFrom = row.getInteger("expirydatefrom");
                int expiryDateTo = row.getInteger("expirydateto");
                // The key format must match the one in validateUnqueDimension field for field. For
                // example, org 1, cost account 2, material 3, no group, age 0 to 30, expiry 0 to 0
                // and one dimension value 5 give "1,2,3,0,0,30,0,0,5,".
                valueBuilder.append(org).append(',').append(costAccount).append(',').append(material).append(',')
                        .append(row.getLong("materialgroup")).append(',')
                        .append(invagefrom).append(',').append(invageto).append(',')
                        .append(expiryDateFrom).append(',').append(expiryDateTo).append(',');
                // The key lists dimension values in the iteration order of dims.
                // validateUnqueDimension receives the same set instance, so both keys put their
                // dimension values in the same order.
                for (String dim : dims){
                    valueBuilder.append((Object) row.get(dim));
                    valueBuilder.append(',');
                }
                //确定是否重复数据
                periodDimensionMap.putIfAbsent(periodid, new HashMap<>(16));
                Map<String, Set<Object>> stringSetMap = periodDimensionMap.get(periodid);
                Set<Object> ids = stringSetMap.computeIfAbsent(valueBuilder.toString(), k -> new HashSet<>(16));
                ids.add(row.getLong("id"));
            }
        }
        return periodDimensionMap;
    }
    
    /**
     * Turns an entry field into its key text: null becomes "0", a referenced object becomes its
     * primary key, and any other value uses toString. For example, a reference whose primary key
     * is 5 gives "5".
     */
    private String getFieldValue(DynamicObject obj,String field){
        Object value = obj.get(field);
        String fieldValue;
        if (value == null){
            fieldValue = "0";
        }else if (value instanceof DynamicObject){
            obj = ((DynamicObject)value);
            fieldValue = obj.getPkValue().toString();
        }else{
            fieldValue = value.toString();
        }
        return fieldValue;
    }

    /**
     * For each entry of each batch bill, builds the key and compares it with the ids already
     * recorded for that period. An entry fails when any other bill holds the key. When the key is
     * free, the bill's id is recorded, so later entries and bills in the batch see it. A bill gets
     * one error for each clashing entry.
     */
    private void validateUnqueDimension(Map<Long, Map<String, Set<Object>>> periodDimensionMap, Set<String> dims) {
        long org = 0,costAccount = 0,periodid = 0, material = 0;
        int invagefrom = 0, invageto = 0;
        StringBuilder sBuilder = new StringBuilder();
        String sbString = "";
        for (ExtendedDataEntity billInfo : dataEntities){
            DynamicObject bill = billInfo.getDataEntity();
            periodid = bill.getLong("periodid.id");
            org = bill.getLong("org_id");
            costAccount = bill.getLong("costaccount_id");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);
            // A stored bill is identified by its primary key.
            Object id = bill.getPkValue();
            for (DynamicObject entryInfo : entrys){
                sBuilder.setLength(0);
                material = entryInfo.getLong("material.id");
                invagefrom = entryInfo.getInt("invagefrom");
                invageto = entryInfo.getInt("invageto");
                int expiryDateFrom = entryInfo.getInt("expirydatefrom");
                int expiryDateTo = entryInfo.getInt("expirydateto");
                sBuilder.append(org).append(',').append(costAccount).append(',').append(material).append(',')
                        .append(entryInfo.getLong("materialgroup.id")).append(',')
                        .append(invagefrom).append(',').append(invageto).append(',')
                        .append(expiryDateFrom).append(',').append(expiryDateTo).append(',');
                for (String dim : dims){
                    sBuilder.append(getFieldValue(entryInfo,dim));
                    sBuilder.append(',');
                }
                sbString = sBuilder.toString();
                periodDimensionMap.putIfAbsent(periodid, new HashMap<>(16));
                Map<String, Set<Object>> stringSetMap = periodDimensionMap.get(periodid);
                Set<Object> existIds = stringSetMap.computeIfAbsent(sbString, k -> new HashSet<>(16));
                // A bill not yet saved has no stored primary key, so its index in the batch serves
                // as its id.
                if (!bill.getDataEntityState().getFromDatabase()){
                    id = billInfo.getDataEntityIndex();
                }
                // The key is held only by this bill, either a stored bill that is being saved
                // again or an earlier entry of the same bill. For example, when the set is {100}
                // and the bill's id is 100, the entry passes without changes.
                boolean onlySelf = existIds.size() == 1 && (existIds.contains(id));
                if (onlySelf){
                    continue;
                }
                // The id is not added after an error, so the set keeps only the ids that first
                // took the key.
                if(!existIds.isEmpty()) {
                    addErrorMessage(billInfo, ResManager.loadKDString("当期的计提单和冲回单中存在相同的物料/物料分类+设置维度。",
                                                                "FallPriceRevBillDimValidator_0", "fi-cal-opplugin"));
                    continue;
                }
                // For example, new bills at indexes 0 and 1 share key K. Bill 0 stores 0 here,
                // then bill 1 finds {0}, which is not only itself, and gets the error.
                existIds.add(id);
            }
        }
    }
}
