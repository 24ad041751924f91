package kd.tmc.cim;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Runs operations as the host does: bills are put into the store from JSON, the operation runs
 * through the operation registry, and the bills, links, operations and messages are read back.
 */
public abstract class OperationTestSupport {

    @BeforeEach
    void clearStore() throws ReflectiveOperationException {
        // Each test starts with an empty store. The registry field is reset so bindings added in
        // one test do not leak into the next.
        HostStore.clear();
        registry().set(null, null);
    }

    /** Binds more plug-ins to entity.operation for this test, after those the registry binds. */
    protected static void bind(String operation, Class<?>... plugins) throws ReflectiveOperationException {
        // A "load" on "registry" with no ids is relied on to fill the registry field again after
        // clearStore. The read below assumes it is filled.
        run("load", "registry", new long[0]);
        Properties registry = (Properties) registry().get(null);
        // Bindings already present are kept, and the new plug-in class names are appended after
        // them, comma-separated.
        StringBuilder bound = new StringBuilder(registry.getProperty(operation, ""));
        for (Class<?> plugin : plugins) {
            bound.append(',').append(plugin.getName());
        }
        registry.setProperty(operation, bound.toString());
    }

    /**
     * The field is private and static, so access is forced and get/set take null as the instance.
     */
    private static Field registry() throws ReflectiveOperationException {
        Field field = TmcOperateServiceHelper.class.getDeclaredField("registry");
        field.setAccessible(true);
        return field;
    }

    /** Loads bills (and links) given as in the example data file; single quotes stand for double. */
    protected static void given(String json) {
        // Every single quote becomes a double quote, so the data cannot contain a literal
        // apostrophe.
        HostStore.loadJson(json.replace('\'', '"'));
    }

    /** Runs the operation on the bills with the given variables ("name=value"). */
    protected static OperationResult run(String operation, String entity, long[] ids, String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            // A limit of 2 keeps any later '=' in the value, so "a=b=c" sets a to "b=c". A
            // variable without '=' fails on parts[1].
            String[] parts = variable.split("=", 2);
            option.setVariableValue(parts[0], parts[1]);
        }
        return TmcOperateServiceHelper.execOperateWithoutThrow(operation, entity,
                Arrays.stream(ids).boxed().toArray(), option);
    }

    protected static OperationResult run(String operation, String entity, long id, String... variables) {
        return run(operation, entity, new long[]{id}, variables);
    }

    protected static String errors(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }

    /** The error messages on one bill, one a line. */
    protected static String errors(OperationResult result, long id) {
        // Matches only Long primary keys, since Long.equals rejects an Integer with the same
        // value.
        return result.getAllErrorInfo().stream().filter(e -> Long.valueOf(id).equals(e.getPkValue()))
                .map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /** Asserts that the bill's error messages hold every part. */
    protected static void expect(OperationResult result, long id, String... parts) {
        for (String part : parts) {
            // Each part is a substring match, and the failure message shows every error on the
            // bill.
            assertTrue(errors(result, id).contains(part), id + " lacks " + part + ": " + errors(result, id));
        }
    }

    protected static DynamicObject bill(String entity, long id) {
        return HostStore.load(entity, id);
    }
}
