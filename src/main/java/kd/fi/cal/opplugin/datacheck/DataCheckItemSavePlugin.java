/*
 * Validates data check items on save and then fills in their plugin class. The validator branches
 * on the check mode. Mode A items must name a business object, a filter and exception message
 * fields, and the filter is then tested by building a select list and a QFilter from them and
 * querying that object. Mode B items must name a class that loads as an IDataCheck and can be
 * instantiated. Inside the transaction, every mode A item then gets the fixed custom check class
 * written into its plugin field, so both modes carry a class to run.
 */
package kd.fi.cal.opplugin.datacheck;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.item.IDataCheck;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 校验方案-保存校验项目
 */
public class DataCheckItemSavePlugin extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(DataCheckItemSavePlugin.class);

    private final static String CHECKMODE = "checkmode";

    private final static String BIZOBJECT = "bizobject";

    private final static String CUSTOMFILTERTEXT = "customfiltertext";

    /**
     * Holds the serialized CRCondition JSON that getCustomQfilter parses; the validator checks
     * this field, not the display text in CUSTOMFILTERTEXT.
     */
    private final static String CUSTOMFILTER = "customfilter_tag";

    private final static String PLUGIN = "plugin";

    private final static String EXPMSGFIELDS = "expmsgfields";

    private final static String CUSTOMPLUGIN = "kd.fi.cal.business.datacheck.item.CustomDataCheck";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only requested fields are loaded for the operation, so each key that the validator and
        // the transaction step read is added here.
        super.onPreparePropertys(e);
        e.getFieldKeys().add(CHECKMODE);
        e.getFieldKeys().add(BIZOBJECT);
        e.getFieldKeys().add(CUSTOMFILTERTEXT);
        e.getFieldKeys().add(CUSTOMFILTER);
        e.getFieldKeys().add(PLUGIN);
        e.getFieldKeys().add(EXPMSGFIELDS);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each record is checked on its own, and the checks within a mode do not stop at
                // the first failure, so one item can collect several messages.
                ExtendedDataEntity[] checkItems = getDataEntities();
                for(ExtendedDataEntity checkItem : checkItems) {
                    DynamicObject item = checkItem.getDataEntity();
                    String checkMode = item.getString(CHECKMODE);
                    // A: custom filter on a business object, B: check plugin class
                    switch (checkMode) {
                        case "A":
                            DynamicObject bizObject = item.getDynamicObject(BIZOBJECT);
                            if(bizObject == null) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("请输入业务对象。", "DataCheckItemSavePlugin_0", "fi-cal-opplugin", new Object[0]));
                            }
                            String filterText = item.getString(CUSTOMFILTER);
                            if(filterText == null || "".equals(filterText)) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("请输入过滤条件。", "DataCheckItemSavePlugin_1", "fi-cal-opplugin", new Object[0]));
                            }
                            String expMsgFields = item.getString(EXPMSGFIELDS);
                            if(expMsgFields == null || "".equals(expMsgFields)) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("请输入异常内容描述。", "DataCheckItemSavePlugin_2", "fi-cal-opplugin", new Object[0]));
                            }
                            try {
                                // Only attempted when a filter is present, so a missing filter
                                // yields just the message above rather than a second one.
                                if(filterText != null && !"".equals(filterText)) {
                                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(item.getDynamicObject(BIZOBJECT).getString("number"));
                                    String selectFields = getCustomSelectFields(item, entityType);
                                    // Starting from an always-false condition means no rows are
                                    // expected back; the query only has to make a bad field list
                                    // or filter raise an exception.
                                    QFilter q = QFilter.of("1 != 1");
                                    q.and(getCustomQfilter(item, entityType));
                                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityType.getName(), selectFields, q.toArray(), null);
                                    dataSet.close();
                                }
                            } catch (Exception ex) {
                                // Failures from the metadata lookup, JSON parsing, filter building
                                // or the query all land here as one generic message, with the
                                // details only in the log.
                                this.addErrorMessage(checkItem, ResManager.loadKDString("过滤条件配置有误，请检查后重新输入。", "DataCheckItemSavePlugin_5", "fi-cal-opplugin", new Object[0]));
                                WriteLogHelper.writeErrorLog(logger, "DataCheckItemSavePlugin-onAddValidators1", ex);
                            }
                            break;
                        case "B":
                            String plugin = item.getString(PLUGIN);
                            if(plugin == null || "".equals(plugin)) {
                                this.addErrorMessage(checkItem, ResManager.loadKDString("插件不能为空", "DataCheckItemSavePlugin_3", "fi-cal-opplugin", new Object[0]));
                            } else {
                                try {
                                    // Loading with initialize set to false skips static
                                    // initializers; asSubclass throws ClassCastException when the
                                    // class does not implement IDataCheck, and the Throwable
                                    // branch reports that.
                                    Class<? extends IDataCheck> clazz = Class.forName(plugin, false, DataCheckItemSavePlugin.class.getClassLoader()).asSubclass(IDataCheck.class);
                                    // Creating an instance confirms the class can be constructed;
                                    // the object is discarded.
                                    clazz.newInstance();
                                } catch (ClassNotFoundException ex) {
                                    this.addErrorMessage(checkItem, ResManager.loadKDString("您配置的插件不存在,请检查后重新输入。", "DataCheckItemSavePlugin_4", "fi-cal-opplugin", new Object[0]));
                                    WriteLogHelper.writeErrorLog(logger, "DataCheckItemSavePlugin-onAddValidators2", ex);
                                } catch (Throwable ex) {
                                    // Covers a wrong type, a failed construction and any other
                                    // load error, showing the raw exception message to the user.
                                    this.addErrorMessage(checkItem, ex.getMessage());
                                    WriteLogHelper.writeErrorLog(logger, "DataCheckItemSavePlugin-onAddValidators3", ex);
                                }
                            }
                            break;
                        default:
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs after validation; the plugin field of mode A items is overwritten with
        // CUSTOMPLUGIN, while other modes keep their own value.
        for(DynamicObject item : e.getDataEntities()) {
            String checkMode = item.getString(CHECKMODE);
            if("A".equals(checkMode)) {
                item.set(PLUGIN, CUSTOMPLUGIN);
            }
        }
    }

    /**
     * Builds the structured filter condition through FilterBuilder against the entity's cached
     * metadata, then ANDs a non-empty free expression onto it, or uses the expression alone when
     * the builder returned no filter.
     */
    private QFilter getCustomQfilter(DynamicObject item, MainEntityType entityType) {
        String filterStr = item.getString(CUSTOMFILTER);
        CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType.getName());
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter();
        QFilter baseQ = filterBuilder.getQFilter();
        String experss = condition.getExpression();
        if(!"".equals(experss)) {
            // Tokens are split on single spaces, and a token whose part before the first dot names
            // an entry property is prefixed with that entry's name. For example, with qty on an
            // entry named billentry, "qty > 0" becomes "billentry.qty > 0", and ">" and "0" stay
            // unchanged.
            String[] subExpressArray = experss.split(" ");
            StringBuilder newExperss = new StringBuilder();
            for (String subExpress : subExpressArray) {
                String nameHead = subExpress.split("\\.")[0];
                IDataEntityProperty fieldProperty = mainEntityType.findProperty(nameHead);
                if (fieldProperty != null && fieldProperty.getParent() instanceof EntryType) {
                    EntryType entry = (EntryType)fieldProperty.getParent();
                    String entryName = entry.getName();
                    subExpress = entryName + "." + subExpress;
                }
                newExperss.append(subExpress);
                newExperss.append(' ');
            }
            QFilter expressFilter = QFilter.of(newExperss.toString().trim());
            if(baseQ != null) {
                baseQ.and(expressFilter);
            } else {
                baseQ = expressFilter;
            }
        }
        return baseQ;
    }

    private String getCustomSelectFields(DynamicObject item, MainEntityType entityType) {
        // Basedata fields select their name under the original key, so "material,qty" with
        // material as basedata gives "id,material.name as material,qty". The builder always ends
        // with a comma before CommonUtils.trimComma is applied.
        String[] Fields = item.getString(EXPMSGFIELDS).split(",");
        StringBuilder selectBuilder = new StringBuilder();
        for(String field : Fields) {
            if(entityType.getProperty(field) instanceof BasedataProp) {
                selectBuilder.append(field).append(".name as ").append(field).append(',');
            } else {
                selectBuilder.append(field).append(",");
            }
        }
        return "id," + CommonUtils.trimComma(selectBuilder.toString());
    }
}
