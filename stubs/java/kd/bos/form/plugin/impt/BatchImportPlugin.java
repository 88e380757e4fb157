// Stand-in for the host platform's import plug-in: turns each imported bill into a record of the
// entity and saves the records through the entity's "import" operation (type save), to which the
// import validators are bound. Failures are logged per row in the ImportLogger.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    private String entity;
    private OperateOption option = OperateOption.create();
    private OperationResult lastResult;

    /** Creates the import plug-in that the entity binds, or this class itself. */
    public static BatchImportPlugin create(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        try {
            BatchImportPlugin p = type.getImportPlugin() == null ? new BatchImportPlugin()
                    : (BatchImportPlugin) Class.forName(type.getImportPlugin()).getDeclaredConstructor().newInstance();
            p.entity = entity;
            p.option.setVariableValue("importtype", "new");
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's import: beforeSave, then save. */
    public ApiResult importBills(List<ImportBillData> rows, ImportLogger logger) {
        beforeSave(rows, logger);
        return save(rows, logger);
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getLastResult() {
        return lastResult;
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject o = Records.fromJson(type, row.getData());
            if (o.getLong("id") == 0L) {
                o.set("id", Store.get().newId());
            }
            objects.add(o);
        }
        lastResult = OperationServiceHelper.executeOperate("import", entity, objects.toArray(new DynamicObject[0]), option);
        for (IOperateInfo info : lastResult.getAllErrorOrValidateInfo()) {
            for (int i = 0; i < objects.size(); i++) {
                if (info.getPkValue() != null && info.getPkValue().equals(objects.get(i).getPkValue())
                        && !"Warning".equals(info.getLevel())) {
                    logger.log(rowdatas.get(i).getStartIndex(), info.getMessage()).fail();
                }
            }
        }
        if (!lastResult.isSuccess() && lastResult.getSuccessPkIds().isEmpty()) {
            for (ImportBillData row : rowdatas) {
                if (!logger.getFailed().contains(row.getStartIndex())) {
                    logger.log(row.getStartIndex(), lastResult.getMessage()).fail();
                }
            }
            return ApiResult.fail(lastResult.getMessage());
        }
        return ApiResult.success(lastResult.getSuccessPkIds());
    }
}
