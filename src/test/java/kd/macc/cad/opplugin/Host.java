package kd.macc.cad.opplugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;

/** Runs steps through the runner over the refs and data of a run file in stubs/data. */
final class Host {
    private Host() {
    }

    /** extraData ({entity: [records]}) replaces or adds entities of the file's data. */
    static String run(String file, String extraData, String steps) {
        try {
            JSONObject runFile = JSON.parseObject(Files.readString(Path.of("stubs/data", file)), Feature.OrderedField);
            if (extraData != null) {
                runFile.getJSONObject("data").putAll(JSON.parseObject(extraData, Feature.OrderedField));
            }
            runFile.put("steps", JSON.parseArray(steps));
            return Runner.run(runFile.toJSONString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static DynamicObject stored(String entity, Object id) {
        return Store.find(entity, id);
    }

    static List<DynamicObject> stored(String entity) {
        return Store.all(entity);
    }
}
