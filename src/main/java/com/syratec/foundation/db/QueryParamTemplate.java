/*
 * Pairs a parameter name with a java.sql.Types code and checks the pair when created through the
 * two-argument constructor. Query.Builder stores templates by name, and Query.getParamType returns
 * the stored code for binding.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;

import java.sql.Types;

public class QueryParamTemplate {

    private String name;
    private int type;

    /**
     * Creates an unchecked template; the setters never validate, so isValid must be called to
     * check one built this way.
     */
    public QueryParamTemplate() {
    }

    /**
     * A null or empty name, or a type outside both known lists, throws F9RuntimeException; a type
     * on the rejected list throws ISQLException from isValidType before that.
     */
    public QueryParamTemplate(String name, int type) {
        this.name = name;
        this.type = type;
        if (!isValid()) {
            throw new F9RuntimeException("Invalid QueryParamTemplate");
        }
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The name is checked first, so a null or empty name returns false without looking at the
     * type; a rejected type code throws rather than returning false.
     */
    public boolean isValid() {
        return this.name != null && !this.name.isEmpty() && isValidType(type);
    }

    @Override
    public String toString() {
        return new StringBuilder("name:")
                .append(name)
                .append("type: ")
                .append(type)
                .toString();
    }

    /**
     * Has three outcomes: listed supported codes give true, explicitly rejected codes throw
     * ISQLException naming the type, and any other code gives false. Example: Types.VARCHAR gives
     * true, Types.NVARCHAR throws, and Types.LONGVARCHAR, which is in neither group, gives false.
     */
    private static boolean isValidType(int type) {
        switch(type) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.NULL:
            case Types.ARRAY:
            case Types.SQLXML:
                return true;
            case Types.LONGNVARCHAR:
                throw new ISQLException("Types.LONGNVARCHAR Not supported");
            case Types.NCHAR:
                throw new ISQLException("Types.NCHAR Not supported");
            case Types.NVARCHAR:
                throw new ISQLException("Types.NVARCHAR Not supported");
            case Types.ROWID:
                throw new ISQLException("Types.ROWID Not supported");
            case Types.VARBINARY:
                throw new ISQLException("Types.VARBINARY Not supported");
            case Types.BINARY:
                throw new ISQLException("Types.BINARY Not supported");
            case Types.REAL:
                throw new ISQLException("Types.REAL Not supported");
            case Types.DATALINK:
                throw new ISQLException("Types.DATALINK Not supported");
            case Types.OTHER:
                throw new ISQLException("Types.OTHER Not supported");
            case Types.JAVA_OBJECT:
                throw new ISQLException("Types.JAVA_OBJECT Not supported");
            case Types.DISTINCT:
                throw new ISQLException("Types.DISTINCT Not supported");
            case Types.STRUCT:
                throw new ISQLException("Types.STRUCT Not supported");
            case Types.BLOB:
                throw new ISQLException("Types.BLOB Not supported");
            case Types.CLOB:
                throw new ISQLException("Types.CLOB Not supported");
            case Types.REF:
                throw new ISQLException("Types.REF Not supported");
            case Types.NCLOB:
                throw new ISQLException("Types.NCLOB Not supported");
            default:
                return false;
        }
    }
}
