-- The project's databases, made anew on each load.
DROP DATABASE IF EXISTS Five9App;
DROP DATABASE IF EXISTS SCIM;
DROP DATABASE IF EXISTS cust_db_1;
DROP DATABASE IF EXISTS scc_tenant_1;
CREATE DATABASE Five9App;
CREATE DATABASE SCIM;
-- one VCC customer database and one SCC tenant schema
CREATE DATABASE cust_db_1;
CREATE DATABASE scc_tenant_1;
