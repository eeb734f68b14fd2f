// Stand-in for the host application's object store and query engine; not the real host.
package branobex.api;

import branobex.object.BranoBexObject;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.QueryOptions;
import branobex.tools.GeneralException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class BranoBexContext {
    private final Map<Class<?>, Map<String, BranoBexObject>> store = new HashMap<>();
    private long lastId;
    private boolean scopeResults;
    private String userName;

    public synchronized <T> T getObjectById(Class<T> cls, String id) {
        return id == null ? null : cls.cast(objectsOf(cls).get(id));
    }

    public synchronized <T> T getObjectByName(Class<T> cls, String name) {
        for (BranoBexObject object : objectsOf(cls).values()) {
            if (name != null && name.equalsIgnoreCase(object.getName())) {
                return cls.cast(object);
            }
        }
        return null;
    }

    public synchronized <T> List<T> getObjects(Class<T> cls, QueryOptions qo) throws GeneralException {
        List<T> objects = new ArrayList<>();
        for (Object row : query(cls, qo, null)) {
            objects.add(cls.cast(row));
        }
        return objects;
    }

    public <T> Iterator<T> search(Class<T> cls, QueryOptions qo) throws GeneralException {
        return getObjects(cls, qo).iterator();
    }

    public Iterator<Object[]> search(Class<?> cls, QueryOptions qo, String property) {
        return search(cls, qo, Collections.singletonList(property));
    }

    public synchronized Iterator<Object[]> search(Class<?> cls, QueryOptions qo, List<String> properties) {
        List<Object[]> rows = new ArrayList<>();
        for (Object row : query(cls, qo, properties)) {
            rows.add((Object[]) row);
        }
        return rows.iterator();
    }

    public synchronized void saveObject(BranoBexObject object) throws GeneralException {
        if (object == null) {
            throw new GeneralException("Cannot save a null object");
        }
        store(object);
    }

    public synchronized void removeObject(BranoBexObject object) {
        if (object != null && object.getId() != null) {
            objectsOf(object.getClass()).remove(object.getId());
        }
    }

    /**
     * Does nothing in this stub: saveObject and removeObject change the in-memory store at once,
     * so there is no pending work for a transaction to hold back.
     */
    public void startTransaction() {
    }

    /**
     * Also a no-op here, so changes are already visible to every later query before this is
     * called, and nothing is ever rolled back.
     */
    public void commitTransaction() throws GeneralException {
    }

    public Configuration getConfiguration() {
        return getObjectByName(Configuration.class, Configuration.SYSTEM_CONFIG);
    }

    /**
     * The flag is kept, but no query in this stub reads it, so getObjects and search return every
     * matching object whatever its value.
     */
    public void setScopeResults(boolean scopeResults) {
        this.scopeResults = scopeResults;
    }

    /**
     * The name is stored, but nothing in this stub reads it.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized void load(InputStream json) {
        SimpleModule module = new SimpleModule();
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription description,
                                                          JsonDeserializer<?> deserializer) {
                return BranoBexObject.class.isAssignableFrom(description.getBeanClass())
                        ? new ReferenceDeserializer(deserializer) : deserializer;
            }
        });
        ObjectMapper mapper = new ObjectMapper().registerModule(module);
        try {
            Iterator<Map.Entry<String, JsonNode>> lists = mapper.readTree(json).fields();
            while (lists.hasNext()) {
                Map.Entry<String, JsonNode> list = lists.next();
                Class<?> cls = Class.forName(BranoBexObject.class.getPackageName() + "." + list.getKey());
                for (JsonNode node : list.getValue()) {
                    store((BranoBexObject) mapper.treeToValue(node, cls));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot load the data file: " + e.getMessage(), e);
        }
    }

    private void store(BranoBexObject object) {
        if (object.getId() == null) {
            object.setId(String.format("%032x", ++lastId));
        }
        store.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(object.getId(), object);
    }

    private Map<String, BranoBexObject> objectsOf(Class<?> cls) {
        return store.getOrDefault(cls, Collections.emptyMap());
    }

    private List<Object> query(Class<?> cls, QueryOptions qo, List<String> properties) {
        List<BranoBexObject> objects = new ArrayList<>();
        for (BranoBexObject object : objectsOf(cls).values()) {
            if (qo == null || matchesAll(object, cls, qo.getFilters())) {
                objects.add(object);
            }
        }
        if (qo != null) {
            objects.sort(comparator(cls, qo));
        }
        List<Object> rows = new ArrayList<>();
        Map<List<Object>, Object[]> distinctRows = new LinkedHashMap<>();
        for (BranoBexObject object : objects) {
            if (properties == null) {
                rows.add(object);
                continue;
            }
            Object[] row = new Object[properties.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(object, cls, properties.get(i));
            }
            if (qo != null && qo.isDistinct()) {
                distinctRows.putIfAbsent(Arrays.asList(row), row);
            } else {
                rows.add(row);
            }
        }
        rows.addAll(distinctRows.values());
        if (qo == null) {
            return rows;
        }
        int from = Math.min(Math.max(qo.getFirstRow() - 1, 0), rows.size());
        int to = qo.getResultLimit() > 0 ? Math.min(from + qo.getResultLimit(), rows.size()) : rows.size();
        return rows.subList(from, to);
    }

    private boolean matchesAll(Object object, Class<?> cls, List<Filter> filters) {
        for (Filter filter : filters) {
            if (!matches(object, cls, filter)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object object, Class<?> cls, Filter filter) {
        switch (filter.getOperation()) {
            case AND:
                return matchesAll(object, cls, filter.getFilters());
            case OR:
                for (Filter part : filter.getFilters()) {
                    if (matches(object, cls, part)) {
                        return true;
                    }
                }
                return false;
            default:
                return test(value(object, cls, filter.getProperty()), filter);
        }
    }

    private boolean test(Object actual, Filter filter) {
        switch (filter.getOperation()) {
            case EQ:
                return any(actual, v -> same(v, filter.getValue()));
            case NE:
                return !any(actual, v -> same(v, filter.getValue()));
            case LIKE:
                return any(actual, v -> like(v, filter.getValue(), filter.getMatchMode()));
            case IN:
                Collection<?> values = (Collection<?>) filter.getValue();
                return values != null && any(actual, v -> values.stream().anyMatch(x -> same(v, x)));
            default:
                return actual instanceof Collection ? !((Collection<?>) actual).isEmpty() : actual != null;
        }
    }

    private static boolean any(Object actual, Predicate<Object> test) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).stream().anyMatch(test);
        }
        return test.test(actual);
    }

    private static boolean same(Object a, Object b) {
        Object x = key(a);
        Object y = key(b);
        if (x == null || y == null) {
            return x == y;
        }
        return x.toString().equalsIgnoreCase(y.toString());
    }

    private static boolean like(Object actual, Object pattern, Filter.MatchMode mode) {
        if (key(actual) == null || pattern == null) {
            return false;
        }
        String s = key(actual).toString().toLowerCase();
        String p = pattern.toString().toLowerCase();
        switch (mode == null ? Filter.MatchMode.ANYWHERE : mode) {
            case START:
                return s.startsWith(p);
            case END:
                return s.endsWith(p);
            case EXACT:
                return s.equals(p);
            default:
                return s.contains(p);
        }
    }

    private static Object key(Object value) {
        if (value instanceof BranoBexObject) {
            return ((BranoBexObject) value).getId();
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    private Comparator<BranoBexObject> comparator(Class<?> cls, QueryOptions qo) {
        List<QueryOptions.Ordering> orderings = new ArrayList<>();
        if (qo.getOrderings() != null) {
            orderings.addAll(qo.getOrderings());
        }
        if (qo.getOrderBy() != null) {
            orderings.add(new QueryOptions.Ordering(qo.getOrderBy(), qo.isOrderAscending()));
        }
        Comparator<BranoBexObject> comparator = (a, b) -> 0;
        for (QueryOptions.Ordering ordering : orderings) {
            Comparator<BranoBexObject> next = (a, b) -> compare(value(a, cls, ordering.getProperty()),
                    value(b, cls, ordering.getProperty()));
            comparator = comparator.thenComparing(ordering.isAscending() ? next : next.reversed());
        }
        return comparator;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = key(a);
        Object y = key(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : 1) : -1;
        }
        if (x instanceof String || y instanceof String || x.getClass() != y.getClass() || !(x instanceof Comparable)) {
            return String.CASE_INSENSITIVE_ORDER.compare(x.toString(), y.toString());
        }
        return ((Comparable) x).compareTo(y);
    }

    private Object value(Object object, Class<?> cls, String path) {
        List<String> steps = new ArrayList<>(Arrays.asList(path.split("\\.")));
        if (steps.size() > 1 && steps.get(0).equals(cls.getSimpleName())) {
            steps.remove(0);
        }
        Object value = object;
        for (String step : steps) {
            value = step(value, step);
        }
        return value;
    }

    private Object step(Object object, String name) {
        if (object == null) {
            return null;
        }
        if (object instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object element : (Collection<?>) object) {
                Object value = step(element, name);
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else if (value != null) {
                    values.add(value);
                }
            }
            return values;
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(name);
        }
        Method getter = getter(object.getClass(), name);
        if (getter != null) {
            try {
                return getter.invoke(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + name + " of " + object.getClass().getSimpleName(), e);
            }
        }
        return object instanceof BranoBexObject ? ((BranoBexObject) object).getAttribute(name) : null;
    }

    private static Method getter(Class<?> cls, String name) {
        if (name.isEmpty()) {
            return null;
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : cls.getMethods()) {
            if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class
                    && (method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix))) {
                return method;
            }
        }
        return null;
    }

    private class ReferenceDeserializer extends DelegatingDeserializer {

        ReferenceDeserializer(JsonDeserializer<?> deserializer) {
            super(deserializer);
        }

        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> deserializer) {
            return new ReferenceDeserializer(deserializer);
        }

        @Override
        public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            if (parser.currentToken() != JsonToken.VALUE_STRING) {
                return super.deserialize(parser, context);
            }
            Object object = getObjectByName(handledType(), parser.getText());
            if (object == null) {
                throw JsonMappingException.from(parser, "No " + handledType().getSimpleName() + " named '" + parser.getText() + "'");
            }
            return object;
        }
    }
}
