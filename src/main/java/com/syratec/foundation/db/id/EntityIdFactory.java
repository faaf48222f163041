/*
 * Hands out numeric ids per name, backed by a table that holds one (id, name) row per name.
 * getIdFor keeps one IdHolder per name in nameMap and returns that holder's next id. The
 * package-private getIdFor with a reserved count advances the stored row by that count inside a
 * locked transaction and retries when it fails. init reads an offset and an increment from the
 * primary database through EntityIdFactoryRegistry. The injected dataSourceProvider must be
 * present before init or any database call, so instances are created through the Spring context.
 */
package com.syratec.foundation.db.id;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.SQLUtil;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.providers.DataSourceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EntityIdFactory {

	private final static Logger LOG = LogManager.getLogger(DataSourceProvider.class);
	
	private final static Pattern nameMatchPattern = Pattern.compile("[0-9]");
	
	/**
	 * Counts retries after the first attempt, so there are at most four attempts in total.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	
	private static final int RETRY_DELAY_MS = 50;
	
	/**
	 * The table name is inserted with String.format because JDBC parameters can only stand for
	 * values. FOR UPDATE locks the row until commit, so concurrent callers for the same name run
	 * one after another.
	 */
	final static String GET_ID_QUERY_TEMPLATE = "SELECT id FROM %s WHERE name = ? FOR UPDATE";	
	
	/**
	 * This template and the insert template both bind the id first and the name second, which lets
	 * updateId fill either statement the same way.
	 */
	final static String UPDATE_ID_QUERY_TEMPLATE = "UPDATE %s SET id= ? WHERE name = ?";
	
	final static String INSERT_ID_QUERY_TEMPLATE = "INSERT INTO %s (id, name) VALUES (?, ?)";

	@Resource(name="dataSourceProvider")
	private DataSourceProvider dataSourceProvider;
	
	
	private final EntityType entityType;
	
	private final String tableName;
	
	private long offset;
	
	private long increment;
	
	/**
	 * Guarded by synchronizing on itself, and keeps one IdHolder per name for the factory's
	 * lifetime.
	 */
	HashMap<String, IdHolder> nameMap = new HashMap<String, IdHolder>();
	
	private boolean isCustomer = false;
	
	private boolean isPartition = false;
	
	public EntityIdFactory( EntityType eType, String tableName) {
		
		this.entityType=eType;
		this.tableName=tableName;
		
		isCustomer = (entityType == EntityType.CUSTOMER_DB);
		// A table named exactly "id" marks the global factory; any other table name is treated as
		// per-partition, and checkName compares names against that.
		isPartition = !"id".equals(tableName);
	}
	
	// reads offset and increment from the primary database
	void init() {	
		
		Connection conn =null;
		
		try  {
			
			 conn = this.dataSourceProvider.getConnection(entityType, ReadPreference.PRIMARY, new DBContext(0l));
			
			 this.offset = EntityIdFactoryRegistry.getOffset( conn );
			
			 this.increment = EntityIdFactoryRegistry.getIncrement( conn );
			 
		} finally { 
			
			SQLUtil.safelyClose(conn);
		}
	}
	
	public Long getIdFor(String name) {
		return getIdFor(name, 1L);
	}

	public Long getIdFor(String name, long startValue) {
		
		checkName(name);

        IdHolder item = null;
        synchronized (nameMap) {
            // get idHolder from the nameMap, otherwise add one
            item = nameMap.get(name);
            // The holder is created only on first use of a name, so a startValue passed later for
            // an existing name is ignored. Start values of zero or below become 1.
            if (item == null) {
                item = new IdHolder(this, name, startValue <= 0 ? 1L : startValue);
                nameMap.put(name, item);
            }
        }
        // Runs outside the nameMap lock, so lookups for other names are not held up while this
        // holder works.
        return item.getNextId();
    }
	
	Long getIdFor(String name, long startValue, long reservedCount) {
		
		// Debug output here and in tryToGetIdFor appears only for calls that reserve zero ids.
		if ( reservedCount==0 && LOG.isDebugEnabled() ) {
			LOG.debug("getIdFor(name=" + name + ", startValue=" + startValue + ", reservedCount=" + reservedCount + ")");
		}
		
		int retryCount = 0;
		
		while( true ) { 
		
			try {
				
				return tryToGetIdFor(name, startValue, reservedCount, retryCount);
				
			} catch (F9RuntimeException e) {
				
				// Only F9RuntimeException is retried, but tryToGetIdFor wraps every failure in
				// one, so database errors also land here.
				if (retryCount < MAX_RETRY_COUNT) {
					
					retryCount++;
					
					LOG.error("CustomerDBIdFactory.getIdFor() - trying to restart transaction, attempt " + retryCount);
					
					try {
						Thread.sleep(RETRY_DELAY_MS);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag before giving up, so callers further up the
						// stack can still see the interruption.
						Thread.currentThread().interrupt();
						
						LOG.error("Loop of obtaining ID was interrupted", e1);
						
						throw new F9RuntimeException("Loop of obtaining ID was interrupted", e1);
					}
					
				} else {
					throw e;	
				}
			}
		}
	}
	
	
	private Long tryToGetIdFor(String name, long startValue, long reservedCount, int retryCount) {

		if ( reservedCount == 0 && LOG.isDebugEnabled() ) {
			LOG.debug("tryToGetIdFor(name=" + name + ", startValue=" + startValue + ", "
					+ "reservedCount=" + reservedCount + ", retryCount=" + retryCount + ") : is called");
		}
		
		Connection conn = null;
		
		PreparedStatement stmtSelect=null;
		PreparedStatement stmtUpdate=null;
		PreparedStatement stmtInsert=null;
		
		ResultSet rs=null;
		
		boolean txStarted = false;
		
		try {
			
			
			conn = dataSourceProvider.getConnection(entityType, ReadPreference.PRIMARY, new DBContext(0l));
			
			// Auto-commit is turned off so the locking select and the write that follows form one
			// transaction.
			conn.setAutoCommit(false);
			
			txStarted = true;
			
			stmtSelect = conn.prepareStatement(String.format( GET_ID_QUERY_TEMPLATE, this.tableName));
			stmtUpdate = conn.prepareStatement(String.format( UPDATE_ID_QUERY_TEMPLATE, this.tableName));
			stmtInsert = conn.prepareStatement(String.format( INSERT_ID_QUERY_TEMPLATE, this.tableName));
			
			stmtSelect.setString(1, name);
			
			Long id;
			
			rs = stmtSelect.executeQuery();
            // A found row is advanced from its stored value; otherwise a new row is inserted
            // starting at startValue, e.g. startValue 1 and reservedCount 10 write id 11 and
            // return 1.
            if (rs.next()) {
            	
                // entry found - update stored value
            	id = updateId(stmtUpdate, name, rs.getLong(1), startValue, reservedCount);

            } else {
               
            	if (LOG.isDebugEnabled()) {
                    LOG.debug( "CustomerDBIdFactory: existing entry for " + name + " is not found, using default initial value=" + startValue);
                }
                id = updateId(stmtInsert, name, startValue, startValue, reservedCount);
            }
            conn.commit();
            // Cleared after the commit, so the finally block rolls back only when something failed
            // after the transaction began.
            txStarted = false;            
            
            return id;
            
		} catch( Exception e ) {
			
			LOG.error("Error requesting Id for entity "+this.tableName, e);
			
			// Every failure, SQL or otherwise, becomes an F9RuntimeException, which is what the
			// retry loop in getIdFor catches.
			throw new F9RuntimeException("Error requesting Id for entity "+this.tableName, e);
			
		} finally {
			
			if( txStarted ) { 
				rollback(conn);				
			}
			
			SQLUtil.safelyClose(rs);

            SQLUtil.safelyClose(stmtSelect);

            SQLUtil.safelyClose(stmtUpdate);
            
            SQLUtil.safelyClose(stmtInsert);
            
            SQLUtil.safelyClose(conn);
		}
	}
	
	/**
	 * Returns the first id of the reserved block and stores the value just past it. A stored 100
	 * with reservedCount 50 writes 150 and returns 100. A stored 0 with startValue 5 and
	 * reservedCount 50 is raised to 5 first, writing 55.
	 */
	private Long updateId(PreparedStatement stmt, String name, Long id, long startValue, long reservedCount) throws SQLException {
		
		Long resultId = id;
		
		if ( resultId == null || resultId < startValue ) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Value from DB table id=" + resultId + " will be overriden with startValue");
			}
			resultId = startValue;
		}
		
		long newId = resultId + reservedCount;
		
		if (LOG.isTraceEnabled()) {
			LOG.trace("inserting/updating DB id=" + newId);
		}
		
		stmt.setLong(1, newId);	
		
		stmt.setString(2, name); 
		
		stmt.executeUpdate();
		
		return resultId;
	}
	
	/**
	 * Rollback errors are logged and swallowed, so the original exception still propagates.
	 */
	private void rollback(Connection conn) {
		try {
			conn.rollback();
		} catch (SQLException se) {
		   LOG.error("Unable to rollback transaction", se);
		}
	}
	
	/**
	 * Validation only warns: names containing a digit are expected for partition factories and
	 * digit-free names for the global one. For example, "order7" on the "id" table logs a warning
	 * but still gets an id.
	 */
	private void checkName(String name) {
        Matcher nameMatcher = nameMatchPattern.matcher(name);
        if ( nameMatcher.find() != this.isPartition) {
            LOG.warn("EntityIdFactoryRegistry: object name validation failed for `" + name + 
                    "`: FactoryType=" + (isCustomer ? "customer": "global") +
                    ", ObjectNameType=" + (isCustomer ? "customer": "global. Please use factory returned by EntityIdFactoryRegistry.getFactoryForPartition() for generation of IDs for partition local objects, and methods of EntityIdFactoryRegistry class - for global IDs"));
        }
    }

	/**
	 * Offset and increment are the values read by init; both stay zero until init has run.
	 */
	long getOffset() {
		return this.offset;
	}
	
	long getIncrement() {
		return this.increment;
	}
	
}
