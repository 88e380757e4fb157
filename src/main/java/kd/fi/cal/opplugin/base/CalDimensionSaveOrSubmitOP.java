/*
 * Accounting-dimension records go through this save and submit plugin (it queries and reloads them
 * as cal_bd_caldimension). At the start of the transaction it trims one edge comma from the
 * comma-joined field list and builds a '+'-joined display name from the balance entity's property
 * labels. Its validator loads every stored dimension and rejects a record whose field list matches
 * another record's. When no organization has a value for ischeckexistdata, the validator also
 * rejects records already used in three business tables. If any stored record's field list
 * changes, one BaseDataModifyValidator is added for the whole batch.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.BaseDataModifyValidator;

/**
 * 核算维度保存或提交操作插件
 *
 */
public class CalDimensionSaveOrSubmitOP extends AbstractOperationServicePlugIn{
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the save and submit keys normalize the field list and set the display name; other
        // keys pass through untouched.
        String key = e.getOperationKey();
        if("save".equals(key)|| "submit".equals(key)){
            doBefore(e);//自动删除无效逗号，并设置显示名称
        }
    }

    /**
     * 自动删除无效逗号，并设置显示名称
     *
     * @param e
     */
    private void doBefore(BeginOperationTransactionArgs e) {
        //数据包
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DynamicObject dynamicObject = null;
        //核算维度
        String caldimension = null;
        for (int i = 0; i < dynamicObjects.length; i++) {
            dynamicObject = dynamicObjects[i];
            //自动删除无效逗号
            caldimension = dynamicObject.getString("caldimension");
            // Only one comma is removed at each end, so ",a,b," becomes "a,b" but ",,a" becomes
            // ",a".
            caldimension = trimComma(caldimension);
            // The trimmed value is written back before the name is built, so the stored list and
            // the display name agree.
            dynamicObject.set("caldimension", caldimension);
            //根据维度获取显示名称，如：核算维度字段1+核算维度字段2
            dynamicObject.set("displayname", getDisplayName(caldimension));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Compares each record in the batch against every stored dimension and optionally checks
        // business usage; errors are attached per record.
        e.addValidator(new AbstractValidator() {
            public void validate() {
                //获取所有核算维度
                DynamicObjectCollection calDims = QueryServiceHelper.query("cal_bd_caldimension",
                        "id,number,caldimension", new QFilter("id", "!=", 0L).toArray());
                //待检验数据map < 核算维度Id，核算维度字段集 >
                Map<Long, Set<String>> calDimMap = new HashMap<>(calDims.size());
                // Ids map to codes only so the duplicate message can name the clashing record.
                Map<Long, String> calDimNumberMap = new HashMap<>(calDims.size());
                for (DynamicObject calDim : calDims) {
                    Long id = calDim.getLong("id");
                    String number = calDim.getString("number");
                    String calDimStr = calDim.getString("caldimension");//核算维度
                    calDimNumberMap.put(id, number);//核算维度Id，核算维度编码
                    Set<String> set = new HashSet<>(8);
                    // split drops trailing empty pieces but keeps a leading one, so a stored ",a"
                    // yields the set {"", "a"}.
                    for (String field : calDimStr.split(",")) {
                        set.add(field);
                    }
                    calDimMap.put(id, set);//核算维度Id，核算维度字段集
                }

                //校验数据包
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // Every record in the batch is checked against the full stored list.
                    doCheck(dataEntity, calDimNumberMap, calDimMap);
                }

                //未配置ischeckexistdata参数时，校验是否已被业务数据使用
                // The business-data check runs only when the map is empty, meaning no organization
                // has a value for ischeckexistdata.
                Map<String, String> dbParams = CalDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
                if (dbParams.isEmpty()) {
                    doCheckExistBizData();
                }
            }

            /**
             * 校验引用情况，如果已被使用，提示错误
             */
            private void doCheckExistBizData() {
                // Lets each id found in a business table be mapped back to its batch entity for
                // the error message.
                Map<Long, ExtendedDataEntity> calDimIdAndDataMap = new HashMap<>(16);
                //校验是否被使用，三个业务表：核算结果表、成本调整表和期初数据表中是否使用核算维度基础资料的数据
                DBRoute route = new DBRoute("cal");
                RowMeta rowMeta = new RowMeta(new String[]{"fcaldimensionid"}, new DataType[]{DataType.LongType});
                List<List<DbInput>> batchInputList = new ArrayList<>(16);//分批存储查询脚本
                List<DbInput> dbInputlist = null;
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    Long calDimId = dataEntity.getDataEntity().getLong("id");
                    // Only records with a nonzero id are queried; a record without an id yet is
                    // skipped.
                    if (calDimId != null && calDimId != 0) {
                        calDimIdAndDataMap.put(calDimId, dataEntity);
                        // Each entity adds three queries, so list sizes go 0, 3, 6, 9, 12, and a
                        // new list starts at 12: each batch holds the queries of four entities.
                        if (dbInputlist == null || dbInputlist.size() % 12 == 0) {
                            //先赋值，并且每12个script，生成一个dbInputlist
                            dbInputlist = new ArrayList<>(16);
                            batchInputList.add(dbInputlist);
                        }
                        //核算结果表
                        DbInput recordDBInput = new DbInput(this.getClass().getName(), route.getRouteKey(), "select top 1 fcaldimensionid from t_cal_calcostrecordentry where fcaldimensionid = " + calDimId, null, rowMeta);
                        //成本调整表
                        DbInput adjustDBInput = new DbInput(this.getClass().getName(), route.getRouteKey(), "select top 1 fcaldimensionid from t_cal_costadjustbillentry where fcaldimensionid = " + calDimId, null, rowMeta);
                        //期初数据表
                        DbInput initBillDBInput = new DbInput(this.getClass().getName(), route.getRouteKey(), "select top 1 fcaldimensionid from t_cal_initbillentry where fcaldimensionid = " + calDimId, null, rowMeta);
                        //3个脚本都加入当前批次
                        dbInputlist.add(recordDBInput);
                        dbInputlist.add(adjustDBInput);
                        dbInputlist.add(initBillDBInput);
                    }
                }
                //依次从集合取出批量含有12个脚本的dbInputlist
                DataSet allDataSet = null;
                // Each batch becomes its own Algo data set, and the sets are unioned into one
                // result.
                for (List<DbInput> inputlist : batchInputList) {
                    Algo algo = Algo.create(this.getClass().getName());
                    DataSet dateSet = algo.createDataSet(inputlist.toArray(new DbInput[inputlist.size()]));
                    if (allDataSet == null) {
                        allDataSet = dateSet;
                    } else {
                        allDataSet = allDataSet.union(dateSet);
                    }
                }
                if (allDataSet != null) {
                    // An id found in more than one of the three tables appears once after
                    // grouping, so each record gets a single error.
                    allDataSet = allDataSet.groupBy(new String[]{"fcaldimensionid"}).finish();//去重
                    for (Row row : allDataSet) {
                        Long calDimId = row.getLong("fcaldimensionid");
                        ExtendedDataEntity dataEntity = calDimIdAndDataMap.get(calDimId);
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("此核算维度已发生业务数据，不允许修改。", "DivideBasisSaveOrSubmitOP_3", "fi-cal-opplugin", new Object[0]));
                    }
                    // The data set is closed only after all rows are read; with no queries the
                    // result stays null and nothing runs.
                    allDataSet.close();
                }
            }

            /**
             * 核算维度的是否重复
             *
             * @param dataEntity
             * @param calDimNumberMap
             * @param calDimMap
             */
            private void doCheck(ExtendedDataEntity dataEntity, Map<Long, String> calDimNumberMap
                    , Map<Long, Set<String>> calDimMap) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String caldimension = dynamicObject.getString("caldimension");//核算维度
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                // A missing dimension, name or code throws and stops the whole validation instead
                // of adding a per-record error.
                if (caldimension == null || name == null || number == null) {
                    throw new KDBizException(ResManager.loadKDString("请先检查必录项。", "DivideBasisSaveOrSubmitOP_2", "fi-cal-opplugin", new Object[0]));
                } else {
                    //现在核算维度，核算维度字符串解析分类
                    Long currentId = dynamicObject.getLong("id");
                    // Trimming first keeps an edge comma from adding an empty field, e.g. ",a,b"
                    // splits to ["a","b"] rather than ["","a","b"].
                    String[] fields = trimComma(caldimension).split(",");
                    //剔除自身，判断其他核算维度有一致的
                    for (Map.Entry<Long, Set<String>> mapEntry : calDimMap.entrySet()) {
                        Long existId = mapEntry.getKey();
                        Set<String> set = mapEntry.getValue();
                        // The record's own stored row is skipped by id, so re-saving an unchanged
                        // dimension does not clash with itself.
                        if (!existId.equals(currentId)) {
                            //集合长度一致才判别
                            if (set.size() == fields.length) {
                                boolean exist = true;
                                //只要存在该字段一次没有出现，就发现不一致
                                for (String field : fields) {
                                    //发现不一致，直接跳出遍历该集合流程
                                    if (!set.contains(field)) {
                                        exist = false;
                                        break;
                                    }
                                }
                                //任意一个集合都一致
                                if (exist) {
                                    String msg = String.format(ResManager.loadKDString("存在相同维度的核算维度,编码为%1$s", "CalDimensionSaveOrSubmitOP_0", "fi-cal-opplugin", new Object[0]), calDimNumberMap.get(existId) + "");
                                    addErrorMessage(dataEntity, msg);
                                    // Returns on the first match, so each record gets at most one
                                    // duplicate message.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });
        //已存在的核算维度，核算维度字段被修改时加入基础资料修改校验
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Only records already in the table whose field list differs from the stored one
            // trigger this; the break adds the modify validator once for the whole batch.
            if (QueryServiceHelper.exists("cal_bd_caldimension", dataEntity.getPkValue()) && !canModify(dataEntity)) {
                //不能修改
                BaseDataModifyValidator validator = new BaseDataModifyValidator();
                // The validator takes this operation's option, entity type and key, and is
                // labelled as a save operation.
                String entityKey = this.billEntityType.getName();
                //注意option和实体类型要设置成操作插件中的option和实体类型
                validator.setOption(this.getOption());
                // The cast assumes this plugin is bound to a basedata entity type.
                validator.setEntityType((BasedataEntityType) this.billEntityType);
                validator.setEntityKey(entityKey);
                validator.setOperationName(ResManager.loadKDString("保存", "CalDimensionSaveOrSubmitOP_1", "fi-cal-opplugin", new Object[0]));
                validator.setOperateKey("save");
                validator.setOperateType("save");
                e.addValidator(validator);
                break;
            }
        }
    }


    /**
     * Returns true only when the reloaded stored field list equals the incoming one after comma
     * trimming at both ends.
     */
    private boolean canModify(DynamicObject info) {
        //非常重要，这里只能重新获取，不能用参数，如果用参数的话，参数的值可能已经被修改了。
        DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "cal_bd_caldimension", "id,caldimension");
        if (oldInfo != null) {
            String caldimension = this.trimComma(info.getString("caldimension"));
            String oldcaldimension = this.trimComma(oldInfo.getString("caldimension"));
            // False when exactly one side is null or the trimmed strings differ; true when both
            // are null or equal, e.g. stored "a,b," and new "a,b" both trim to "a,b" and count as
            // unchanged.
            if ((caldimension != null || oldcaldimension != null) && (caldimension == null || !caldimension.equals(oldcaldimension))) {
                //核算维度修改了
                return false;
            } else {
                return true;
            }
        } else {
            // With no stored record the change counts as not allowed.
            return false;
        }
    }

    /**
     * 根据维度获取显示名称，如：核算维度字段1+核算维度字段2
     *
     * @param caldimension 核算维度，字段逗号拼接
     * @return
     */
    private String getDisplayName(String caldimension) {
        if (caldimension == null) {
            // A null list yields an empty display name rather than null.
            return "";
        }
        StringBuilder displayname = new StringBuilder();
        //取【核算维度】字段的显示名称
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";//余额对象，新/旧余额表实体
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        //获取显示名称
        String[] caldimensionArr = caldimension.split(",");
        for (String s : caldimensionArr) {
            // Empty pieces such as the middle of "a,,b" are skipped and add no label.
            if (!StringUtils.isEmpty(s)) {
                IDataEntityProperty pro = entitytype.findProperty(s);
                // Every label is followed by '+', so "a,b" builds "labelA+labelB+" before the last
                // character is cut off.
                displayname.append(pro.getDisplayName()).append('+');
            }
        }
        // The trailing '+' is dropped here. With no field at all, the name is empty.
        return displayname.length() == 0 ? "" : displayname.substring(0, displayname.length() - 1);
    }

    /**
     * 自动去除无效的逗号
     *
     * @param caldimension
     * @return
     */
    private String trimComma(String caldimension) {
        // Null passes through unchanged, which both callers rely on.
        if (caldimension == null) return null;
        if (caldimension.startsWith(",")) {
            caldimension = caldimension.substring(1, caldimension.length());
        }
        // This check runs on the already shortened string, so "," becomes "" after the first step
        // and is left as is.
        if (caldimension.endsWith(",")) {
            caldimension = caldimension.substring(0, caldimension.length() - 1);
        }
        return caldimension;
    }

}
