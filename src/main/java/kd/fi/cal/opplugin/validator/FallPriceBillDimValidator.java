/*
 * Rejects fall-price provision bills whose entry dimensions repeat, either against stored
 * provision bills of the same org, cost account and period, or against another entry of the same
 * bill. getCheckDulDs loads the stored provision entries, builds rows in the same shape from the
 * submitted entries, and joins the two on every column except index, seq and billno. validate
 * groups the matches by bill index and entry seq into one message per bill, then calls
 * checkWareDulInBIll, which compares entries within each bill by a text key. Both paths take their
 * dimension list from getDims, so adding a setdimension combo item widens every comparison.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FallPriceBillDimValidator extends AbstractValidator {



    //需要检查的计提周期
    private int curPeriodNumber = 0;

    /**
     * 维度重复性检查：检查分录维度是否与其他计提单重复，以及单据内分录维度是否重复，
     * 输出格式为：第N行与计提单“XX”存在相同维度。
     */
    @Override
    public void validate() {
        // Maps bill index to entry seq to the number of the first stored bill found to clash;
        // putIfAbsent keeps only that first number, so an entry matching several stored bills is
        // reported once.
        Map<Integer, Map<Integer, String>> indexDulBillsMap = new HashMap<>(16);

        DataSet billDs = getCheckDulDs();
        try {
            for (Row row : billDs) {
                // index holds the bill's position in dataEntities, set when the submitted rows are
                // built, so it can pick the entity directly below.
                Integer index = row.getInteger("index");
                Integer seq = row.getInteger("seq");
                indexDulBillsMap.putIfAbsent(index, new HashMap<>(16));
                Map<Integer, String> seqDulBillsMap = indexDulBillsMap.get(index);
                seqDulBillsMap.putIfAbsent(seq, row.getString("dbbillno"));
            }
        } finally {
            if (billDs != null) {
                billDs.close();
            }
        }

        for (Map.Entry<Integer, Map<Integer, String>> indexEntry : indexDulBillsMap.entrySet()) {
            // Each clashing entry adds one sentence, and the sentences are joined into a single
            // error per bill; e.g. seq 2 and seq 5 both clashing give two sentences in one
            // message.
            StringBuilder msgSb = new StringBuilder();
            String msgFmt = ResManager.loadKDString("第%1$s行与计提单“%2$s”存在相同维度，请确认。", "FallPriceBillDimValidator_0",
                "fi-cal-opplugin");

            for (Map.Entry<Integer, String> seqEntry : indexEntry.getValue().entrySet()) {
                msgSb.append(String.format(msgFmt, seqEntry.getKey(), StringUtils.join(new String[]{seqEntry.getValue()})));
            }
            addErrorMessage(dataEntities[indexEntry.getKey()], msgSb.toString());
        }

        //检查单据内维度重复性
        checkWareDulInBIll();

    }

    /**
     * 检查单据内分录维度重复
     */
    private void checkWareDulInBIll(){
        // Each bill is checked on its own, so the same dimensions in two different submitted bills
        // are not reported by this loop.
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject billDyc = billInfo.getDataEntity();
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entry");
            Map<String, Integer> record = new HashMap<>();
            List<String> dims = new ArrayList<>(16);
            List<String> entryDims = new ArrayList<>(16);
            // The dimension list is rebuilt for each bill; only dims is used here, and the fixed
            // fields are appended after the setting dimensions.
            getDims(dims, entryDims);
            dims.add("material");
            dims.add("materialgroup");
            dims.add("warehousegroup");
            dims.add("invagefrom");
            dims.add("invageto");
            dims.add("expirydatefrom");
            dims.add("expirydateto");
            //单据内数据重复时，后续都报错
            int rowCount = 0;
            for (DynamicObject entryDyc : entryDycs) {
                // rowCount counts from 1, so it matches the row numbers shown to the user.
                rowCount++;
                StringBuilder dimKeySb = new StringBuilder();
                for (String dim : dims) {
                    Object dimValue = entryDyc.get(dim);
                    if(dimValue instanceof DynamicObject){
                        // Basedata values are reduced to their primary key, so two entries
                        // pointing to the same record give the same key text; a null value is
                        // appended as the text null.
                        dimValue = ((DynamicObject) dimValue).getPkValue();
                    }
                    dimKeySb.append(dimValue);
                    dimKeySb.append(',');
                }

                String key = dimKeySb.toString();
                // The first row with a key stays in record, so each later copy is reported against
                // that first row; e.g. rows 1, 3 and 4 equal give the messages 1-3 and 1-4.
                if (record.containsKey(key)){
                    addErrorMessage(billInfo,String.format(
                        ResManager.loadKDString("第%1$s行与第%2$s行维度重复， 请确认。", "FallPriceDimValidator_5",
                            "fi-cal-opplugin"), record.get(key), rowCount));
                } else {
                    record.put(key, rowCount);
                }


            }
        }
    }


    /**
     * 检查单据内维度是否与历史单据重复
     */
    private DataSet getCheckDulDs() {

        List<String> dims =  new ArrayList<>(16);
        List<String> entryDims =  new ArrayList<>(16);
        // getDims fills dims and entryDims in the same order, so the select columns appended after
        // the fixed ones line up with the values added from dims for each entry.
        getDims(dims, entryDims);

        Set<Object> calOrgs = new HashSet<>(16);
        Set<Object> accts = new HashSet<>(16);

        // The period to check is the period of the first bill.
        curPeriodNumber = dataEntities.length == 0 ? 0 : dataEntities[0].getDataEntity().getInt("period");
        // The org and cost account ids of the bills in that period form the in-filters of the
        // query; bills missing either field are ignored here and in the builder loop.
        for (ExtendedDataEntity billInfo : dataEntities){
            DynamicObject billDyc = billInfo.getDataEntity();
            DynamicObject orgDyc = billDyc.getDynamicObject("org");
            DynamicObject acctDyc = billDyc.getDynamicObject("costaccount");
            if (orgDyc == null || acctDyc == null) {
                continue;
            }
            // Only bills in curPeriodNumber are checked.
            if (billDyc.getInt("period") != curPeriodNumber) {
               continue;
            }
            calOrgs.add(orgDyc.getPkValue());
            accts.add(acctDyc.getPkValue());
        }

        String entryDimSelects = StringUtils
            .join(entryDims.toArray(new String[0]), ",");

        // The column order must match the value order appended below, because the builders reuse
        // this query's row meta.
        entryDimSelects = "0 index,entry.seq seq,billno,org,costaccount,entry.material material,entry.materialgroup materialgroup,entry.warehousegroup warehousegroup,entry.invagefrom invagefrom,entry.invageto invageto,entry.expirydatefrom expirydatefrom,entry.expirydateto expirydateto," + entryDimSelects;

        List<QFilter> billfs =  new ArrayList<>(16);

        // The two in-filters are independent, so stored bills with any collected org paired with
        // any collected cost account are loaded; the join below still requires both to match an
        // entry.
        QFilter calOrgf = new QFilter("org", "in", calOrgs);
        QFilter acctsf = new QFilter("costaccount", "in", accts);

        if (curPeriodNumber != 0) {
            QFilter periodNumf = new QFilter("period","=", curPeriodNumber);
            billfs.add(periodNumf);
        }

        billfs.add(calOrgf);
        billfs.add(acctsf);

        // The constant 0 index column gives the stored rows the same shape as the submitted rows,
        // which carry the real bill index in that column.
        DataSet provDs = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "cal_price_provbill", "cal_price_provbill",
            entryDimSelects, billfs.toArray(new QFilter[0]), null);
        //有仓库组信息的计提单
        DataSet matAndGroupProvDs = provDs.copy().filter("warehousegroup <> null");

        // Entries without a warehouse group go to builder and are compared with all stored rows;
        // entries with one go to wareGroupBuilder and are compared only with stored rows that have
        // a warehouse group.
        DataSetBuilder builder = Algo.create(this.getClass().getSimpleName()).createDataSetBuilder(provDs.getRowMeta());
        DataSetBuilder wareGroupBuilder = Algo.create(this.getClass().getSimpleName()).createDataSetBuilder(provDs.getRowMeta());


        //将当前单据分录按是否有仓库组分别构建数据集
        for (ExtendedDataEntity billInfo : dataEntities){
            DynamicObject billDyc = billInfo.getDataEntity();
            DynamicObject orgDyc = billDyc.getDynamicObject("org");
            DynamicObject acctDyc = billDyc.getDynamicObject("costaccount");
            if (orgDyc == null || acctDyc == null) {
                continue;
            }
            if (billDyc.getInt("period") != curPeriodNumber) {
                continue;
            }
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                // Seven fixed columns plus the dimensions, though twelve fixed values are
                // appended, so the list grows past its initial size.
                List<Object> rowValues  = new ArrayList<>(entryDims.size() +7);
                rowValues.add(billInfo.getDataEntityIndex());
                rowValues.add(entryDyc.get("seq"));
                rowValues.add(billInfo.getBillNo());
                rowValues.add(orgDyc.getPkValue());
                rowValues.add(acctDyc.getPkValue());
                // getDycValueOrId gives basedata fields as primary keys, and 0L when empty, so
                // they compare with the id columns of the query.
                rowValues.add(getDycValueOrId(entryDyc, "material"));
                rowValues.add(getDycValueOrId(entryDyc, "materialgroup"));
                rowValues.add(getDycValueOrId(entryDyc, "warehousegroup"));
                rowValues.add(entryDyc.get("invagefrom"));
                rowValues.add(entryDyc.get("invageto"));
                rowValues.add(entryDyc.get("expirydatefrom"));
                rowValues.add(entryDyc.get("expirydateto"));
                for (String dim : dims) {
                    rowValues.add(getDycValueOrId(entryDyc, dim));
                }

                DynamicObject warehouseGroup = entryDyc.getDynamicObject("warehousegroup");
                if (warehouseGroup != null) {
                    wareGroupBuilder.append(rowValues.toArray(new Object[0]));
                } else {
                    builder.append(rowValues.toArray(new Object[0]));
                }
            }
        }
        // The join keys are every query column except index, seq and billno, so a match needs the
        // same org, cost account, material, material group, warehouse group, inventory age range,
        // expiry range and every setting dimension.
        JoinDataSet dbJoinCurDs = builder.build().join(provDs);
        JoinDataSet wareDbJoinCurDs = wareGroupBuilder.build().join(matAndGroupProvDs);
        String[] fieldNames = provDs.getRowMeta().getFieldNames();
        for (String field : fieldNames) {
            if(!"index".equals(field)
            && !"seq".equals(field)
            && !"billno".equals(field)) {
                dbJoinCurDs.on(field, field);
                wareDbJoinCurDs.on(field, field);
            }
        }
        // Stored billno, seq and org come back as dbbillno, dbseq and dborg; the filter keeps rows
        // that found a stored match and drops matches with the bill's own number, so a bill saved
        // earlier does not clash with itself.
        provDs =  dbJoinCurDs.select(fieldNames,
            new String[]{"billno dbbillno", "seq dbseq", "org dborg"}).finish().filter("dborg is not null and billno <> dbbillno");
        matAndGroupProvDs  = wareDbJoinCurDs.select(fieldNames,
            new String[]{"billno dbbillno", "seq dbseq", "org dborg"}).finish().filter("dborg is not null and billno <> dbbillno");
        // validate iterates and closes the union of both match sets.
        return  provDs.union(matAndGroupProvDs);
    }

    /**
     * 获取维度信息
     * dims 为维度名称， entryDims表示从物料明细信息获取, 需要加上前缀entry
     */
    private void getDims(List<String> dims, List<String> entryDims){
        // Dimensions come from the combo items of the setting entity's setdimension field; the
        // item x is skipped and repeated values are kept once, e.g. items a, x, a give dims [a]
        // and entryDims [entry.a as a].
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        List<ValueMapItem> setDimensions = ((MulComboProp) dataEntityType.getAllFields()
            .get("setdimension")).getComboItems();
        Set<String> dimsSet = new HashSet<>(16);
        for (ValueMapItem dim : setDimensions) {
            String value = dim.getValue();
            //去除多余维度x
            if(!"x".equals(value) && !dimsSet.contains(value)) {
                dims.add(value);
                entryDims.add("entry." + value + " as " + value);
                dimsSet.add(value);
            }
        }
    }

    /**
     * Only basedata properties are reduced to their primary key, with 0L for an empty reference;
     * other values pass through unchanged, so dates and numbers keep their own types.
     */
    private Object getDycValueOrId(DynamicObject entryDyc, String key) {
        Object value = entryDyc.get(key);
        IDataEntityProperty property = entryDyc.getDataEntityType().getProperties().get(key);
        if (property instanceof BasedataProp) {
            if (value == null) {
                value = 0L;
            } else {
                value = ((DynamicObject)value).getPkValue();
            }
        }
        return value;
    }
}
