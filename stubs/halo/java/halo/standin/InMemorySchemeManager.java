// Stand-in for Halo's SchemeManager (not part of the plugin): keeps the registered schemes and
// their index specs in memory.
package halo.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;

@Component
public class InMemorySchemeManager implements SchemeManager {

    private final Map<Scheme, IndexSpecs> schemes = new LinkedHashMap<>();

    @Override
    public void register(Scheme scheme) {
        register(scheme, indexSpecs -> { });
    }

    @Override
    public synchronized void register(Scheme scheme, Consumer<IndexSpecs> specsConsumer) {
        MapIndexSpecs indexSpecs = new MapIndexSpecs();
        specsConsumer.accept(indexSpecs);
        schemes.put(scheme, indexSpecs);
    }

    @Override
    public synchronized void unregister(Scheme scheme) {
        schemes.remove(scheme);
    }

    @Override
    public synchronized List<Scheme> schemes() {
        return List.copyOf(schemes.keySet());
    }

    /**
     * Extra accessor beyond SchemeManager that lets tests inspect what register recorded; null for
     * a scheme never registered or already unregistered.
     */
    public synchronized IndexSpecs indexSpecs(Scheme scheme) {
        return schemes.get(scheme);
    }

    static class MapIndexSpecs implements IndexSpecs {
        private final Map<String, IndexSpec> specs = new LinkedHashMap<>();

        @Override
        public void add(IndexSpec indexSpec) {
            specs.put(indexSpec.getName(), indexSpec);
        }

        @Override
        public List<IndexSpec> getIndexSpecs() {
            return new ArrayList<>(specs.values());
        }

        @Override
        public IndexSpec getIndexSpec(String name) {
            return specs.get(name);
        }

        @Override
        public boolean contains(String name) {
            return specs.containsKey(name);
        }

        @Override
        public void remove(String name) {
            specs.remove(name);
        }
    }
}
