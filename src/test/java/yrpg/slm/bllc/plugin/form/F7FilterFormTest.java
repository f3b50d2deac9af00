/*
 * Checks what the F7 lookups list on the plan rows. These lookups are customer and chain store,
 * store filtered by the row's customer, and doctor filtered by the row's hospital. setUp saves six
 * customers whose industry ids and higher names decide which of them each lookup keeps.
 */
package yrpg.slm.bllc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.FormView;
import kd.host.Forms;
import yrpg.slm.bllc.plugin.Fixture;

/** The sixteen *Filter*FormPlugin: customer, chain store, store and doctor F7s of the application, change order, plan and modification. */
public class F7FilterFormTest {

    /** form, entry, customer, store, hospital, doctors */
    private static final String[][] APPLICATION_FORMS = {
        {"yrpg_epi_application", "yrpg_plansheet", "yrpg_customernumber", "yrpg_doorkeeperdata", "yrpg_hospital", "yrpg_doctors"},
        {"yrpg_epi_application_mob", "yrpg_plansheet", "yrpg_customernumber", "yrpg_doorkeeperdata", "yrpg_hospital", "yrpg_doctors"},
        {"yrpg_epi_changeorder", "yrpg_plansheet1", "yrpg_basedatafield2", "yrpg_basedatafield3", "yrpg_basedatafield7", "yrpg_doctors1"},
        {"yrpg_epi_changeorder_mob", "yrpg_plansheet1", "yrpg_basedatafield2", "yrpg_basedatafield3", "yrpg_basedatafield7", "yrpg_doctors1"},
    };

    /**
     * The chain customer: its higher industry I2 is 益丰连锁's industry, and its name is 老百姓一店's
     * higher name.
     */
    private DynamicObject chain;

    @BeforeEach
    public void setUp() {
        Fixture.reset();
        chain = Fixture.save("rm_mkt_custom", "name", "老百姓大药房", "industry_id", "I1", "higher_industry_id", "I2", "higher_name", "总部");
        // The higher industry here is a single space, not empty.
        Fixture.save("rm_mkt_custom", "name", "益丰连锁", "industry_id", "I2", "higher_industry_id", " ");
        Fixture.save("rm_mkt_custom", "name", "老百姓一店", "industry_id", "I3", "higher_name", "老百姓大药房");
        // The higher name here is a single space.
        Fixture.save("rm_mkt_custom", "name", "老百姓大药房二店", "higher_name", " ");
        Fixture.save("rm_mkt_custom", "name", "老百姓大药房三店", "higher_name", "其他");
        Fixture.save("rm_mkt_custom", "name", "别家店");
    }

    private static TreeSet<String> names(List<DynamicObject> rows) {
        TreeSet<String> names = new TreeSet<>();
        rows.forEach(row -> names.add(row.getString("name")));
        return names;
    }

    private static TreeSet<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    @Test
    public void customerAndChainStoreF7sListOnlyHigherIndustries() {
        // Form, entry and lookup field for the forms that do not share the application layout.
        String[][] cases = {
            {"yrpg_epi", "yrpg_plansheet", "yrpg_chainstore"},
            {"yrpg_epi_mob", "yrpg_plansheet", "yrpg_chainstore"},
            {"yrpg_epi_modification", "yrpg_plansheet", "yrpg_chainstore"},
            {"yrpg_epi_modification", "yrpg_plansheet1", "yrpg_basedatafield"},
            {"yrpg_epi_modification_mob", "yrpg_plansheet", "yrpg_chainstore"},
            {"yrpg_epi_modification_mob", "yrpg_plansheet1", "yrpg_basedatafield"},
        };
        for (String[] f : APPLICATION_FORMS) {
            FormView view = Forms.open(f[0]);
            // newEntry returns the new row's index, which f7 takes as the row.
            assertEquals(set("益丰连锁"), names(view.f7(f[2], view.newEntry(f[1]))), f[0]);
        }
        for (String[] c : cases) {
            FormView view = Forms.open(c[0]);
            assertEquals(set("益丰连锁"), names(view.f7(c[2], view.newEntry(c[1]))), c[0] + " " + c[2]);
        }
    }

    @Test
    public void theStoreF7ListsTheRowCustomersStores() {
        for (String[] f : APPLICATION_FORMS) {
            FormView view = Forms.open(f[0]);
            int row = view.newEntry(f[1]);
            // With no customer on the row, all six customers from setUp are listed.
            assertEquals(6, view.f7(f[3], row).size(), f[0] + ": no customer");
            view.getModel().setValue(f[2], chain, row);
            // 老百姓一店 is listed because its higher name is the chain's name, and 老百姓大药房二店 because
            // its higher name is blank. 老百姓大药房三店, with higher name 其他, and 别家店, with none, are
            // left out.
            assertEquals(set("老百姓一店", "老百姓大药房二店"), names(view.f7(f[3], row)), f[0]);
        }
    }

    @Test
    public void theDoctorF7ListsTheRowHospitalsDoctors() {
        DynamicObject first = Fixture.save("yrpg_hospital", "name", "市一医院");
        Fixture.save("yrpg_hospital", "name", "市二医院");
        Fixture.save("yrpg_doctor", "name", "张医生", "hospital_name", "市一医院", "job_title", "1");
        Fixture.save("yrpg_doctor", "name", "李医生", "hospital_name", "市二医院", "job_title", "2");
        for (String[] f : APPLICATION_FORMS) {
            FormView view = Forms.open(f[0]);
            int row = view.newEntry(f[1]);
            assertEquals(set("张医生", "李医生"), names(view.f7(f[5], row)), f[0] + ": no hospital");
            // The hospital is set by pk, and the doctors then listed are those whose hospital_name
            // matches 市一医院.
            view.getModel().setValue(f[4], first.getPkValue(), row);
            assertEquals(set("张医生"), names(view.f7(f[5], row)), f[0]);
        }
    }
}
