// Stand-in for the host platform's operation service: finds the plug-ins and validators that the
// entity's definition binds to the operation and runs them in the platform's order (prepare fields,
// add validators, validate, before, transaction with begin / the operation type's own action / end,
// after). Audit and unaudit check the record's status first. Records with error messages drop out;
// a KDBizException rolls the transaction back.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationMessage;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = Store.get().load(type, Arrays.asList(pks));
        return run(opKey, type, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return run(opKey, EntityMetadataCache.getDataEntityType(entity), objects, option);
    }

    private static OperationResult run(String opKey, MainEntityType type, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType.Operation op = type.getOperations().get(opKey);
        if (op == null) {
            result.setMessage("operation " + opKey + " is not bound to " + type.getName());
            return result;
        }
        if (option == null) {
            option = OperateOption.create();
        }
        for (DynamicObject o : objects) {
            Store.numberRows(o);
        }
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", op.key);
        meta.put("type", op.type);
        meta.put("name", op.name);
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String cls : op.plugins) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.initialize(type, meta, option);
                plugins.add(p);
            }
            List<AbstractValidator> validators = new ArrayList<>();
            for (String cls : op.validators) {
                validators.add((AbstractValidator) Class.forName(cls).getDeclaredConstructor().newInstance());
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, objects);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
            for (int i = 0; i < objects.length; i++) {
                extended[i] = new ExtendedDataEntity(objects[i], i);
            }
            Set<Integer> failed = new LinkedHashSet<>();
            checkStatus(type, op, extended, failed, result);
            for (AbstractValidator v : validators) {
                if (v.getEntityKey() == null) {
                    v.setEntityKey(type.getName());
                }
                if (v.getOperateKey() == null) {
                    v.setOperateKey(op.key);
                    v.setOperateType(op.type);
                    v.setOperationName(op.name);
                    v.setOption(option);
                }
                if (v.getEntityType() == null) {
                    v.setEntityType(type);
                }
                v.setOperateMeta(meta);
                v.setDataEntities(extended);
                v.validate();
                for (ValidationMessage m : v.getMessages()) {
                    ExtendedDataEntity d = m.getDataEntity();
                    result.getAllErrorOrValidateInfo().add(new OperateInfo(d == null ? null : d.getBillPkId(),
                            d == null ? null : d.getBillNo(), m.getMessage(), m.getLevel().name()));
                    if (d != null && m.getLevel() != ErrorLevel.Warning) {
                        failed.add(d.getDataEntityIndex());
                    }
                }
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < objects.length; i++) {
                if (!failed.contains(i)) {
                    passed.add(objects[i]);
                }
            }
            if (passed.isEmpty()) {
                result.setMessage(objects.length == 0 ? "no record to run " + opKey + " on" : "every record failed the checks");
                return result;
            }
            DynamicObject[] data = passed.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(op.key, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
            try (TXHandle tx = TX.required()) {
                try {
                    for (AbstractOperationServicePlugIn p : plugins) {
                        p.beginOperationTransaction(new BeginOperationTransactionArgs(op.key, data));
                    }
                    act(type, op.type, data);
                    for (AbstractOperationServicePlugIn p : plugins) {
                        p.endOperationTransaction(new EndOperationTransactionArgs(op.key, data));
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(op.key, data));
            }
            for (DynamicObject o : data) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            result.getAllErrorOrValidateInfo().add(new OperateInfo(null, null, result.getMessage(), ErrorLevel.Error.name()));
            if (!(e instanceof kd.bos.exception.KDBizException)) {
                e.printStackTrace();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The platform's own check: audit runs on submitted records (B) only, unaudit on audited ones (C). */
    private static void checkStatus(MainEntityType type, MainEntityType.Operation op, ExtendedDataEntity[] data,
            Set<Integer> failed, OperationResult result) {
        String field = type.getStatusField();
        String wanted = "audit".equals(op.type) ? "B" : "unaudit".equals(op.type) ? "C" : null;
        if (field == null || wanted == null) {
            return;
        }
        for (ExtendedDataEntity d : data) {
            if (!wanted.equals(d.getDataEntity().getString(field))) {
                String message = "数据不是" + ("B".equals(wanted) ? "已提交" : "已审核") + "状态，不能" + op.name + "。";
                result.getAllErrorOrValidateInfo().add(new OperateInfo(d.getBillPkId(), d.getBillNo(), message, ErrorLevel.Error.name()));
                failed.add(d.getDataEntityIndex());
            }
        }
    }

    /** The operation type's own platform action; donothing has none and stores nothing. */
    private static void act(MainEntityType type, String opType, DynamicObject[] data) {
        String status = type.getStatusField();
        switch (opType) {
            case "submit": setAll(data, status, "B"); break;
            case "unsubmit": case "unaudit": setAll(data, status, "A"); break;
            case "audit": setAll(data, status, "C"); break;
            case "enable": setAll(data, "enable", "1"); break;
            case "disable": setAll(data, "enable", "0"); break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : data) {
                    pks.add(o.getPkValue());
                }
                Store.get().delete(type, pks);
                return;
            case "donothing": return;
            default: break;
        }
        Store.get().save(data);
    }

    private static void setAll(DynamicObject[] data, String field, String value) {
        if (field != null) {
            for (DynamicObject o : data) {
                o.set(field, value);
            }
        }
    }
}
