/*
 * Holds a named SQL statement with its per-query settings, and is built only through the nested
 * Builder because the constructor is private. Builder.build copies the settings, then parses SQL
 * written with :[name] markers into JDBC SQL with ? placeholders and a 1-based position-to-name
 * map. It then freezes a copy of the parameter templates and classifies the statement as a
 * procedure call, parameterized or simple. Callers pair getIndexedParamMap with getParamType to
 * bind each ? by position using the JDBC type declared for its name.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.RetryConfig;
import com.syratec.foundation.db.data.WriteConcern;

import java.io.StringReader;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain class for Query.
 * Query object can be instantiated by QueryFactory.
 *
 */
public final class Query {

    private String name;
    /**
     * SQL as supplied, still containing :[name] markers; toString reports this form rather than
     * the executable one.
     */
    private String sql;
    /**
     * Null when the builder had no templates, otherwise an unmodifiable copy taken at build time.
     */
    private Map<String, QueryParamTemplate> paramTemplate;
    private int limit = -1;
    private ReadPreference readPreference;
    private WriteConcern writeConcern;
    private RetryConfig retryConfig;
    private EntityType entityType;

    /**
     * Maps each ? position, counted from 1 in order of appearance, to the marker name found there;
     * a name used twice gets two entries.
     */
    private Map<Integer, String> indexedParamMap;
    /**
     * SQL after parsing, with every :[name] marker replaced by ? and a trailing semicolon dropped.
     */
    private String executableSQL;
    private QueryExecutionType executionType;

    public enum  QueryExecutionType {
        Simple,
        Parameterized,
        Procedure
    }

    private Query() {
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getSql() {
        return sql;
    }

    public String getExecutableSQL() {
        return executableSQL;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ReadPreference getReadPreference() {
        return readPreference;
    }

    public void setReadPreference(ReadPreference readPreference) {
        this.readPreference = readPreference;
    }

    public WriteConcern getWriteConcern() {
        return writeConcern;
    }

    public void setWriteConcern(WriteConcern writeConcern) {
        this.writeConcern = writeConcern;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    protected void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Map<String, QueryParamTemplate> getParamTemplate() {
        return paramTemplate;
    }

    /**
     * Returns the declared JDBC type for a name, or Types.NULL when the name is null, no templates
     * exist, or the name has no template.
     */
    public int getParamType(String paramName) {
        return paramName != null && paramTemplate != null && paramTemplate.containsKey(paramName)
                    ? paramTemplate.get(paramName).getType() : Types.NULL;
    }

    /**
     * Parsing either sets executableSQL or throws, so a built query fails this check only when no
     * name was given.
     */
    public boolean isValid() {
        return this.name != null && this.executableSQL != null;
    }

    public Map<Integer, String> getIndexedParamMap() {
        return indexedParamMap;
    }

    public QueryExecutionType getExecutionType() {
        return executionType;
    }

    /**
     * True only when templates exist and the SQL had at least one marker; markers without
     * templates, or templates without markers, both count as no params.
     */
    public boolean hasParams() {
        return paramTemplate != null && !paramTemplate.isEmpty() && indexedParamMap != null && !indexedParamMap.isEmpty();
    }
    /**
     * Builder class for {@link Query}.
     *
     * Can be used to build Query object.
     *
     * Aggregate params({@link QueryParamTemplate})
     * for query for validation and type casting.
     *
     */
    public static class Builder {
        private String name;
        private String sql;
        private int limit = -1;
        private ReadPreference readPreference;
        private WriteConcern writeConcern;
        private RetryConfig retryConfig;
        private EntityType entityType;
        private Map<String, QueryParamTemplate> paramTemplate;

        /**
         * Markers have the form :[name]; a ':' followed by any other char is copied through
         * unchanged together with that char.
         */
        private static final char PARAM_START = ':';
        private static final char PARAM_OPEN = '[';
        private static final char PARAM_CLOSE = ']';

        public Builder() {
        }

        public Builder(String name) {
            this.name = name;
        }

        public Query build() {
            final Query query = new Query();
            query.name = this.name;
            query.sql = this.sql;
            query.limit = this.limit;
            query.readPreference = this.readPreference;
            query.writeConcern = this.writeConcern;
            query.retryConfig = this.retryConfig;
            query.entityType = this.entityType;

            // Fills executableSQL and indexedParamMap, and throws ISQLException on bad input, so
            // no Query is returned in that case.
            parse(query);

            // Must happen before the execution type is chosen, because hasParams reads
            // query.paramTemplate; the copy keeps later builder changes from reaching the built
            // query.
            if ((paramTemplate != null) && !paramTemplate.isEmpty()) {
                query.paramTemplate = Collections.unmodifiableMap(new HashMap<String, QueryParamTemplate>(this.paramTemplate));
            }

            //Set the query execution type
            loadQueryExecutionType(query);

            return query;
        }

        /**
         * Scans the SQL one char at a time, copying ordinary chars to executableSQL, emitting ?
         * for each :[ and collecting the chars up to the matching ] as the parameter name.
         * Example: select * from T where id = :[id] and n like :[name]; becomes select * from T
         * where id = ? and n like ? with map {1=id, 2=name}.
         */
        private void parse(Query query)  {
            try {
                final StringBuilder executableSQL = new StringBuilder();
                final Map<Integer, String> paramMap = new HashMap<>();

                try (StringReader reader = new StringReader(query.sql)) {
                    int data;
                    // Count of chars read so far, so substring(index) is exactly the text after
                    // the current char.
                    int index = 0;

                    int startIndex = 0; // 0 means not started/ not open

                    StringBuilder buf = new StringBuilder();
                    int paramIndex = 1; // this count in sql is start from index 1

                    while ((data = reader.read()) != -1) {
                        index++;
                        char c = (char) data;
                        // The opening ':' and '[' never reach the buffer: ':' is handled while
                        // startIndex is still 0, and '[' is consumed by the extra read below.
                        if (startIndex > 0 && c != PARAM_CLOSE) {
                            buf.append(c);
                        }

                        // A ';' is dropped only when nothing but whitespace follows it; a ';' in
                        // the middle of the text is kept.
                        if (c == ';' && query.sql.substring(index).trim().isEmpty()) {
                            // Skip if it is the closing ';'
                        } else if (c == PARAM_START) {
                            // if it is ':' is a param start char
                            final int next = reader.read();
                            // The char after ':' is consumed here and skips the loop's own checks;
                            // at end of input next is -1, so only the ':' is written.
                            char nextChar = (char) next;
                            index++;

                            if (nextChar == PARAM_OPEN) {
                                // If it is '[' - then it is param open char
                                startIndex = index;

                                // Add '?' to executable sql as param placeholder
                                executableSQL.append('?');
                            } else if (startIndex <= 0) {
                                // add the char if not inside param tag [] range
                                executableSQL.append(c);
                                if (next != -1) {
                                    executableSQL.append(nextChar);
                                }
                            }

                        } else if (startIndex <= 0) {
                            // If its not param char then add to executable sql - if not inside the param open/close range
                            executableSQL.append(c);
                        }

                        // Runs after the branches above, so the closing ']' goes neither into the
                        // name buffer nor into executableSQL.
                        if (startIndex > 0 && c == PARAM_CLOSE) {
                            // if its ']' - then store the param in paramMap
                            paramMap.put(paramIndex++, buf.toString());
                            buf.delete(0, buf.length());
                            startIndex = 0;
                        }
                    }
                }

                query.executableSQL = executableSQL.toString();
                // A marker left open with no ']' still adds ? to executableSQL but gets no map
                // entry.
                query.indexedParamMap = Collections.unmodifiableMap(new HashMap<>(paramMap));
            } catch(Exception e) {
                // Any failure, such as a null SQL, is rethrown as ISQLException with the original
                // exception as its cause.
                throw (ISQLException) new ISQLException(e.getMessage()).initCause(e);
            }
        }

        /**
         * Case and leading spaces are ignored, so "  call proc(?)" becomes CALL PROC(?) and is a
         * Procedure even when it has params. Otherwise the statement is Parameterized only when
         * hasParams holds.
         */
        private void loadQueryExecutionType(Query query) {
            if (query == null || query.executableSQL == null) {
                return;
            }

            String sql = query.executableSQL.toUpperCase().trim();
            if (sql.startsWith("{CALL") || sql.startsWith("CALL")) {
                query.executionType = QueryExecutionType.Procedure;
            } else if (query.hasParams()) {
                query.executionType = QueryExecutionType.Parameterized;
            } else {
                query.executionType = QueryExecutionType.Simple;
            }
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder sql(String sql) {
            this.sql = sql;
            return this;
        }

        /**
         * A null name is ignored, but an empty name or an unsupported type makes the
         * QueryParamTemplate constructor throw.
         */
        public Builder addParamTemplate(String name, int type) {
            if (name == null) {
                return this;
            }
            return addParamTemplate(new QueryParamTemplate(name, type));
        }

        public Builder addParamTemplate(QueryParamTemplate template) {
            if (template == null) {
                return this;
            }
            if (paramTemplate == null) {
                paramTemplate = new HashMap<>();
            }
            // Templates are keyed by name, so a later template with the same name replaces the
            // earlier one.
            paramTemplate.put(template.getName(), template);
            return this;
        }

        /**
         * Replaces any templates added before; the map is kept as given until build copies it.
         */
        public Builder paramTemplate(Map<String, QueryParamTemplate> paramTemplate) {
            this.paramTemplate = paramTemplate;
            return this;
        }

        /**
         * Goes through addParamTemplate, so null entries are skipped and the last of any duplicate
         * names wins.
         */
        public Builder paramTemplates(List<QueryParamTemplate> paramTemplates) {
            if (paramTemplates == null || paramTemplates.isEmpty()) {
                return this;
            }
            for (QueryParamTemplate template : paramTemplates) {
                addParamTemplate(template);
            }
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder readPreference(ReadPreference readPreference) {
            this.readPreference = readPreference;
            return this;
        }

        public Builder writeConcern(WriteConcern writeConcern) {
            this.writeConcern = writeConcern;
            return this;
        }

        public Builder retryConfig(RetryConfig retryConfig) {
            this.retryConfig = retryConfig;
            return this;
        }

        public Builder entityType(EntityType entityType) {
            this.entityType = entityType;
            return this;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("[name:")
                    .append(name)
                    .append(" sql:")
                    .append(sql)
                    .append("]")
                    .toString();
    }
}
