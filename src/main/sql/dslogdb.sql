-- PostgreSQL stand-in for the SQL Server database DSLOGDB (database dslogdb, schema dbo).
-- Load into the database dslogdb: psql -h 127.0.0.1 -U scsl -d dslogdb -f src/main/sql/dslogdb.sql
-- Safe to load again.

CREATE SCHEMA IF NOT EXISTS dbo;

-- print records written by SCSL.SCInsertLog (DSLOGDB.dbo.KT_PRINT_INFO)
CREATE TABLE IF NOT EXISTS dbo.KT_PRINT_INFO (
	FILE_ID   VARCHAR(256),
	FILE_NAME VARCHAR(1024),
	FILE_SIZE INTEGER,
	FILE_SYS  VARCHAR(256)
);

-- ACL per document class, user category and request type, read by SCSL.GetPolicy_KT
CREATE TABLE IF NOT EXISTS DS_ACL (
	DocClass     VARCHAR(256),
	UserCategory VARCHAR(256),
	reqType      VARCHAR(16),
	ACL          VARCHAR(1024)
);
