/*
 * Checks save and submit of calc dimensions and divide bases, both of which store a
 * comma-separated list of field keys. The tests expect leading and trailing commas to be trimmed
 * and a display name to be built from the fields' captions. They expect a record to be refused
 * when its field set matches another record's in any order, and a missing required name to fail.
 * Changing a record that a calc range references is refused, as is a dimension that cost records
 * use, unless the ischeckexistdata parameter is false.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cal.opplugin.HostTestCase;

/** Save/submit of calc dimensions and divide bases. */
public class DimensionAndBasisSaveTest extends HostTestCase {
    /**
     * CD2 holds CD1's two fields in reverse order. DB4 becomes "storageorgunit" after trimming and
     * so matches DB2. Range 51 references divide basis 31 and dimension 84, and cost record 61
     * references dimension 81.
     */
    private static final String DATA = "{'records': {"
            + "'cal_bd_dividebasis': [{'id': 31, 'number': 'DB1', 'name': 'a', 'dividebasis': 'storageorgunit,warehouse'},"
            + " {'id': 32, 'number': 'DB2', 'name': 'b', 'dividebasis': 'storageorgunit'},"
            + " {'id': 33, 'number': 'DB3', 'name': 'c', 'dividebasis': ',owner,'},"
            + " {'id': 34, 'number': 'DB4', 'name': 'd', 'dividebasis': 'storageorgunit,'}],"
            + "'cal_bd_caldimension': [{'id': 81, 'number': 'CD1', 'name': 'a', 'caldimension': 'storageorgunit,warehouse'},"
            + " {'id': 82, 'number': 'CD2', 'name': 'b', 'caldimension': ',warehouse,storageorgunit,'},"
            + " {'id': 83, 'number': 'CD3', 'name': 'c', 'caldimension': ',owner,location,'},"
            + " {'id': 84, 'number': 'CD4', 'name': 'd', 'caldimension': 'calorg'}],"
            + "'cal_bd_costaccount': [{'id': 41, 'number': 'CA1', 'dividebasis': 31}],"
            + "'cal_bd_calrange': [{'id': 51, 'number': 'R1', 'costaccount': 41, 'dividebasis': 31, 'caldimension': 84}],"
            + "'cal_costrecord_subentity': [{'id': 61, 'costaccount': 41, 'entry': [{'caldimension': 81}]}]}}";

    /** Saves a changed copy of a stored record, as a form sends it. */
    private static OperationResult saveChanged(String entity, String opKey, long pk, String field, String value) {
        // The record is the stored one with a single field overwritten. The operation therefore
        // sees a record whose every other field matches the database.
        DynamicObject record = stored(entity, pk);
        record.set(field, value);
        return runOn(entity, opKey, OperateOption.create(), record);
    }

    /**
     * CD2 is refused as a duplicate of CD1 despite its order and its wrapping commas. CD3 passes
     * and is stored trimmed, with the two captions joined by "+" as its display name. The new CD5
     * has no name and fails the required-field check.
     */
    @Test
    public void dimensionSaveTrimsAndNamesFieldsAndRefusesSameFieldSet() {
        data(DATA);
        assertResult(run("cal_bd_caldimension", "save", 82L, 83L), "存在相同维度的核算维度,编码为CD1", 83L);
        DynamicObject cd3 = stored("cal_bd_caldimension", 83L);
        assertEquals("owner,location", cd3.getString("caldimension"));
        assertEquals("货主+仓位", cd3.getString("displayname"));
        assertEquals("请先检查必录项。", messages(runOn("cal_bd_caldimension", "save", null, "[{'number': 'CD5', 'caldimension': 'lot'}]")));
    }

    /**
     * DB4 is refused as a duplicate of DB2 once its trailing comma is trimmed. DB3 is stored as
     * "owner" with the single caption as its display name. DB5's explicit null name fails the
     * required-field check.
     */
    @Test
    public void divideBasisSaveTrimsAndNamesFieldsAndRefusesSameFieldSet() {
        data(DATA);
        assertResult(run("cal_bd_dividebasis", "save", 33L, 34L), "存在相同维度的划分依据,编码为DB2", 33L);
        assertEquals("owner", stored("cal_bd_dividebasis", 33L).getString("dividebasis"));
        assertEquals("货主", stored("cal_bd_dividebasis", 33L).getString("displayname"));
        assertEquals("请先检查必录项。", messages(runOn("cal_bd_dividebasis", "save", null, "[{'number': 'DB5', 'name': null, 'dividebasis': 'lot'}]")));
    }

    /**
     * Dimension 81 is used by cost record 61, so submit is refused at first. Once ischeckexistdata
     * is false, the same submit passes and moves the status to B.
     */
    @Test
    public void dimensionUsedInCostRecordsIsRefusedUnlessCheckIsOff() {
        data(DATA);
        assertEquals("此核算维度已发生业务数据，不允许修改。", messages(run("cal_bd_caldimension", "submit", 81L)));
        data("{'records': {'cal_dbparam': [{'key': 'ischeckexistdata', 'value': 'false'}]}}");
        assertEquals(Arrays.asList(81L), pks(run("cal_bd_caldimension", "submit", 81L)));
        assertEquals("B", stored("cal_bd_caldimension", 81L).getString("status"));
    }

    /**
     * CD4 and DB1 are both referenced by range 51, so changing them is refused on save and on
     * submit, and CD4 keeps "calorg". DB2 is referenced by nothing, so its change passes and
     * ",calorg," is stored trimmed.
     */
    @Test
    public void changingFieldsOfUsedRecordIsRefused() {
        data(DATA);
        assertEquals("保存失败：CD4已被cal_bd_calrange使用，不允许修改。",
                messages(saveChanged("cal_bd_caldimension", "save", 84L, "caldimension", "calorg,owner")));
        assertEquals("calorg", stored("cal_bd_caldimension", 84L).getString("caldimension"));
        assertEquals("保存失败：DB1已被cal_bd_calrange使用，不允许修改。",
                messages(saveChanged("cal_bd_dividebasis", "submit", 31L, "dividebasis", "warehouse")));
        // An unused record may change.
        assertEquals(Arrays.asList(32L), pks(saveChanged("cal_bd_dividebasis", "save", 32L, "dividebasis", ",calorg,")));
        assertEquals("calorg", stored("cal_bd_dividebasis", 32L).getString("dividebasis"));
    }

    /**
     * In each batch an unchanged record comes first and a used record with changed fields comes
     * second. Only the unchanged one is expected to pass, and DB1's stored fields stay as they
     * were.
     */
    @Test
    public void changingFieldsOfUsedRecordAfterUnchangedOneIsRefused() {
        data(DATA);
        DynamicObject cd4 = stored("cal_bd_caldimension", 84L);
        cd4.set("caldimension", "calorg,owner");
        assertResult(runOn("cal_bd_caldimension", "save", OperateOption.create(), stored("cal_bd_caldimension", 83L), cd4),
                "保存失败：CD4已被cal_bd_calrange使用，不允许修改。", 83L);
        DynamicObject db1 = stored("cal_bd_dividebasis", 31L);
        db1.set("dividebasis", "warehouse");
        assertResult(runOn("cal_bd_dividebasis", "save", OperateOption.create(), stored("cal_bd_dividebasis", 33L), db1),
                "保存失败：DB1已被cal_bd_calrange使用，不允许修改。", 33L);
        assertEquals("storageorgunit,warehouse", stored("cal_bd_dividebasis", 31L).getString("dividebasis"));
    }
}
