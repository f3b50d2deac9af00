/*
 * Tests the button on the academic ranking report that generates the monthly reward bill for
 * academic officers. After make(), a June scenario is added and the search is run, then the button
 * click creates one audited bill for the searched period that lists the best officers. The second
 * test walks one report view through a missing period, a first bill, a repeat for the same period
 * and a period changed without searching, and checks the error notifications in the order they
 * were raised.
 */
package yrpg.slm.bllc.plugin.report;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.slm.bllc.plugin.report.ReportData.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Reports;
import kd.host.Store;

/**
 * Each test starts from the data ReportData.make() builds, with April to June periods and admin
 * logged in.
 */
class RewardBillTest {

    @BeforeEach
    void data() {
        make();
    }

    @Test
    void theBestOfTheOfficersWithThreeActivitiesAreRewardedTiesTogether() {
        // June: J1 scores 0.4*100 = 40, J2 and J3 20, J4 10
        DynamicObject o3 = user("O3", a1), o4 = user("O4", a1), o5 = user("O5", a1), o6 = user("O6", a2), o7 = user("O7", a2);
        // Officers per event: J1 has O1, O2, O6, O7; J2 has O1 to O5; J3 has O1 to O6; J4 has O3
        // to O6. O1 to O6 each reach three events, and O7 has one.
        DynamicObject bill = execute(p1);
        event(bill, "J1", day(6, 5), c1, r1, 0, o1, o2, o6, o7);
        event(bill, "J2", day(6, 6), c1, r1, 0, o1, o2, o3, o4, o5);
        event(bill, "J3", day(6, 7), c1, r1, 0, o1, o2, o3, o4, o5, o6);
        event(bill, "J4", day(6, 8), c1, r1, 0, o3, o4, o5, o6);
        audit("yrpg_execute", bill);
        // Two B answers of 100 give J1 0.4*100 = 40. J2 and J3 score 0.4*50 = 20 and J4 0.4*25 =
        // 10.
        scores("J1", "B", 100, "B", 100);
        scores("J2", "B", 50);
        scores("J3", "B", 50);
        scores("J4", "B", 25);

        Reports report = Reports.open("yrpg_academic_ranking_rpt").set("yrpg_search_date", jun);
        // All seven officers with a June event appear, including O7 with one event.
        assertEquals(7, report.search().size());
        report.click("yrpg_ack");
        assertEquals(singletonList("学术专员联动活动月度奖励单-生成成功"), report.getView().getSuccessNotifications());
        List<DynamicObject> bills = Store.all("yrpg_monthreward_officer");
        assertEquals(1, bills.size());
        DynamicObject reward = bills.get(0);
        // The bill number is built from the period number with a three-digit sequence; the bill is
        // audited by the logged-in admin.
        assertEquals("XSJL-202406-001", reward.getString("billno"));
        assertEquals("C", reward.getString("billstatus"));
        assertEquals(jun.getPkValue(), reward.getDynamicObject("yrpg_period").getPkValue());
        assertEquals("管理员", reward.getString("auditor.name"));
        // six of seven have three activities: one reward, shared by O1 and O2, who tie on 3 and (40 + 20 + 20) / 3
        Map<String, DynamicObject> rows = byName("yrpg_officers", reward.getDynamicObjectCollection("yrpg_entryentity"));
        // O1 and O2 tie at (40 + 20 + 20) / 3 = 26.67. O6 has (40 + 20 + 10) / 3 = 23.33 and O3 to
        // O5 have (20 + 20 + 10) / 3 = 16.67, so only the tied pair is listed.
        assertEquals(asList("张学术", "李学术"), sorted(rows.keySet()));
        DynamicObject row = rows.get("李学术");
        assertFigure("1000", row.get("yrpg_money"));
        assertFigure("26.67", row.get("yrpg_act_scoreavg"));
        assertEquals(3, row.getInt("yrpg_activity_num"));
        assertEquals("学术二组", row.getString("yrpg_org_name"));
        assertEquals("202406", row.getString("yrpg_datetime"));
    }

    @Test
    void theRewardBillNeedsAPeriodItsRowsAndNoBillBefore() {
        // Clicking before any period is chosen raises the first error and creates nothing.
        Reports report = Reports.open("yrpg_academic_ranking_rpt");
        report.click("yrpg_ack");
        report.set("yrpg_search_date", may).search();
        report.click("yrpg_ack");   // O2 alone has three activities: a bill with nobody rewarded
        // A second click for May finds the bill already made for that period and raises the second
        // error.
        report.click("yrpg_ack");
        // June is set but not searched, so the filter no longer matches the period of the shown
        // report and the third error follows.
        report.set("yrpg_search_date", jun).click("yrpg_ack");
        assertEquals(asList("请选择月份！", "已存在相同期间的“学术专员联动活动月度奖励单”。", " 存在过滤期间与报表期间不匹配。"),
                report.getView().getErrorNotifications());
        List<DynamicObject> bills = Store.all("yrpg_monthreward_officer");
        assertEquals(1, bills.size());
        assertEquals("XSJL-202405-001", bills.get(0).getString("billno"));
        assertEquals(0, bills.get(0).getDynamicObjectCollection("yrpg_entryentity").size());
    }
}
