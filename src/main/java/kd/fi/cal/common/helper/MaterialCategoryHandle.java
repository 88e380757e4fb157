package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The material category of bills and balances. A material's category is kept per organization in
 * its accounting info ({@code bd_materialcalinfo}: {@code createorg}, {@code masterid},
 * {@code materialcategory}); a bill takes the categories of its organization ({@code calorg}, or
 * {@code org} on bills that have no {@code calorg}).
 */
public class MaterialCategoryHandle {

    private static final String CATEGORY = "materialcategory";

    /**
     * The set is unmodifiable, and every caller gets this same instance.
     */
    private static final Set<String> HEAD_STORAGEORGUNIT_ENTITYS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("cal_bal", "cal_balance", "cal_standcost_bal", "cal_costdiffgroupbill")));

    /** The entities that keep {@code storageorgunit} on the header. */
    public static Set<String> getHeadStorageorgunitEntitys() {
        return HEAD_STORAGEORGUNIT_ENTITYS;
    }

    /**
     * Sets the {@code materialcategory} of every row holding a material (the header, or the rows of
     * each entry that has the field) from the stored categories of the bill's organization; a
     * material without one gets none. The bills are changed in memory; the operation stores them.
     */
    public static void handle4Bill(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // The map is keyed by identity, so each row object is kept once whatever its equals does.
        // Each row keeps the org of its own bill.
        Map<DynamicObject, Long> rowOrgs = new IdentityHashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectType type = bill.getDataEntityType();
            // Bills whose type has no calorg use org instead.
            long orgId = bill.getLong(type.getProperty("calorg") != null ? "calorg" : "org");
            List<DynamicObject> rows = new ArrayList<>();
            // The header counts as a row only when its type has both material and
            // materialcategory.
            if (hasCategory(type)) {
                rows.add(bill);
            }
            for (IDataEntityProperty p : type.getProperties()) {
                // Only the bill's direct entries are looked at, and only those whose row type has
                // both fields.
                if (p instanceof EntryProp && hasCategory(((EntryProp) p).getItemType())) {
                    rows.addAll(bill.getDynamicObjectCollection(p.getName()));
                }
            }
            for (DynamicObject row : rows) {
                rowOrgs.put(row, orgId);
                materialIds.add(row.getLong("material"));
            }
            orgIds.add(orgId);
        }
        // When no row holds a category field, no query is made.
        if (rowOrgs.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("createorg", "in", orgIds);
        filter.and("masterid", "in", materialIds);
        Map<String, Long> categories = new HashMap<>(16);
        for (DynamicObject info : QueryServiceHelper.query("bd_materialcalinfo", "createorg,masterid," + CATEGORY,
                filter.toArray())) {
            // If org#material occurs twice in the result, the last row read wins.
            categories.put(info.getLong("createorg") + "#" + info.getLong("masterid"), info.getLong(CATEGORY));
        }
        for (Map.Entry<DynamicObject, Long> e : rowOrgs.entrySet()) {
            DynamicObject row = e.getKey();
            // A material with no info in the bill's org gets null, which clears any category the
            // row had.
            row.set(CATEGORY, categories.get(e.getValue() + "#" + row.getLong("material")));
        }
    }

    private static boolean hasCategory(DynamicObjectType type) {
        return type.getProperty(CATEGORY) != null && type.getProperty("material") != null;
    }
}
