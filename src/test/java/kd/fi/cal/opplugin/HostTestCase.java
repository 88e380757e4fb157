package kd.fi.cal.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Records;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/** Base of the tests: an empty store per test, data written as JSON, operations run as the host runs them. */
public abstract class HostTestCase {
    @Before
    public void emptyStore() {
        // Each test starts from an empty store, so records loaded by one test never reach the
        // next.
        Store.reset();
    }

    /** Loads data in the runner's format; single quotes stand for double quotes. */
    protected static void data(String json) {
        // Every single quote becomes a double quote, so no value in the data can itself contain an
        // apostrophe.
        Runner.load(JSON.parseObject(json.replace('\'', '"')));
    }

    protected static OperationResult run(String entity, String opKey, Object... pks) {
        // Operations may start tasks on thread pools, so waiting before returning keeps assertions
        // from seeing half-written results.
        return awaited(OperationServiceHelper.executeOperate(opKey, entity, pks, OperateOption.create()));
    }

    /** Runs the operation on records as a form sends them: changed in memory, not read from the store. */
    protected static OperationResult runOn(String entity, String opKey, OperateOption option, DynamicObject... records) {
        return awaited(OperationServiceHelper.executeOperate(opKey, entity, records, option));
    }

    /** Runs the operation on records written as JSON (single quotes stand for double quotes), as a form sends them. */
    protected static OperationResult runOn(String entity, String opKey, OperateOption option, String records) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object json : JSON.parseArray(records.replace('\'', '"'))) {
            DynamicObject o = Records.fromJson(EntityMetadataCache.getDataEntityType(entity), (com.alibaba.fastjson.JSONObject) json);
            // A record with id 0, or with no id, is marked as new and inserted; any other id is
            // marked as read from the store and updated.
            o.getDataEntityState().setFromDatabase(o.getLong("id") != 0L);
            objects.add(o);
        }
        return runOn(entity, opKey, option, objects.toArray(new DynamicObject[0]));
    }

    /** The result, once the tasks that the operation started have ended. */
    private static <T> T awaited(T result) {
        ThreadPools.awaitAll();
        return result;
    }

    /** Imports a JSON array of bills (single quotes stand for double quotes) through the entity's import plug-in. */
    protected static ImportLogger importRows(String entity, String rowsJson) {
        JSONArray rows = JSON.parseArray(rowsJson.replace('\'', '"'));
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Row numbers start at 1, so the failed rows of an import read as "[2, 4, 5]" for the
            // second, fourth and fifth bills.
            bills.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin.create(entity).importBills(bills, logger);
        return awaited(logger);
    }

    protected static DynamicObject stored(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** Every message of the result, joined by " | ". */
    protected static String messages(OperationResult result) {
        StringBuilder s = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // The separator goes only between messages; a result with no messages gives an empty
            // string.
            s.append(s.length() == 0 ? "" : " | ").append(info.getMessage());
        }
        return s.toString();
    }

    protected static List<Object> pks(OperationResult result) {
        // The order is the one the result gives, and assertResult compares lists, so tests depend
        // on it.
        return Arrays.asList(result.getSuccessPkIds().toArray());
    }

    /** Asserts every message of the result (joined by " | ") and the pks that went through it. */
    protected static void assertResult(OperationResult result, String messages, Object... pks) {
        assertEquals(messages, messages(result));
        // Passing no pks asserts that no record went through.
        assertEquals(Arrays.asList(pks), pks(result));
    }
}
