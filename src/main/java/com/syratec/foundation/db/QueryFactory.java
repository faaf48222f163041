package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.RetryConfig;
import com.syratec.foundation.db.data.WriteConcern;

import java.util.List;

import org.springframework.beans.factory.FactoryBean;

/**
 * Spring factory bean for Query.
 *
 * Must be used to create a {@link Query} bean.
 *
 * Example:
 *
 * <bean id="igniteTest" class="com.syratec.foundation.db.QueryFactory">
 * <property name="name" value="test"/>
 * <property name="entityType" value="beans.SequenceDomain"/>
 * <property name="sql" value="select * from SEQUENCE_DOMAIN where type = :[type] and name like :[name]"/>
 * <property name="paramTemplates">
 *     <list>
 *         <bean class="com.syratec.foundation.db.QueryParamTemplate">
 *             <constructor-arg name="name" value="type"/>
 *             <constructor-arg name="type" value="4"/>
 *         </bean>
 *         <bean class="com.syratec.foundation.db.QueryParamTemplate">
 *             <constructor-arg name="name" value="name"/>
 *             <constructor-arg name="type" value="12"/>
 *         </bean>
 *     </list>
 * </property>
 * </bean>
 *
 */
public class QueryFactory implements FactoryBean<Query> {

    private String name;
    private String sql;
    /**
     * Stays -1 unless setLimit is called, and is passed to the builder unchanged.
     */
    private int limit = -1;
    private ReadPreference readPreference;
    private WriteConcern writeConcern;
    private RetryConfig retryConfig;
    private EntityType entityType;
    private List<QueryParamTemplate> paramTemplates;

    @Override
    public Query getObject() throws Exception {
        // Each call builds a new Query from the current field values. Any property that was never
        // set reaches the builder as null.
        return new Query.Builder()
                .name(name)
                .sql(sql)
                .limit(limit)
                .readPreference(readPreference)
                .writeConcern(writeConcern)
                .retryConfig(retryConfig)
                .entityType(entityType)
                .paramTemplates(paramTemplates)
                .build();
    }

    @Override
    public Class<? extends Query> getObjectType() {
        return Query.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the first Query built here. Changing the properties after that does not
        // affect the shared bean.
        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setReadPreference(ReadPreference readPreference) {
        this.readPreference = readPreference;
    }

    public void setWriteConcern(WriteConcern writeConcern) {
        this.writeConcern = writeConcern;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setParamTemplates(List<QueryParamTemplate> paramTemplates) {
        this.paramTemplates = paramTemplates;
    }
}
