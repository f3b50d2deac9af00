package yrpg.slm.bllc.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.Host;

/**
 * Shared test data. GetRetailOrgFormPlugin and its siblings read MR00266's id once per JVM when they load,
 * so every test starts with {@link #reset()}, which stores MR00266 under the same fixed id.
 */
public final class Fixture {

    /**
     * Fixed so MR00266 has the same id in every test. A plugin that read the id once per JVM stays
     * correct however often the host is reset.
     */
    public static final long MR00266_ID = 266_000_000_001L;

    private Fixture() {
    }

    /** Empties the host and stores the org MR00266 (连锁与总部); returns it. */
    public static DynamicObject reset() {
        // Clears all stored objects first, so the MR00266 saved below is the only one.
        Host.reset();
        return save("bos_adminorg", "id", MR00266_ID, "number", "MR00266", "name", "连锁与总部");
    }

    /** Saves a new object of the entity with these field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues alternates field name and value. An odd length throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Saves an org under the parent (null for a root). */
    public static DynamicObject org(String number, DynamicObject parent) {
        return save("bos_adminorg", "number", number, "name", number, "parent", parent);
    }
}
