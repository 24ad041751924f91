// Replacement of the treasury base library's operation helper and the host's operation runner
// (own plain code, not the real library).
package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Runs an operation the way the host does for a user's click: the validators and services bound to
 * entity.operation in the operation registry (operations.properties), or else to its family's base
 * entity's operation, run on the bills, validators first; a bill with an error drops out. Then, in
 * one transaction, process, the standard action of the operation and beforeCommit; then afterProcess
 * and onReturnOperation. A failure rolls the transaction back and calls handlerException. Every run
 * is recorded in the store.
 */
public class TmcOperateServiceHelper {

    private static final String REGISTRY = "operations.properties";
    private static Properties registry;

    public static OperationResult execOperate(String op, String entity, Object[] ids, OperateOption option) {
        return orThrow(run(op, entity, load(entity, ids), option));
    }

    public static OperationResult execOperate(String op, String entity, Object[] ids, OperateOption option,
                                              boolean ignoreInteraction) {
        return execOperate(op, entity, ids, option);
    }

    public static OperationResult execOperate(String op, String entity, DynamicObject[] bills, OperateOption option) {
        return orThrow(run(op, entity, bills, option));
    }

    public static OperationResult execOperate(String op, String entity, DynamicObject[] bills, OperateOption option,
                                              boolean ignoreInteraction) {
        return execOperate(op, entity, bills, option);
    }

    public static OperationResult execOperateWithoutThrow(String op, String entity, Object[] ids, OperateOption option) {
        return run(op, entity, load(entity, ids), option);
    }

    /** The error messages of a result, one a line. */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }

    private static OperationResult orThrow(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    private static DynamicObject[] load(String entity, Object[] ids) {
        return Arrays.stream(ids).map(id -> HostStore.load(entity, id)).filter(bill -> bill != null)
                .toArray(DynamicObject[]::new);
    }

    private static OperationResult run(String op, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(bills));
        for (Object plugin : plugins(entity, op)) {
            if (plugin instanceof AbstractTmcBizOppValidator) {
                validate((AbstractTmcBizOppValidator) plugin, option, valid, result);
            } else {
                AbstractTmcBizOppService service = (AbstractTmcBizOppService) plugin;
                service.setOperationVariable(new HashMap<>(option.getVariables()));
                services.add(service);
            }
        }
        DynamicObject[] dataEntities = valid.toArray(new DynamicObject[0]);
        if (dataEntities.length > 0 || bills.length == 0) {
            HostStore.begin();
            try {
                for (AbstractTmcBizOppService service : services) {
                    service.process(dataEntities);
                }
                standardAction(op, entity, dataEntities);
                for (AbstractTmcBizOppService service : services) {
                    service.beforeCommit(dataEntities);
                }
                HostStore.commit(false);
            } catch (RuntimeException e) {
                HostStore.rollback();
                for (AbstractTmcBizOppService service : services) {
                    service.handlerException(dataEntities);
                }
                addError(result, null, String.valueOf(e.getMessage()));
                dataEntities = new DynamicObject[0];
            }
            try {
                for (int i = 0; dataEntities.length > 0 && i < services.size(); i++) {
                    services.get(i).afterProcess(dataEntities);
                }
            } catch (RuntimeException e) {
                addError(result, null, String.valueOf(e.getMessage()));
            }
        }
        result.setSuccessPkIds(Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        for (AbstractTmcBizOppService service : services) {
            service.onReturnOperation(result);
        }
        HostStore.operations().add(new HostStore.Operation(op, entity,
                Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList()),
                new HashMap<>(option.getVariables()), result.isSuccess()));
        return result;
    }

    private static void validate(AbstractTmcBizOppValidator validator, OperateOption option, List<DynamicObject> valid,
                                 OperationResult result) {
        if (valid.isEmpty()) {
            return;
        }
        validator.setOption(option);
        ExtendedDataEntity[] extended = valid.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        try {
            validator.validate(extended);
        } catch (RuntimeException e) {
            Arrays.stream(extended).forEach(bill -> validator.addErrorMessage(bill, String.valueOf(e.getMessage())));
        }
        for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
            DynamicObject bill = error.getKey().getDataEntity();
            valid.remove(bill);
            for (String message : error.getValue()) {
                addError(result, bill.getPkValue(), message);
            }
        }
    }

    /** What the host itself does for the operation key, after process and before beforeCommit. */
    private static void standardAction(String op, String entity, DynamicObject[] bills) {
        String status = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A").get(op);
        for (DynamicObject bill : bills) {
            if ("delete".equals(op)) {
                HostStore.delete(entity, bill.getPkValue());
            } else if (status != null || "save".equals(op)) {
                if (status != null) {
                    bill.set("billstatus", status);
                }
                bill.setDynamicObjectType(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity));
                HostStore.save(bill);
            }
        }
    }

    private static void addError(OperationResult result, Object pkValue, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setPkValue(pkValue);
        error.setLevel(ErrorLevel.Error);
        error.setMessage(message);
        result.addErrorInfo(error);
    }

    /**
     * The plug-ins bound to entity.operation; an entity with no line of its own for the operation
     * inherits the line of its family's base entity, as a form that extends another does.
     */
    private static List<Object> plugins(String entity, String op) {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = TmcOperateServiceHelper.class.getClassLoader().getResourceAsStream(REGISTRY)) {
                registry.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(REGISTRY, e);
            }
        }
        List<Object> plugins = new ArrayList<>();
        // This stub finds the plug-ins in a properties file on the classpath, while the host binds
        // operation plug-ins to the entity's operation in its metadata.
        String names = registry.getProperty(entity + "." + op, registry.getProperty(HostStore.base(entity) + "." + op, ""));
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugins.add(Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        return plugins;
    }
}
