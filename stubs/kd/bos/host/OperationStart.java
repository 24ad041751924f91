// The start: a short example that does the host's part (stand-in code, not the host platform).
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Loads a JSON data file into the store, runs one operation on the given bills as a user's click
 * would, and prints the result, the operations run, the messages sent and the bills that changed.
 * <p>
 * Arguments: {@code data.json operation entity id... [name=value...]}.
 */
public class OperationStart {

    public static void main(String[] args) throws Exception {
        HostStore.loadJson(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            String[] variable = args[i].split("=", 2);
            if (variable.length == 2) {
                option.setVariableValue(variable[0], variable[1]);
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        Map<String, String> before = HostStore.dump();
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(args[1], args[2], ids.toArray(), option);
        System.out.println("success ids: " + result.getSuccessPkIds());
        System.out.println("errors: " + TmcOperateServiceHelper.decodeErrorMsg(result));
        HostStore.operations().forEach(op -> System.out.println("operation: " + op));
        HostStore.messages().forEach(message -> System.out.println("message: " + message.region() + " "
                + JSON.toJSONString(message.body())));
        Map<String, String> after = HostStore.dump();
        after.forEach((bill, json) -> {
            if (!json.equals(before.get(bill))) {
                System.out.println("changed " + bill + ": " + json);
            }
        });
        before.keySet().stream().filter(bill -> !after.containsKey(bill))
                .forEach(bill -> System.out.println("deleted " + bill));
    }
}
