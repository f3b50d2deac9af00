/*
 * Tests the score detail report and the academic and retail officer rankings over the data
 * ReportData.make() builds. The detail report lists each audited event of a period with its joined
 * names and computed scores, and its customer and org filters narrow the list together. The
 * rankings average the per-event scores of each person and rank them. The last test shows that a
 * ranking needs a period and that the person's org path decides which ranking accepts them.
 */
package yrpg.slm.bllc.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.bllc.plugin.report.ReportData.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Reports;

/**
 * Each test starts from freshly built report data for April to June.
 */
class ScoreAndRankingReportTest {

    @BeforeEach
    void data() {
        make();
    }

    @Test
    void scoreDetailShowsEachAuditedEventOfThePeriodWithItsScores() {
        // May's audited events with an actual time are E1, E2, E3 and E6; E5 is unaudited and E4
        // is in April.
        Reports report = Reports.open("yrpg_act_score_detail_rpt").set("yrpg_search_date", may);
        Map<String, DynamicObject> rows = by("yrpg_eventcode", report.search());
        assertEquals(Arrays.asList("E1", "E2", "E3", "E6"), sorted(rows.keySet()));
        DynamicObject e1 = rows.get("E1");
        // Multi-select names are joined with commas in choice order, and an event without doctors
        // shows a single space.
        assertEquals("刘医生,陈医生", e1.getString("yrpg_doctors_name"));
        assertEquals("张学术,李学术", e1.getString("yrpg_officers_name"));
        assertEquals("同仁药房", e1.getString("yrpg_linkagename"));
        assertEquals(may.getPkValue(), e1.getDynamicObject("yrpg_period").getPkValue());
        assertEquals("基层甲", e1.getString("yrpg_grassroots_exp.name"));
        assertEquals("零售经理甲", e1.getString("yrpg_retail_manager.name"));
        // E1's customer score is the average of its two A answers, (80 + 90) / 2 = 85.
        assertFigure("85", e1.get("yrpg_score_customer"));
        assertFigure("83.5", e1.get("yrpg_base_score"));   // 0.3*85 + 0.4*70 + 0.3*100
        assertFigure("71.5", e1.get("yrpg_retail_score")); // 0.3*85 + 0.4*70 + 0.3*60
        DynamicObject e2 = rows.get("E2");
        assertNull(e2.get("yrpg_score_customer"));        // one customer's answer counts for nothing
        assertFigure("51", e2.get("yrpg_base_score"));     // 0.4*90 + 0.3*50
        assertEquals(" ", e2.getString("yrpg_doctors_name"));

        // Filtering by customer c1 keeps E1 and E3; adding org P2 as well leaves only E3, so the
        // filters combine.
        report.set("yrpg_search_number", c1);
        assertEquals(Arrays.asList("E1", "E3"), sorted(by("yrpg_eventcode", report.search()).keySet()));
        report.set("yrpg_search_org", Collections.singletonList(p2));
        assertEquals(Collections.singleton("E3"), by("yrpg_eventcode", report.search()).keySet());
        DynamicObject bill = execute(p2);
        // Month index 4 is May, and the time is midnight on the 31st, the period's end date, so
        // the end date counts as inside the period.
        event(bill, "E7", new GregorianCalendar(2024, 4, 31).getTime(), c1, r2, 0);   // the period's last day
        audit("yrpg_execute", bill);
        assertEquals(Arrays.asList("E3", "E7"), sorted(by("yrpg_eventcode", report.search()).keySet()));
    }

    @Test
    void academicRankingRanksOfficersByTheirAverageScore() {
        // Academic ranking uses base scores. O1 serves E1 and E2, giving (83.5 + 51) / 2 = 67.25;
        // O2 serves E1, E3 and E6, giving (83.5 + 38 + 70) / 3 = 63.83.
        Reports report = Reports.open("yrpg_academic_ranking_rpt").set("yrpg_search_date", may);
        List<DynamicObject> rows = report.search();
        assertEquals(2, rows.size());
        assertRank(rows.get(0), o1, "学术一组", 2, "67.25", 1);  // (83.5 + 51) / 2
        assertRank(rows.get(1), o2, "学术二组", 3, "63.83", 2);  // (83.5 + 38 + 70) / 3
        // Filtering by group a2 keeps only O2, who then ranks first.
        report.set("yrpg_search_org", Collections.singletonList(a2));
        rows = report.search();
        assertEquals(1, rows.size());
        assertRank(rows.get(0), o2, "学术二组", 3, "63.83", 1);
    }

    @Test
    void retailRankingRanksRepresentativesByTheirAverageScore() {
        // a part-time post in 零售二组 leaves r1 in his main department, counted once
        DynamicObject job = r1.getDynamicObjectCollection("entryentity").addNew();
        // r1 gets a part-time post in r2's department; the report still lists r1 once, under the
        // main department.
        job.set("ispartjob", true);
        job.set("orgstructure", r2.getDynamicObjectCollection("entryentity").get(0).get("orgstructure"));
        SaveServiceHelper.save(new DynamicObject[]{r1});
        // Retail ranking uses retail scores by representative. In May r1 has E1, E2 and E6 and r2
        // has E3 (41); April has only r1's E4 (40).
        Reports report = Reports.open("yrpg_retail_ranking_rpt").set("yrpg_search_date", may);
        List<DynamicObject> rows = report.search();
        assertEquals(2, rows.size());
        assertRank(rows.get(0), r1, "零售一组", 3, "57.17", 1);  // (71.5 + 60 + 40) / 3
        assertRank(rows.get(1), r2, "零售二组", 1, "41", 2);
        rows = report.set("yrpg_search_date", apr).search();
        assertEquals(1, rows.size());
        assertRank(rows.get(0), r1, "零售一组", 1, "40", 1);
    }

    @Test
    void rankingsNeedAPeriodAndAnOrgPathThatHasTheirSegment() {
        Reports academic = Reports.open("yrpg_academic_ranking_rpt");
        // Without a period the search returns nothing and raises one error.
        assertTrue(academic.search().isEmpty());
        assertEquals(Collections.singletonList("选择期间！"), academic.getView().getErrorNotifications());

        // The new user's group path has the academic segment but no retail one. The user is both
        // representative and officer on E7, whose single B answer of 75 scores 0.4*75 = 30.
        DynamicObject q = user("钱新人", org("学术三组", "亿润_医药事业群_营销中心_学术三组"));
        DynamicObject bill = execute(p1);
        event(bill, "E7", day(5, 28), c1, q, 0, q);
        audit("yrpg_execute", bill);
        scores("E7", "B", 75);
        Map<String, DynamicObject> rows = byName("yrpg_name", academic.set("yrpg_search_date", may).search());
        assertEquals("学术三组", rows.get("钱新人").getString("yrpg_org_name"));
        assertFigure("30", rows.get("钱新人").get("yrpg_act_scoreavg"));

        Reports retail = Reports.open("yrpg_retail_ranking_rpt").set("yrpg_search_date", may);
        // For the retail ranking the same user, as representative of E7, leads to no rows and one
        // error naming them.
        assertTrue(retail.search().isEmpty());
        assertEquals(Collections.singletonList("请规范\"钱新人\"的人员组织！"), retail.getView().getErrorNotifications());
    }

    /**
     * Checks a ranking row: the person, the group name text, the event count, the average to two
     * places and the rank.
     */
    private static void assertRank(DynamicObject row, DynamicObject person, String org, int count, String avg, int rank) {
        assertEquals(person.getPkValue(), row.getDynamicObject("yrpg_name").getPkValue());
        assertEquals(org, row.getString("yrpg_org_name"));
        assertEquals(count, row.getInt("yrpg_activity_num"));
        assertFigure(avg, row.get("yrpg_act_scoreavg"));
        assertEquals(rank, row.getInt("yrpg_ranking"));
    }
}
