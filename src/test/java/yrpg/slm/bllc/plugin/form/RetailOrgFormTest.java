/*
 * Checks the default org of a new bill and the org F7 against a tree of orgs saved under MR00266.
 * A new bill climbs from the login org to the ancestor just below MR00266, but it checks only a
 * limited depth. The F7 lists MR00266 and its direct children only.
 */
package yrpg.slm.bllc.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Forms;
import kd.host.Host;
import yrpg.slm.bllc.plugin.Fixture;

/** Default org of a new bill and the org F7 (GetRetailOrgFormPlugin, ActGetRetailOrgFormPlugin, ActivityGetRetailOrgMobBillPlugin). */
public class RetailOrgFormTest {

    /**
     * MR00266, as returned by Fixture.reset().
     */
    private DynamicObject top;

    @BeforeEach
    public void setUp() {
        top = Fixture.reset();
    }

    /**
     * Opens a new bill and returns the pk of its default org.
     */
    private static Object newBillOrg(String formId) {
        return ((DynamicObject) Forms.open(formId).getModel().getValue("org")).getPkValue();
    }

    @Test
    public void aNewBillTakesTheAncestorJustBelowMR00266() {
        DynamicObject east = Fixture.org("east", top);
        // Tree: MR00266 > east > city > store.
        DynamicObject store = Fixture.org("store", Fixture.org("city", east));
        List<DynamicObject> chain = new ArrayList<>();
        DynamicObject deep = top;
        for (int i = 1; i <= 6; i++) {
            chain.add(deep = Fixture.org("x" + i, deep));
        }
        for (String form : new String[]{"yrpg_epi_application", "yrpg_epi_application_mob", "yrpg_epi"}) {
            // The user id is not used by these checks; only the login org matters, and it is set
            // before each open.
            Host.login(1L, store.getLong("id"));
            assertEquals(east.getPkValue(), newBillOrg(form), form);
            Host.login(1L, east.getLong("id"));
            assertEquals(east.getPkValue(), newBillOrg(form), form);
            // six levels below MR00266: the search stops after five
            Host.login(1L, deep.getLong("id"));
            // Counting x6 as the first org upward, x2 is the fifth, so x2 is what comes back
            // rather than x1.
            assertEquals(chain.get(1).getPkValue(), newBillOrg(form), form);
        }
    }

    @Test
    public void theOrgF7ListsMR00266AndItsChildren() {
        DynamicObject east = Fixture.org("east", top);
        Fixture.org("west", top);
        Fixture.org("city", east);
        // root2 and other form a separate tree with no link to MR00266.
        Fixture.org("other", Fixture.org("root2", null));

        List<String> numbers = new ArrayList<>();
        for (DynamicObject org : Forms.open("yrpg_epi").f7("org")) {
            numbers.add(org.getString("number"));
        }
        // Sorting makes the check ignore F7 order, and uppercase MR00266 sorts before the
        // lowercase numbers. The grandchild city does not appear.
        numbers.sort(null);
        assertEquals(java.util.Arrays.asList("MR00266", "east", "west"), numbers);
    }
}
