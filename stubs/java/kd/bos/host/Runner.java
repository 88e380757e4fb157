// The runner: it plays the host platform for a user. It loads a JSON data file into the stand-in's
// store and runs each operation given on the command line, in order, printing as JSON the
// OperationResult and the touched records read back from the store.
//   args: <data.json> <entity>:<opKey>:<pk,pk>|@<records.json>[:<var>=<value>;...] ... | <entity>:import:<rows.json>
// Data file: {"user": <bos_user id>, "records": {"<entity>": [ {field: value, entry: [...]}, ... ]}}
// Rows file of an import: [ {bill as JSON}, ... ]; each bill is one row number, counted from 1.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

public class Runner {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Runner <data.json> <entity>:<opKey>:<pk,pk>[:<var>=<value>;...] | <entity>:import:<rows.json> ...");
            System.exit(2);
        }
        load(JSON.parseObject(read(args[0])));
        for (int i = 1; i < args.length; i++) {
            System.out.println(JSON.toJSONString(run(args[i]), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        }
        System.exit(0);
    }

    private static String read(String file) throws java.io.IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /** Stores the data file's records, and sets the current user. */
    @SuppressWarnings("unchecked")
    public static void load(JSONObject data) {
        if (data.containsKey("user")) {
            RequestContext.get().setUserId(data.getString("user"));
        }
        JSONObject records = data.getJSONObject("records");
        if (records == null) {
            return;
        }
        for (String entity : records.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<DynamicObject> objects = new ArrayList<>();
            for (Object row : records.getJSONArray(entity)) {
                objects.add(Records.fromJson(type, (Map<String, Object>) row));
            }
            Store.get().save(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The records of a JSON array file as a form sends them to an operation: whole records, stored
     * ones with their id (and their stored entry rows with theirs), new rows without one.
     */
    @SuppressWarnings("unchecked")
    private static DynamicObject[] edited(String entity, String file) throws java.io.IOException {
        JSONArray rows = JSON.parseArray(read(file));
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = Records.fromJson(EntityMetadataCache.getDataEntityType(entity), (Map<String, Object>) rows.get(i));
            objects[i].getDataEntityState().setFromDatabase(objects[i].getLong("id") != 0L);
        }
        return objects;
    }

    /** Runs one operation argument and gives what the runner prints for it. */
    public static JSONObject run(String arg) throws Exception {
        String[] parts = arg.split(":", 4);
        String entity = parts[0];
        String opKey = parts[1];
        JSONObject out = new JSONObject(true);
        out.put("operation", arg);
        List<Object> touched = new ArrayList<>();
        if ("import".equals(opKey)) {
            JSONArray rows = JSON.parseArray(read(parts[2]));
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                bills.add(new ImportBillData(rows.getJSONObject(i), i + 1));
            }
            ImportLogger logger = new ImportLogger();
            BatchImportPlugin plugin = BatchImportPlugin.create(entity);
            ApiResult api = plugin.importBills(bills, logger);
            ThreadPools.awaitAll();
            out.put("success", api != null && api.getSuccess());
            out.put("message", api == null ? null : api.getMessage());
            JSONObject log = new JSONObject(true);
            logger.getMessages().forEach((row, lines) -> log.put(String.valueOf(row), lines));
            out.put("log", log);
            out.put("failedRows", logger.getFailed());
            if (plugin.getLastResult() != null) {
                touched.addAll(plugin.getLastResult().getSuccessPkIds());
            }
        } else {
            OperateOption option = OperateOption.create();
            if (parts.length > 3) {
                for (String pair : parts[3].split(";")) {
                    String[] kv = pair.split("=", 2);
                    option.setVariableValue(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            List<Object> pks = new ArrayList<>();
            DynamicObject[] edited = null;
            if (parts.length > 2 && parts[2].startsWith("@")) {
                edited = edited(entity, parts[2].substring(1));
            } else if (parts.length > 2 && !parts[2].isEmpty()) {
                for (String pk : parts[2].split(",")) {
                    pks.add(Long.parseLong(pk.trim()));
                }
            }
            OperationResult result = edited != null ? OperationServiceHelper.executeOperate(opKey, entity, edited, option)
                    : OperationServiceHelper.executeOperate(opKey, entity, pks.toArray(), option);
            for (int i = 0; edited != null && i < edited.length; i++) {
                pks.add(edited[i].getPkValue());
            }
            ThreadPools.awaitAll();
            out.put("success", result.isSuccess());
            out.put("message", result.getMessage());
            out.put("successPkIds", result.getSuccessPkIds());
            JSONArray messages = new JSONArray();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                JSONObject m = new JSONObject(true);
                m.put("pk", info.getPkValue());
                m.put("billno", info.getTitle());
                m.put("level", info.getLevel());
                m.put("message", info.getMessage());
                messages.add(m);
            }
            out.put("messages", messages);
            touched.addAll(pks);
        }
        JSONArray published = new JSONArray();
        for (kd.bos.mq.MQFactory.Message m : kd.bos.mq.MQFactory.get().takePublished()) {
            JSONObject p = new JSONObject(true);
            p.put("queue", m.queue);
            p.put("message", m.body);
            published.add(p);
        }
        if (!published.isEmpty()) {
            out.put("published", published);
        }
        JSONArray records = new JSONArray();
        for (DynamicObject o : Store.get().load(EntityMetadataCache.getDataEntityType(entity), touched)) {
            records.add(Records.toJson(o));
        }
        out.put("records", records);
        return out;
    }
}
