// Stand-in for the host application's query filter; not the real host.
package branobex.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

public class Filter {

    public enum MatchMode {
        START, END, ANYWHERE, EXACT
    }

    public enum Operation {
        EQ, NE, LIKE, IN, NOTNULL, AND, OR
    }

    private final Operation operation;
    private final String property;
    private final Object value;
    private final MatchMode matchMode;
    private final List<Filter> filters;

    private Filter(Operation operation, String property, Object value, MatchMode matchMode, List<Filter> filters) {
        this.operation = operation;
        this.property = property;
        this.value = value;
        this.matchMode = matchMode;
        this.filters = filters;
    }

    public static Filter eq(String property, Object value) {
        return new Filter(Operation.EQ, property, value, null, null);
    }

    public static Filter ne(String property, Object value) {
        return new Filter(Operation.NE, property, value, null, null);
    }

    public static Filter like(String property, Object value, MatchMode matchMode) {
        return new Filter(Operation.LIKE, property, value, matchMode, null);
    }

    public static Filter in(String property, List<String> values) {
        return new Filter(Operation.IN, property, values, null, null);
    }

    public static Filter notnull(String property) {
        return new Filter(Operation.NOTNULL, property, null, null, null);
    }

    public static Filter and(List<Filter> filters) {
        return new Filter(Operation.AND, null, null, null, new ArrayList<>(filters));
    }

    public static Filter or(Filter a, Filter b) {
        return new Filter(Operation.OR, null, null, null, Arrays.asList(a, b));
    }

    public static Filter or(List<Filter> filters) {
        return new Filter(Operation.OR, null, null, null, new ArrayList<>(filters));
    }

    public Operation getOperation() {
        return operation;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        switch (operation) {
            case EQ:
                return property + " == " + text(value);
            case NE:
                return property + " != " + text(value);
            case LIKE:
                return property + " like " + text(pattern());
            case IN:
                return property + " in " + text(value);
            case NOTNULL:
                return property + " is not null";
            default:
                StringJoiner joiner = new StringJoiner(operation == Operation.AND ? " && " : " || ", "(", ")");
                for (Filter filter : filters) {
                    joiner.add(String.valueOf(filter));
                }
                return joiner.toString();
        }
    }

    private String pattern() {
        MatchMode mode = matchMode == null ? MatchMode.ANYWHERE : matchMode;
        switch (mode) {
            case START:
                return value + "%";
            case END:
                return "%" + value;
            case EXACT:
                return String.valueOf(value);
            default:
                return "%" + value + "%";
        }
    }

    private static String text(Object value) {
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            for (Object element : (Collection<?>) value) {
                joiner.add(text(element));
            }
            return joiner.toString();
        }
        if (value instanceof BranoBexObject) {
            BranoBexObject object = (BranoBexObject) value;
            return value.getClass().getSimpleName() + "(" + (object.getName() != null ? object.getName() : object.getId()) + ")";
        }
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
