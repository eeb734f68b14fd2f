// Stand-in for the host application's query options; not the real host.
package branobex.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class QueryOptions {
    private final List<Filter> filters = new ArrayList<>();
    private List<Ordering> orderings;
    private String orderBy;
    private boolean orderAscending = true;
    private boolean distinct;
    private int firstRow;
    private int resultLimit;

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    public void add(Filter... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public List<Ordering> getOrderings() {
        return orderings;
    }

    public void setOrderings(List<Ordering> orderings) {
        this.orderings = orderings;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isOrderAscending() {
        return orderAscending;
    }

    public void setOrderAscending(boolean orderAscending) {
        this.orderAscending = orderAscending;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    public int getResultLimit() {
        return resultLimit;
    }

    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(" && ");
        for (Filter filter : filters) {
            joiner.add(String.valueOf(filter));
        }
        return joiner.toString();
    }

    public static class Ordering {
        private final String property;
        private final boolean ascending;

        public Ordering(String property, boolean ascending) {
            this.property = property;
            this.ascending = ascending;
        }

        public String getProperty() {
            return property;
        }

        public boolean isAscending() {
            return ascending;
        }
    }
}
