/*
 * Checks the field-change plugins on each of the four plan-entry forms, driving each form only
 * through its model and entry actions. The tests cover event codes numbered from the bill number,
 * event names built from date, org, customer and type, the place filled from the store's
 * addresses, and the budget capped by the doctors' rates for the chosen period. Every test loops
 * over FORMS so that one set of assertions holds for all four layouts.
 */
package yrpg.slm.bllc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.host.FormView;
import kd.host.Forms;
import yrpg.slm.bllc.plugin.Fixture;

/** The four ActivityApplicationFieldChange*FormPlugin on the application and change order forms, PC and mobile. */
public class ActivityFieldChangeFormTest {

    /** A form and its plan-row fields: entry, code, name, customer, type, time, store, place, period, doctors, budget. */
    private static final String[][] FORMS = {
        {"yrpg_epi_application", "yrpg_plansheet", "yrpg_eventcode", "yrpg_eventname", "yrpg_customernumber",
            "yrpg_developactivities", "yrpg_eventtime", "yrpg_doorkeeperdata", "yrpg_newlocation", "yrpg_period",
            "yrpg_doctors", "yrpg_eventbudget"},
        {"yrpg_epi_application_mob", "yrpg_plansheet", "yrpg_eventcode", "yrpg_eventname", "yrpg_customernumber",
            "yrpg_developactivities", "yrpg_eventtime", "yrpg_doorkeeperdata", "yrpg_newlocation", "yrpg_period",
            "yrpg_doctors", "yrpg_eventbudget"},
        {"yrpg_epi_changeorder", "yrpg_plansheet1", "yrpg_textfield", "yrpg_textfield1", "yrpg_basedatafield2",
            "yrpg_combofield", "yrpg_datefield", "yrpg_basedatafield3", "yrpg_newlocation1", "yrpg_period1",
            "yrpg_doctors1", "yrpg_eventbudget1"},
        {"yrpg_epi_changeorder_mob", "yrpg_plansheet1", "yrpg_textfield", "yrpg_textfield1", "yrpg_basedatafield2",
            "yrpg_combofield", "yrpg_datefield", "yrpg_basedatafield3", "yrpg_newlocation1", "yrpg_period1",
            "yrpg_doctors1", "yrpg_eventbudget1"},
    };
    /**
     * Column indexes into a FORMS row; column 0 is the form id.
     */
    private static final int ENTRY = 1, CODE = 2, NAME = 3, CUSTOMER = 4, TYPE = 5, TIME = 6, STORE = 7, PLACE = 8,
            PERIOD = 9, DOCTORS = 10, BUDGET = 11;

    @BeforeEach
    public void setUp() {
        // The plugins read MR00266 once per JVM, so each test must store it again under its fixed
        // id.
        Fixture.reset();
    }

    /**
     * Returns each plan row's event code in row order.
     */
    private static List<Object> codes(FormView view, String[] f) {
        List<Object> codes = new ArrayList<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection(f[ENTRY])) {
            codes.add(row.get(f[CODE]));
        }
        return codes;
    }

    /**
     * Builds the codes the plugin should give: billno, a dash, then the row number padded to two
     * digits, so ("SQ001", 10) ends with "SQ001-09" and "SQ001-10".
     */
    private static List<Object> expected(String billno, int rows) {
        List<Object> codes = new ArrayList<>();
        for (int i = 1; i <= rows; i++) {
            codes.add(billno + (i < 10 ? "-0" : "-") + i);
        }
        return codes;
    }

    /**
     * Codes always follow the current row order: deleting a row renumbers the rest, a copied row
     * joins the numbering, and a new bill number rewrites every code.
     */
    @Test
    public void eventCodesFollowTheBillNumberAndTheRows() {
        for (String[] f : FORMS) {
            FormView view = Forms.open(f[0]);
            // The bill number is set before any row is added, so new rows take it straight away.
            view.getModel().setValue("billno", "SQ001");
            for (int i = 0; i < 10; i++) {
                view.newEntry(f[ENTRY]);
            }
            assertEquals(expected("SQ001", 10), codes(view, f), f[0]);
            // After deleting row 0 the nine rows left must run from -01 to -09, not from -02 to
            // -10.
            view.deleteEntry(f[ENTRY], 0);
            assertEquals(expected("SQ001", 9), codes(view, f), f[0]);
            view.copyEntryRow(f[ENTRY], 3);
            assertEquals(expected("SQ001", 10), codes(view, f), f[0]);
            view.getModel().setValue("billno", "SQ002");
            assertEquals(expected("SQ002", 10), codes(view, f), f[0]);
        }
    }

    /**
     * The name is date-org-customer-type, and it is rebuilt whenever any one of these changes.
     */
    @Test
    public void theEventNameJoinsDateOrgCustomerAndType() {
        DynamicObject org = Fixture.save("bos_adminorg", "number", "HD", "name", "华东零售");
        DynamicObject lbx = Fixture.save("rm_mkt_custom", "number", "C1", "name", "老百姓大药房");
        DynamicObject yf = Fixture.save("rm_mkt_custom", "number", "C2", "name", "益丰大药房");
        DynamicObject south = Fixture.save("bos_adminorg", "number", "HN", "name", "华南零售");
        for (String[] f : FORMS) {
            FormView view = Forms.open(f[0]);
            IDataModel model = view.getModel();
            model.setValue("org", org.getPkValue());
            int row = view.newEntry(f[ENTRY]);
            // Calendar months count from zero, so month 4 is May and the name shows 05月06日.
            model.setValue(f[TIME], new GregorianCalendar(2024, 4, 6).getTime(), row);
            model.setValue(f[TYPE], "HZJY", row);
            // With date and type set but no customer, no name is built yet.
            assertNull(model.getValue(f[NAME], row), f[0]);
            model.setValue(f[CUSTOMER], lbx, row);
            assertEquals("2024年05月06日-华东零售-老百姓大药房-患者教育", model.getValue(f[NAME], row), f[0]);
            // The customer can be set either as an object or by its pk value, and both give the
            // same name.
            model.setValue(f[CUSTOMER], yf.getPkValue(), row);
            assertEquals("2024年05月06日-华东零售-益丰大药房-患者教育", model.getValue(f[NAME], row), f[0]);
            // An unknown type code such as XX is shown as ？？？？.
            String[][] types = {{"JKZX", "健康咨询"}, {"DYJY", "店员教育"}, {"SQHD", "社区活动"}, {"XX", "？？？？"}};
            for (String[] type : types) {
                model.setValue(f[TYPE], type[0], row);
                assertEquals("2024年05月06日-华东零售-益丰大药房-" + type[1], model.getValue(f[NAME], row), f[0]);
            }
            model.setValue(f[TIME], new GregorianCalendar(2024, 11, 31).getTime(), row);
            assertEquals("2024年12月31日-华东零售-益丰大药房-？？？？", model.getValue(f[NAME], row), f[0]);
            // Changing the header org also rewrites the names of existing rows.
            model.setValue("org", south.getPkValue());
            assertEquals("2024年12月31日-华南零售-益丰大药房-？？？？", model.getValue(f[NAME], row), f[0] + ": org changed");
        }
    }

    /**
     * Saves a customer with one address row for each pair of address and default flag.
     */
    private static DynamicObject store(String number, Object... addressDefaults) {
        DynamicObject store = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("rm_mkt_custom");
        store.set("number", number);
        for (int i = 0; i < addressDefaults.length; i += 2) {
            DynamicObject address = store.getDynamicObjectCollection("customer_address").addNew();
            address.set("address", addressDefaults[i]);
            address.set("default_address", addressDefaults[i + 1]);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{store});
        return store;
    }

    /**
     * The place takes the store's default address, or its first address when none is the default;
     * an unknown store leaves the place as it was, and clearing the store clears the place.
     */
    @Test
    public void theActivityPlaceIsTheStoresDefaultOrFirstAddress() {
        DynamicObject withDefault = store("S1", "人民路1号", false, "解放路2号", true);
        DynamicObject withoutDefault = store("S2", "中山路3号", false, "北京路4号", false);
        DynamicObject unknown = store("S3", "西湖路5号", true);
        // The stored record keeps S3, but the object put on the row now carries S9, so nothing
        // matches it.
        unknown.set("number", "S9"); // no standard customer carries this number
        for (String[] f : FORMS) {
            FormView view = Forms.open(f[0]);
            IDataModel model = view.getModel();
            int row = view.newEntry(f[ENTRY]);
            model.setValue(f[STORE], withDefault, row);
            assertEquals("解放路2号", model.getValue(f[PLACE], row), f[0]);
            model.setValue(f[STORE], withoutDefault.getPkValue(), row);
            assertEquals("中山路3号", model.getValue(f[PLACE], row), f[0]);
            model.setValue(f[STORE], unknown, row);
            assertEquals("中山路3号", model.getValue(f[PLACE], row), f[0] + ": no such customer");
            model.setValue(f[STORE], null, row);
            assertNull(model.getValue(f[PLACE], row), f[0]);
        }
    }

    /**
     * The budget is clamped between zero and a cap that comes from the period and the doctors' job
     * titles. Manager plus assistant at 90 minutes caps it at 4500, and the assistant alone gives
     * 1500, so the manager's share is 3000.
     */
    @Test
    public void theBudgetIsKeptWithinTheDoctorsRates() {
        DynamicObject ninety = Fixture.save("yrpg_duration", "name", "90分钟", "yrpg_minute", 90);
        DynamicObject manager = Fixture.save("yrpg_doctor", "name", "厅经理", "job_title", "0");
        DynamicObject assistant = Fixture.save("yrpg_doctor", "name", "助教", "job_title", "3");
        DynamicObject untitled = Fixture.save("yrpg_doctor", "name", "实习生", "job_title", "");
        for (String[] f : FORMS) {
            FormView view = Forms.open(f[0]);
            IDataModel model = view.getModel();
            int row = view.newEntry(f[ENTRY]);
            model.setValue(f[BUDGET], 800, row);
            // Without a period the cap is 0, so 800 drops to 0.
            assertEquals(0, budget(model, f, row), f[0] + ": no period");
            model.setValue(f[PERIOD], ninety, row);
            model.setValue(f[BUDGET], 800, row);
            assertEquals(0, budget(model, f, row), f[0] + ": no doctors");
            // The multi-select doctors field accepts a mix of an object and a pk value.
            model.setValue(f[DOCTORS], Arrays.asList(manager, assistant.getPkValue()), row);
            // 5000.50 is above the 4500 cap and is cut to exactly 4500.
            model.setValue(f[BUDGET], new BigDecimal("5000.50"), row);
            assertEquals(4500, budget(model, f, row), f[0]);
            model.setValue(f[BUDGET], -1, row);
            assertEquals(0, budget(model, f, row), f[0]);
            model.setValue(f[BUDGET], 3000, row);
            assertEquals(3000, budget(model, f, row), f[0]);
            // Only the two real violations raise tips; the drops to 0 with no period or no doctors
            // above raise none.
            assertEquals(Arrays.asList("活动预算超出，最高额度4500元。", "活动预算不能为负数。"), view.getTipNotifications());
            model.setValue(f[DOCTORS], Arrays.asList(assistant, untitled), row);
            // A doctor with an empty job title adds nothing, so the cap is the assistant's 1500
            // alone.
            assertEquals(1500, budget(model, f, row), f[0] + ": a doctor with no job title");
            model.setValue(f[DOCTORS], null, row);
            assertEquals(0, budget(model, f, row), f[0] + ": doctors cleared");
        }
    }

    /**
     * The cast also checks that the stored budget is a BigDecimal, and intValueExact fails on any
     * fractional part that is not zero.
     */
    private static int budget(IDataModel model, String[] f, int row) {
        return ((BigDecimal) model.getValue(f[BUDGET], row)).intValueExact();
    }
}
