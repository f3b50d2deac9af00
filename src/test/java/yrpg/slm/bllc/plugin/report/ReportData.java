/*
 * Builds the records every report test shares: orgs, users, periods, customers, doctors,
 * correspondence rows, execution bills with events, questionnaire scores and plans. make() must
 * run before any static field is read; it resets the host and assigns every field again, so each
 * test sees fresh records. The other static methods are helpers that tests also call to add data
 * after make(). assertFigure compares report decimals at two places, and by/byName key rows so
 * tests need not depend on row order.
 */
package yrpg.slm.bllc.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.bllc.plugin.Fixture.save;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Host;
import kd.host.Operations;

/**
 * The data the report tests share. Provinces P1, P2 with their grassroots orgs G1, G2 and experts X1/Y1, X2/Y2 (the
 * activity correspondence table, where a disabled row names others), periods April to June 2024, audited execution bills with events E1, E2, E6 (P1,
 * May), E3 (P2, May), E4 (P1, April), E8 (P1, with no actual time), a saved but unaudited E5 (P1, May) and questionnaire scores:
 * base score (B*0.4 + D*0.3 + A*0.3 from two answers up): E1 83.5, E2 51, E3 38, E4 40, E6 70;
 * retail score (B*0.4 + C*0.3 + A*0.3 likewise):          E1 71.5, E2 60, E3 41, E4 40, E6 40.
 * Plans (yrpg_epi, audited): P1 May 7 sessions (3 + 4), P1 April 5.
 */
final class ReportData {

    /**
     * p are retail provinces, g their grassroots orgs, a the academic groups.
     */
    static DynamicObject p1, p2, g1, g2, a1, a2;
    /**
     * Operating periods of 2024, numbered "202404" to "202406" by period().
     */
    static DynamicObject apr, may, jun;
    /**
     * o are academic officers in a1/a2, r are representatives in retail groups, x are grassroots
     * experts and y retail managers without departments. admin is the logged-in user.
     */
    static DynamicObject o1, o2, r1, r2, x1, x2, y1, y2, admin;
    /**
     * Customers used as event locations; c1 is the one the score detail report filters on.
     */
    static DynamicObject c1, c2;

    static void make() {
        Host.reset();
        p1 = org("湖南零售省区", null);
        p2 = org("湖北零售省区", null);
        g1 = org("湖南基层", null);
        g2 = org("湖北基层", null);
        // Academic and retail groups get a full path, while provinces and grassroots orgs use
        // their plain name as full name.
        a1 = org("学术一组", "亿润_医药事业群_营销中心_学术一组");
        a2 = org("学术二组", "亿润_医药事业群_营销中心_学术二组");
        DynamicObject l1 = org("零售一组", "亿润_医药事业群_营销中心_零售部_零售一组");
        DynamicObject l2 = org("零售二组", "亿润_医药事业群_营销中心_零售部_零售二组");
        DynamicObject yxqj = save("bd_periodtype", "number", "YXQJ", "name", "运营期间");
        apr = period(yxqj, 4, 30);
        may = period(yxqj, 5, 31);
        jun = period(yxqj, 6, 30);
        o1 = user("张学术", a1);
        o2 = user("李学术", a2);
        r1 = user("王零售", l1);
        r2 = user("赵零售", l2);
        x1 = user("基层甲", null);
        x2 = user("基层乙", null);
        y1 = user("零售经理甲", null);
        y2 = user("零售经理乙", null);
        admin = user("管理员", null);
        // The logged-in user is admin with org P1; the reward test expects admin as the auditor of
        // the generated bill.
        Host.login(admin.getLong("id"), p1.getLong("id"));
        save("yrpg_hdjclsdyb", "status", "C", "enable", "1", "yrpg_retail_province", p1, "yrpg_bos_adminorgls", p1,
                "yrpg_bos_adminorg", g1, "yrpg_grassroots_exp", x1, "yrpg_retail_manager", y1);
        save("yrpg_hdjclsdyb", "status", "C", "enable", "1", "yrpg_retail_province", p2, "yrpg_bos_adminorgls", p2,
                "yrpg_bos_adminorg", g2, "yrpg_grassroots_exp", x2, "yrpg_retail_manager", y2);
        // A disabled row maps P1 to X2/Y2; the ranking tests still expect X1/Y1 for P1, so this
        // row must not be picked.
        save("yrpg_hdjclsdyb", "status", "C", "enable", "0", "yrpg_retail_province", p1, "yrpg_bos_adminorgls", p1,
                "yrpg_bos_adminorg", g1, "yrpg_grassroots_exp", x2, "yrpg_retail_manager", y2);
        c1 = save("rm_mkt_custom", "number", "C1", "name", "同仁药房");
        c2 = save("rm_mkt_custom", "number", "C2", "name", "康宁药房");
        DynamicObject d1 = save("yrpg_doctor", "number", "D1", "name", "刘医生");
        DynamicObject d2 = save("yrpg_doctor", "number", "D2", "name", "陈医生");

        // Events go on four bills. Three are audited; the last, holding E5, is only saved, so E5
        // must stay out of every report.
        DynamicObject bill = execute(p1);
        add(event(bill, "E1", day(5, 10), c1, r1, 1200, o1, o2), "yrpg_doctors", d1, d2);
        event(bill, "E2", day(5, 12), c2, r1, 800, o1);
        audit("yrpg_execute", bill);
        bill = execute(p2);
        add(event(bill, "E3", day(5, 15), c1, r2, 1500, o2), "yrpg_doctors", d2);
        audit("yrpg_execute", bill);
        bill = execute(p1);
        event(bill, "E4", day(4, 20), c1, r1, 500, o1);
        event(bill, "E6", day(5, 25), c2, r1, 300, o2);
        event(bill, "E8", null, c2, r1, 100, o1);
        audit("yrpg_execute", bill);
        bill = execute(p1);
        event(bill, "E5", day(5, 20), c1, r1, 9999, o1);
        Operations.execute("yrpg_execute", "save", bill);

        // Traced for E1: the customer answers A average (80 + 90) / 2 = 85. Base is 0.4*70 +
        // 0.3*100 + 0.3*85 = 83.5, and retail is 0.4*70 + 0.3*60 + 0.3*85 = 71.5. E2's single A
        // answer adds nothing, giving base 0.4*90 + 0.3*50 = 51.
        scores("E1", "A", 80, "A", 90, "B", 70, "C", 60, "D", 100);
        scores("E2", "A", 50, "B", 90, "C", 80, "D", 50);
        scores("E3", "B", 50, "C", 70, "D", 60);
        scores("E4", "B", 100);
        scores("E6", "B", 100, "D", 100);
        scores("E5", "B", 10);

        // The plans carry this bill type; May's plan has rows of 3 and 4 sessions (total 7) and
        // April's one row of 5.
        DynamicObject bt = save("bos_billtype", "number", "yrpg_epi_BT", "name", "活动实例");
        plan(bt, may, 3, 4);
        plan(bt, apr, 5);
    }

    /** The rows by the value of a text column. */
    static Map<String, DynamicObject> by(String column, List<DynamicObject> rows) {
        // Insertion order is kept; if two rows share a key, the later row replaces the earlier
        // one.
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getString(column), row);
        }
        return map;
    }

    /** The rows by the name of a basedata column. */
    static Map<String, DynamicObject> byName(String column, List<DynamicObject> rows) {
        // Appending ".name" reads the name of the base data record in that column.
        return by(column + ".name", rows);
    }

    static List<String> sorted(Collection<String> keys) {
        // Sorts a copy so key sets can be compared as lists without depending on row order.
        List<String> list = new ArrayList<>(keys);
        Collections.sort(list);
        return list;
    }

    /** A figure to two decimals. */
    static void assertFigure(String expected, Object actual) {
        // Both sides are rounded half-up to two places, so 63.833 matches "63.83". actual must not
        // be null, since its text is parsed.
        assertEquals(new BigDecimal(expected).setScale(2, RoundingMode.HALF_UP),
                new BigDecimal(actual.toString()).setScale(2, RoundingMode.HALF_UP));
    }

    static DynamicObject org(String name, String fullname) {
        // Without a full name the org's name serves as its full name.
        return save("bos_adminorg", "number", name, "name", name, "fullname", fullname == null ? name : fullname);
    }

    static DynamicObject user(String name, DynamicObject dept) {
        // A department becomes the user's main post, with ispartjob false; users without one have
        // no post row.
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("number", name);
        u.set("name", name);
        if (dept != null) {
            DynamicObject job = u.getDynamicObjectCollection("entryentity").addNew();
            job.set("ispartjob", false);
            job.set("orgstructure", dept);
        }
        SaveServiceHelper.save(new DynamicObject[]{u});
        return u;
    }

    static Date day(int month, int day) {
        // Ten o'clock on the given day of 2024; month is 1-based and shifted for Calendar's
        // zero-based months.
        return new GregorianCalendar(2024, month - 1, day, 10, 0).getTime();
    }

    private static DynamicObject period(DynamicObject type, int month, int lastDay) {
        // Month 5 gives number "202405" and name "2024年5期", running from 1 May to 31 May at
        // midnight.
        return save("bd_period", "number", "2024" + (month < 10 ? "0" : "") + month, "name", "2024年" + month + "期",
                "periodyear", 2024, "periodnumber", month, "begindate", new GregorianCalendar(2024, month - 1, 1).getTime(),
                "enddate", new GregorianCalendar(2024, month - 1, lastDay).getTime(), "periodtype", type,
                "isadjustperiod", false);
    }

    static DynamicObject execute(DynamicObject province) {
        // The province fills both the bill's org and its retail province.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yrpg_execute");
        bill.set("org", province);
        bill.set("yrpg_retail_province", province);
        return bill;
    }

    /** A plan row of the execution bill: the event, when, where, by whom, its sales. */
    static DynamicObject event(DynamicObject bill, String code, Date time, DynamicObject customer,
                               DynamicObject representative, int sales, DynamicObject... officers) {
        // The customer fills both yrpg_customernumber and yrpg_doorkeeperdata; a null time leaves
        // the event without an actual time.
        DynamicObject row = bill.getDynamicObjectCollection("yrpg_plansheet").addNew();
        row.set("yrpg_eventcode", code);
        row.set("yrpg_eventname", "活动" + code);
        row.set("yrpg_actualtime", time);
        row.set("yrpg_customernumber", customer);
        row.set("yrpg_doorkeeperdata", customer);
        row.set("yrpg_representative", representative);
        row.set("yrpg_totalsales", sales);
        return add(row, "yrpg_officers", officers);
    }

    /** Chooses basedata in a multi-select field of the row. */
    static DynamicObject add(DynamicObject row, String field, DynamicObject... chosen) {
        // Multi-select entries keep each chosen record under fbasedataid; an empty choice leaves
        // the field empty. Returns the row so calls can be chained.
        for (DynamicObject o : chosen) {
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", o);
        }
        return row;
    }

    static void audit(String entity, DynamicObject bill) {
        // A failed audit throws instead of letting a test run on incomplete data.
        if (!Operations.execute(entity, "audit", bill).isEmpty()) {
            throw new IllegalStateException("audit failed");
        }
    }

    /** Questionnaire answers of an event: type, score, type, score... */
    static void scores(String event, Object... typesAndScores) {
        // Saves one score record per type/score pair, so the arguments must come in pairs; an odd
        // count throws on the missing score.
        for (int i = 0; i < typesAndScores.length; i += 2) {
            save("yrpg_questionnaire_score", "yrpg_epinum", event, "yrpg_type", typesAndScores[i],
                    "yrpg_score", typesAndScores[i + 1]);
        }
    }

    private static void plan(DynamicObject billType, DynamicObject period, int... sessions) {
        // Every plan belongs to province P1. Its total is the sum of its sessions, so sessions 3
        // and 4 give 7.
        DynamicObject epi = BusinessDataServiceHelper.newDynamicObject("yrpg_epi");
        epi.set("yrpg_retail_province", p1);
        epi.set("yrpg_activitytime01", period);
        epi.set("yrpg_billtypefield", billType);
        int total = 0;
        for (int s : sessions) {
            epi.getDynamicObjectCollection("yrpg_plansheet").addNew().set("yrpg_session", s);
            total += s;
        }
        epi.set("yrpg_collect", total);
        audit("yrpg_epi", epi);
    }
}
