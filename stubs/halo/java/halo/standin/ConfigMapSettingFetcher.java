// Stand-in for Halo's ReactiveSettingFetcher (not part of the plugin): the plugin's ConfigMap is a
// JSON file whose top-level keys are the setting groups, read again on every fetch.
package halo.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
public class ConfigMapSettingFetcher implements ReactiveSettingFetcher {

    private final ObjectMapper objectMapper;
    private final Path configMapFile;

    public ConfigMapSettingFetcher(ObjectMapper objectMapper, @Value("${halo.config-map}") Path configMapFile) {
        this.objectMapper = objectMapper;
        this.configMapFile = configMapFile;
    }

    @Override
    public <T> Mono<T> fetch(String group, Class<T> clazz) {
        return get(group).map(value -> objectMapper.convertValue(value, clazz));
    }

    @Override
    public Mono<JsonNode> get(String group) {
        return getValues().mapNotNull(values -> values.get(group));
    }

    @Override
    public Mono<Map<String, JsonNode>> getValues() {
        return Mono.fromCallable(() -> objectMapper.readValue(configMapFile.toFile(), new TypeReference<>() { }));
    }
}
