/*
 * Checks seven reports against the shared data that ReportData.make() builds before every test.
 * There are three rankings of retail provinces (events completed, completion rate, sales), two
 * rankings that count events scoring under 60 (grassroots and retail), and two link-progress
 * reports that set executed events against plans. search() opens a report for one period, and
 * assertRow and assertManager compare a row's org, people, counts and rank. The first test also
 * adds data after the first search to show the ranking reorder.
 */
package yrpg.slm.bllc.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.slm.bllc.plugin.Fixture.save;
import static yrpg.slm.bllc.plugin.report.ReportData.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Reports;

/**
 * Row order is asserted directly, so the expected rank 1 row is always at index 0 of a search
 * result.
 */
class EventRankingReportTest {

    @BeforeEach
    void data() {
        make();
    }

    @Test
    void completionCountRanksOrgsByTheEventsExecutedInThePeriod() {
        // In May P1 completes E1, E2 and E6, while E4 falls in April, E8 has no actual time, and
        // E5 is only saved. P2 completes E3. The period's number supplies yrpg_datetime.
        List<DynamicObject> rows = search("yrpg_event_num_rank_rpt", may);
        assertRow(rows.get(0), p1, x1, y1, 1);
        assertEquals(3, rows.get(0).getInt("yrpg_completion_num"));   // E1, E2, E6; E5 is not audited
        assertRow(rows.get(1), p2, x2, y2, 2);
        assertEquals(1, rows.get(1).getInt("yrpg_completion_num"));
        assertEquals("202405", rows.get(0).getString("yrpg_datetime"));

        // a third province under P2's org brings it to 4 events, ahead of P1
        DynamicObject p3 = org("江西零售省区", null);
        // This correspondence row maps province p3 to P2's org with P2's grassroots org and
        // experts, so events on p3's bill count toward P2: 1 + 3 = 4 beats P1's 3.
        save("yrpg_hdjclsdyb", "status", "C", "enable", "1", "yrpg_retail_province", p3, "yrpg_bos_adminorgls", p2,
                "yrpg_bos_adminorg", g2, "yrpg_grassroots_exp", x2, "yrpg_retail_manager", y2);
        DynamicObject bill = execute(p3);
        for (String code : new String[]{"E9", "E10", "E11"}) {
            event(bill, code, day(5, 3), c1, r2, 0);
        }
        audit("yrpg_execute", bill);
        rows = search("yrpg_event_num_rank_rpt", may);
        assertRow(rows.get(0), p2, x2, y2, 1);
        assertEquals(4, rows.get(0).getInt("yrpg_completion_num"));
    }

    @Test
    void completionRateSetsExecutedAgainstPlannedEvents() {
        // The rate is executed over planned events. P2 has none planned, so it shows 100% and
        // ranks first; P1 executes 3 of 7, where 3/7 = 0.42857 rounds to 42.86%.
        List<DynamicObject> rows = search("yrpg_event_rate_rank_rpt", may);
        assertRow(rows.get(0), p2, x2, y2, 1);
        assertEquals("100%", rows.get(0).getString("yrpg_completion_rate"));   // nothing planned
        assertRow(rows.get(1), p1, x1, y1, 2);
        assertEquals("42.86%", rows.get(1).getString("yrpg_completion_rate")); // 3 of 7
    }

    @Test
    void salesRankOrgsByTheirTotal() {
        // Only audited May events with an actual time count: P1's E5 (9999) is unaudited and E8
        // (100) has no time, so neither appears. April shows only E4's 500.
        List<DynamicObject> rows = search("yrpg_event_sales_rank_rpt", may);
        assertRow(rows.get(0), p1, x1, y1, 1);
        assertFigure("2300", rows.get(0).get("yrpg_xse"));   // 1200 + 800 + 300
        assertRow(rows.get(1), p2, x2, y2, 2);
        assertFigure("1500", rows.get(1).get("yrpg_xse"));
        assertFigure("500", search("yrpg_event_sales_rank_rpt", apr).get(0).get("yrpg_xse"));
    }

    @Test
    void managerRankingsShareTheEventsScoringUnderSixty() {
        // The grassroots report uses base scores and the retail report uses retail scores. Only
        // scores strictly below 60 are counted, which is why P1's E2 at exactly 60 is left out.
        // The share strings are asserted as written, "100.0%" beside "33.33%".
        List<DynamicObject> rows = search("yrpg_grassroots_mg_rank_rpt", may);
        assertManager(rows.get(0), g2, x2, 1, 1, "100.0%", 1);  // E3 38
        assertManager(rows.get(1), g1, x1, 3, 1, "33.33%", 2);   // E2 51 of E1, E2, E6
        rows = search("yrpg_retail_mg_rank_rpt", may);
        assertManager(rows.get(0), p2, y2, 1, 1, "100.0%", 1);  // E3 41
        assertManager(rows.get(1), p1, y1, 3, 1, "33.33%", 2);   // E6 40; E2 scores 60
    }

    @Test
    void linkProjectProgressSetsExecutionAgainstPlans() {
        // Row 1 is G1 with expert X1: 7 planned in May (int_0), 4 executed over April and May
        // (int_1), 3 executed in May (int_2). Row 0 is G2, which has no plan, so int_0 is null.
        List<DynamicObject> rows = search("yrpg_link_progress_base_rpt", may);
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(1);
        assertEquals(g1.getPkValue(), row.getDynamicObject("yrpg_org").getPkValue());
        assertEquals(x1.getPkValue(), row.getDynamicObject("yrpg_user").getPkValue());
        assertEquals(Arrays.asList(7, 4, 3), Arrays.asList(row.get("yrpg_int_0"), row.get("yrpg_int_1"), row.get("yrpg_int_2")));
        assertFigure("42.86", row.get("yrpg_decimal_0"));   // 100 * 3 / 7
        assertFigure("33.33", row.get("yrpg_decimal_1"));   // 100 * 4 (April, May) / 12 (5 + 7)
        assertFigure("68.17", row.get("yrpg_decimal_2"));   // (83.5 + 51 + 70) / 3
        row = rows.get(0);
        assertEquals(g2.getPkValue(), row.getDynamicObject("yrpg_org").getPkValue());
        assertNull(row.get("yrpg_int_0"));
        assertFigure("100", row.get("yrpg_decimal_0"));     // executed with nothing planned
        assertFigure("38", row.get("yrpg_decimal_2"));

        // The retail variant shows P1 with manager Y1 and averages retail scores rather than base
        // scores.
        row = search("yrpg_link_progress_retail_rpt", may).get(1);
        assertEquals(p1.getPkValue(), row.getDynamicObject("yrpg_org").getPkValue());
        assertEquals(y1.getPkValue(), row.getDynamicObject("yrpg_user").getPkValue());
        assertFigure("57.17", row.get("yrpg_decimal_2"));   // (71.5 + 60 + 40) / 3
    }

    @Test
    void choosingAnOrgShowsItsRowOnly() {
        // Each ranking filtered to one org must return only that org's row. The grassroots report
        // is filtered by G1 and the others by P1; the report id is the failure message.
        for (String id : Arrays.asList("yrpg_event_num_rank_rpt", "yrpg_event_rate_rank_rpt", "yrpg_event_sales_rank_rpt",
                "yrpg_retail_mg_rank_rpt", "yrpg_grassroots_mg_rank_rpt")) {
            DynamicObject org = id.startsWith("yrpg_grassroots") ? g1 : p1;
            Reports report = Reports.open(id).set("yrpg_search_date", may).set("yrpg_search_org", Collections.singletonList(org));
            List<DynamicObject> rows = report.search();
            assertEquals(1, rows.size(), id);
            assertEquals(org.getPkValue(), rows.get(0).getDynamicObject("yrpg_org_name").getPkValue(), id);
        }
    }

    /**
     * Opens the report, sets only the period filter and returns the result rows in report order.
     */
    private static List<DynamicObject> search(String report, DynamicObject period) {
        return Reports.open(report).set("yrpg_search_date", period).search();
    }

    /**
     * Checks a province-ranking row: the org, the grassroots expert and retail manager shown with
     * it, and its rank.
     */
    private static void assertRow(DynamicObject row, DynamicObject org, DynamicObject expert, DynamicObject manager, int rank) {
        assertEquals(org.getPkValue(), row.getDynamicObject("yrpg_org_name").getPkValue());
        assertEquals(expert.getPkValue(), row.getDynamicObject("yrpg_grassroots_exp").getPkValue());
        assertEquals(manager.getPkValue(), row.getDynamicObject("yrpg_retail_manager").getPkValue());
        assertEquals(rank, row.getInt("yrpg_ranking"));
    }

    /**
     * Checks a manager-ranking row. events is the total count, low is the count scoring under 60,
     * and share is the expected percentage text.
     */
    private static void assertManager(DynamicObject row, DynamicObject org, DynamicObject manager, int events, int low,
                                      String share, int rank) {
        assertEquals(org.getPkValue(), row.getDynamicObject("yrpg_org_name").getPkValue());
        assertEquals(manager.getPkValue(), row.getDynamicObject("yrpg_name").getPkValue());
        assertEquals(events, row.getInt("yrpg_activity_num"));
        assertEquals(low, row.getInt("yrpg_activity_num2"));
        assertEquals(share, row.getString("yrpg_proportion"));
        assertEquals(rank, row.getInt("yrpg_ranking"));
    }
}
