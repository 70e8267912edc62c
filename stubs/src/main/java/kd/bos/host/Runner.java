/*
 * Stand-in for the host platform (kd.bos): the host's part of running the plug-ins. It reads one
 * JSON run file, seeds the store from its "data" (and "refs": reference field -> entity), and
 * runs its steps through the classes that plugins.properties registers for an entity's operation
 * or import, in the host's order, printing each row's outcome, the import log and what was saved.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Runner {
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        System.out.print(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /** Runs a whole run file and returns what it prints. */
    @SuppressWarnings("unchecked")
    public static String run(String json) {
        Map<String, Object> file = (Map<String, Object>) cell(JSON.parseObject(json, Feature.OrderedField));
        Store.reset((Map<String, Object>) file.get("data"), (Map<String, Object>) file.get("refs"));
        StringBuilder out = new StringBuilder();
        for (Object s : (List<Object>) file.getOrDefault("steps", new ArrayList<>())) {
            Map<String, Object> step = (Map<String, Object>) s;
            if (step.containsKey("show")) {
                String entity = (String) step.get("show");
                out.append("== ").append(entity).append('\n');
                Store.all(entity).forEach(r -> out.append("  ").append(r).append('\n'));
            } else if (step.containsKey("import")) {
                importRows((String) step.get("entity"), (List<Object>) step.get("import"), step, out);
            } else {
                operate((String) step.get("entity"), (String) step.get("op"), step, out);
            }
        }
        return out.toString();
    }

    /** Parsed JSON as the plug-ins receive it: maps that print as JSON, plain lists. */
    private static Object cell(Object v) {
        if (v instanceof Map) {
            Cell map = new Cell();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), cell(x)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(cell(x)));
            return list;
        }
        return v;
    }

    private static final class Cell extends LinkedHashMap<String, Object> {
        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }

    /** The classes registered for a key such as "cad_purprices.save", made anew. */
    static List<Object> registered(String key) {
        Properties registration = new Properties();
        try (InputStream in = Runner.class.getResourceAsStream("/plugins.properties")) {
            registration.load(in);
            List<Object> made = new ArrayList<>();
            for (String name : registration.getProperty(key, "").split(",")) {
                if (!name.isBlank()) {
                    made.add(Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                }
            }
            return made;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("registration of " + key, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void operate(String entity, String op, Map<String, Object> step, StringBuilder out) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object row : (List<Object>) step.getOrDefault("rows", new ArrayList<>())) {
            objects.add(DynamicObject.fromJson(entity, (Map<String, Object>) row));
        }
        for (Object id : (List<Object>) step.getOrDefault("ids", new ArrayList<>())) {
            DynamicObject stored = Store.find(entity, id);
            if (stored == null) {
                throw new IllegalArgumentException(entity + " has no record " + id);
            }
            objects.add(stored);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (Object made : registered(entity + "." + op)) {
            if (made instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) made);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) made;
                plugin.setBillEntityType(new DynamicObjectType(entity));
                plugins.add(plugin);
            }
        }
        // Each plug-in gets its own new arguments, and the field keys it adds are never read, so
        // every record keeps all its fields. The platform instead loads only the fields the
        // plug-ins list here.
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs()));
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = objects.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        OperateOption option = new OperateOption();
        ((Map<String, Object>) step.getOrDefault("option", new LinkedHashMap<>()))
                .forEach((k, v) -> option.getVariables().put(k, String.valueOf(v)));
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(extended, op, option);
            validator.validate();
        }
        DynamicObject[] passed = Arrays.stream(extended).filter(x -> x.getMessages().isEmpty())
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if ("save".equals(op) || "submit".equals(op)) {
            SaveServiceHelper.save(passed);
        }
        for (DynamicObject obj : passed) {
            if (STATUS.containsKey(op)) {
                obj.set(obj.containsProperty("billstatus") ? "billstatus" : "status", STATUS.get(op));
                Store.save(obj);
            } else if ("enable".equals(op) || "disable".equals(op)) {
                obj.set("enable", "enable".equals(op));
                Store.save(obj);
            }
        }
        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(op, passed)));
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(op, passed)));
        out.append("== ").append(entity).append('.').append(op).append('\n');
        for (int i = 0; i < extended.length; i++) {
            DynamicObject obj = extended[i].getDataEntity();
            boolean ok = extended[i].getMessages().isEmpty();
            out.append("row ").append(i + 1).append(ok ? " ok: " + Store.find(entity, obj.getPkValue()) : " refused").append('\n');
            extended[i].getMessages().forEach(m -> out.append("  - ").append(m).append('\n'));
        }
    }

    @SuppressWarnings("unchecked")
    private static void importRows(String entity, List<Object> rows, Map<String, Object> step, StringBuilder out) {
        IImportPlugin plugin = (IImportPlugin) registered(entity + ".import").get(0);
        Map<String, Object> option = (Map<String, Object>) step.getOrDefault("option", new LinkedHashMap<>());
        List<Object> pkIds = new ArrayList<>();
        out.append("== ").append(entity).append(" import\n");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> data = (Map<String, Object>) rows.get(i);
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            List<Object> ids = null;
            if (plugin.beforeImportData(data, option, logs)) {
                ids = plugin.importData(data, option, logs);
                if (ids == null) {
                    ids = Arrays.asList(SaveServiceHelper.save(new DynamicObject[]{DynamicObject.fromJson(entity, resolved(data))}));
                }
                pkIds.addAll(ids);
            }
            out.append("row ").append(i + 1).append(ids == null ? " refused" : " saved " + ids).append('\n');
            logs.forEach(log -> out.append("  - ").append(log).append('\n'));
        }
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        plugin.afterImportData(pkIds, logs);
        logs.forEach(log -> out.append("  - ").append(log).append('\n'));
        pkIds.forEach(id -> out.append("  ").append(Store.find(entity, id)).append('\n'));
    }

    /** A row as the host saves it: a {"number": ...} cell of a known reference becomes its id. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolved(Map<String, Object> row) {
        Map<String, Object> record = new LinkedHashMap<>();
        row.forEach((field, v) -> {
            String ref = Store.refEntity(field);
            if (v instanceof Map && ref != null && ((Map<String, Object>) v).containsKey("number")) {
                List<DynamicObject> found = Store.select(ref, new QFilter[]{new QFilter("number", "=", ((Map<String, Object>) v).get("number"))});
                v = found.isEmpty() ? null : found.get(0).getPkValue();
            } else if (v instanceof List) {
                List<Object> entries = new ArrayList<>();
                ((List<Object>) v).forEach(x -> entries.add(x instanceof Map ? resolved((Map<String, Object>) x) : x));
                v = entries;
            }
            record.put(field, v);
        });
        return record;
    }
}
