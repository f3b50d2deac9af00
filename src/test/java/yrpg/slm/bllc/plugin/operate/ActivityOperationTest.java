/*
 * Tests three operations on activity bills. Saving an application records a time. Auditing or
 * unauditing a change order rewrites the plan rows of the application it is linked to. Auditing or
 * unauditing a plan modification rewrites the rows and total of its linked plan. Each test builds
 * bills in memory with bill(), saves them and records the link with saveLinked(), runs the
 * operation through Operations.execute, then reads the stored bill back with reload() before
 * asserting. The doctor, officer and store records made in setUp supply the base data values
 * placed in rows.
 */
package yrpg.slm.bllc.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Host;
import kd.host.Operations;
import kd.host.Store;
import yrpg.slm.bllc.plugin.Fixture;

/**
 * 活动申请保存时间、变更单与计划修改单审核/反审核反写
 */
public class ActivityOperationTest {

    /**
     * Base data records rebuilt before every test and placed into entry rows; assertions compare
     * against their names or primary keys.
     */
    private DynamicObject doctor;
    private DynamicObject officer;
    private DynamicObject store;

    /**
     * The host is reset before the fixtures are saved, so each test starts with only these three
     * records plus what it saves itself.
     */
    @BeforeEach
    public void setUp() {
        Host.reset();
        doctor = Fixture.save("yrpg_doctor", "name", "张医生");
        officer = Fixture.save("bos_user", "name", "李专员");
        store = Fixture.save("rm_mkt_custom", "name", "一号店");
    }

    /** A bill with one row for each value of the entry's field. */
    private static DynamicObject bill(String entity, String entry, String field, Object... values) {
        // Adds one entry row per value and sets the same field on each; for example three values
        // "B-01", "B-02", "B-03" give three rows.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Object value : values) {
            bill.getDynamicObjectCollection(entry).addNew().set(field, value);
        }
        return bill;
    }

    /** Saves both bills, the target linked to the source it was made from. */
    private static void saveLinked(DynamicObject target, DynamicObject source) {
        // Both bills are saved in one call before linking, because the link is keyed by the ids
        // that saving assigns. Store.link takes the target's entity and id first, then the
        // source's.
        SaveServiceHelper.save(new DynamicObject[]{source, target});
        Store.link(target.getDataEntityType().getName(), target.getLong("id"),
                source.getDataEntityType().getName(), source.getLong("id"));
    }

    private static DynamicObject reload(DynamicObject bill) {
        // Looks the bill up again by entity name and primary key, so assertions see what the
        // operation stored rather than the in-memory object.
        return Store.find(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    @Test
    public void savingAnApplicationStampsTheTime() {
        DynamicObject application = bill("yrpg_epi_application", "yrpg_plansheet", "yrpg_eventcode", "HD-01");
        // Taken before the save, so the stamp must fall between this moment and the check after
        // reload; both bounds are inclusive.
        Date before = new Date();

        // An empty list from Operations.execute means the operation reported no errors.
        assertTrue(Operations.execute("yrpg_epi_application", "save", application).isEmpty());
        Date stamped = reload(application).getDate("yrpg_feishudate");
        assertFalse(stamped.before(before));
        assertFalse(stamped.after(new Date()));
    }

    @Test
    public void changeOrderAuditWritesItsRowsBackToTheApplication() {
        DynamicObject application = bill("yrpg_epi_application", "yrpg_plansheet", "yrpg_eventcode", "A-01");
        // The change order keeps its new rows in the entry yrpg_plansheet1, whose field names
        // differ from the application's: yrpg_textfield maps to yrpg_eventcode, yrpg_eventbudget1
        // to yrpg_eventbudget, yrpg_basedatafield5 to yrpg_basedatafield, yrpg_integerfield1 to
        // yrpg_integerfield, and yrpg_doctors1/yrpg_officers1 to yrpg_doctors/yrpg_officers.
        DynamicObject change = bill("yrpg_epi_changeorder", "yrpg_plansheet1", "yrpg_textfield", "B-01", "B-02", "B-03");
        // Only the middle row gets a budget, store, integer and multi-select values, so the checks
        // on rows.get(1) show that values reach the matching row and not just the first.
        DynamicObject row = change.getDynamicObjectCollection("yrpg_plansheet1").get(1);
        row.set("yrpg_eventbudget1", 800);
        row.set("yrpg_basedatafield5", store);
        row.set("yrpg_integerfield1", 5);
        row.getDynamicObjectCollection("yrpg_doctors1").addNew().set("fbasedataid", doctor);
        row.getDynamicObjectCollection("yrpg_officers1").addNew().set("fbasedataid", officer);
        saveLinked(change, application);

        assertTrue(Operations.execute("yrpg_epi_changeorder", "audit", change).isEmpty());
        DynamicObjectCollection rows = reload(application).getDynamicObjectCollection("yrpg_plansheet");
        // The application's single A-01 row is replaced by the three rows of the change order,
        // renumbered so the third row has seq 3.
        assertEquals(3, rows.size());
        assertEquals("B-01", rows.get(0).getString("yrpg_eventcode"));
        assertEquals(3, rows.get(2).getInt("seq"));
        // compareTo is used instead of equals so a stored 800 with a different scale still
        // matches.
        assertEquals(0, rows.get(1).getBigDecimal("yrpg_eventbudget").compareTo(new java.math.BigDecimal(800)));
        assertEquals("张医生", rows.get(1).getDynamicObjectCollection("yrpg_doctors").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals(officer.getPkValue(), rows.get(1).getDynamicObjectCollection("yrpg_officers").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals("一号店", rows.get(1).getDynamicObject("yrpg_basedatafield").getString("name"));
        assertEquals(5, rows.get(1).getInt("yrpg_integerfield"));
        // After audit the change order's status is "C"; after unaudit it is "A".
        assertEquals("C", reload(change).getString("billstatus"));
    }

    @Test
    public void changeOrderUnauditRestoresTheOriginalRowsAndDropsSurplusOnes() {
        DynamicObject application = bill("yrpg_epi_application", "yrpg_plansheet", "yrpg_eventcode", "B-01", "B-02", "B-03");
        // For unaudit the change order's own yrpg_plansheet entry, which uses the application's
        // field names, holds the rows to restore.
        DynamicObject change = bill("yrpg_epi_changeorder", "yrpg_plansheet", "yrpg_eventcode", "A-01");
        change.getDynamicObjectCollection("yrpg_plansheet").get(0).getDynamicObjectCollection("yrpg_officers").addNew().set("fbasedataid", officer);
        change.getDynamicObjectCollection("yrpg_plansheet").get(0).set("yrpg_basedatafield", store);
        change.getDynamicObjectCollection("yrpg_plansheet").get(0).set("yrpg_integerfield", 7);
        saveLinked(change, application);

        assertTrue(Operations.execute("yrpg_epi_changeorder", "unaudit", change).isEmpty());
        DynamicObjectCollection rows = reload(application).getDynamicObjectCollection("yrpg_plansheet");
        // The application's three rows shrink to the single A-01 row, and the row carries the
        // officer, the store and the integer 7.
        assertEquals(1, rows.size());
        assertEquals("A-01", rows.get(0).getString("yrpg_eventcode"));
        assertEquals(1, rows.get(0).getDynamicObjectCollection("yrpg_officers").size());
        assertEquals(store.getPkValue(), rows.get(0).getDynamicObject("yrpg_basedatafield").getPkValue());
        assertEquals(7, rows.get(0).getInt("yrpg_integerfield"));
        assertEquals("A", reload(change).getString("billstatus"));
    }

    @Test
    public void planModificationAuditAndUnauditWriteBackToThePlan() {
        // The plan starts with three rows of one session each; the modification carries two new
        // rows (4 and 6) and a header total of 10.
        DynamicObject plan = bill("yrpg_epi", "yrpg_plansheet", "yrpg_session", 1, 1, 1);
        DynamicObject modification = bill("yrpg_epi_modification", "yrpg_plansheet", "yrpg_session", 4, 6);
        modification.set("yrpg_collect", 10);
        // The chain store is set by primary key here, yet the plan row is expected to come back
        // with the full record and its name.
        modification.getDynamicObjectCollection("yrpg_plansheet").get(0).set("yrpg_chainstore", store.getPkValue());
        modification.getDynamicObjectCollection("yrpg_plansheet").get(0).set("yrpg_place", "大厅");
        // The yrpg_plansheet1 entry holds four rows (sessions 2, 3, 5, 7) that unaudit writes back
        // to the plan. There the store travels in yrpg_basedatafield and lands in the plan's
        // yrpg_chainstore.
        for (int session : new int[]{2, 3, 5, 7}) {
            DynamicObject row = modification.getDynamicObjectCollection("yrpg_plansheet1").addNew();
            row.set("yrpg_integerfield1", session);
            row.set("yrpg_basedatafield", store);
        }
        saveLinked(modification, plan);

        assertTrue(Operations.execute("yrpg_epi_modification", "audit", modification).isEmpty());
        DynamicObject audited = reload(plan);
        // Audit copies the modification's header total (10) and its two yrpg_plansheet rows to the
        // plan; the second row had no store set, so its chain store is null.
        assertEquals(10, audited.getInt("yrpg_collect"));
        DynamicObjectCollection rows = audited.getDynamicObjectCollection("yrpg_plansheet");
        assertEquals(2, rows.size());
        assertEquals("一号店", rows.get(0).getDynamicObject("yrpg_chainstore").getString("name"));
        assertEquals("大厅", rows.get(0).getString("yrpg_place"));
        assertNull(rows.get(1).getDynamicObject("yrpg_chainstore"));
        assertEquals(6, rows.get(1).getInt("yrpg_session"));

        assertTrue(Operations.execute("yrpg_epi_modification", "unaudit", modification).isEmpty());
        DynamicObject unaudited = reload(plan);
        // After unaudit the plan total is 17, the sum of the four yrpg_plansheet1 sessions. The
        // plan has four rows, and the last has session 7 and seq 4.
        assertEquals(2 + 3 + 5 + 7, unaudited.getInt("yrpg_collect"));
        rows = unaudited.getDynamicObjectCollection("yrpg_plansheet");
        assertEquals(4, rows.size());
        assertEquals(7, rows.get(3).getInt("yrpg_session"));
        assertEquals(4, rows.get(3).getInt("seq"));
        assertEquals(store.getPkValue(), rows.get(3).getDynamicObject("yrpg_chainstore").getPkValue());
    }
}
