-- Install script for the eGenV user-account database: the tables and the Java procedures
-- of derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB (the class must be on Derby's classpath when called)

CREATE TABLE USERACCOUNTS (
	email VARCHAR(255),
	password VARCHAR(40),
	username VARCHAR(255),
	active_username VARCHAR(255),
	homedir VARCHAR(512),
	shell VARCHAR(64),
	allowed_groups VARCHAR(1000),
	userIP VARCHAR(64),
	validated INT,
	mobile VARCHAR(32),
	level INT
);

CREATE TABLE GROUPNMTOGID (
	groupname VARCHAR(255),
	gid INT
);

CREATE TABLE USERGROUPS (
	username VARCHAR(255),
	groupname VARCHAR(255),
	gid INT
);

CREATE FUNCTION SHA1(intext VARCHAR(1000)) RETURNS VARCHAR(40)
	LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL
	EXTERNAL NAME 'derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB.sha1';

CREATE PROCEDURE SPLITER_SPLITVALUES(IN table_nm VARCHAR(255), IN tosplit VARCHAR(1000), IN delimiter VARCHAR(10),
	OUT result VARCHAR(32672))
	LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA
	EXTERNAL NAME 'derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB.spliter_SplitValues';

CREATE PROCEDURE INSERT_USER(IN splitprocedure_name VARCHAR(255), IN useraccounts_table VARCHAR(255),
	IN groupnmtoGID_tbl VARCHAR(255), IN group_table VARCHAR(255),
	IN username_inactive VARCHAR(255), IN username VARCHAR(255), IN email VARCHAR(255),
	IN new_password VARCHAR(1000),
	IN delimiter VARCHAR(10), IN allowed_groups VARCHAR(1000),
	IN validated INT, IN level INT, IN userIP VARCHAR(64), IN mobile VARCHAR(32), IN shaprocedure_name VARCHAR(255),
	OUT result VARCHAR(32672))
	LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA
	EXTERNAL NAME 'derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB.insert_user';

CREATE PROCEDURE RESET_PASSWORD(IN useraccounts_tbl VARCHAR(255), IN email VARCHAR(255), IN new_password VARCHAR(1000),
	OUT result VARCHAR(32672))
	LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA
	EXTERNAL NAME 'derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB.reset_password';

CREATE PROCEDURE TEST(OUT result VARCHAR(128))
	LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA
	EXTERNAL NAME 'derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB.test';

CREATE PROCEDURE TEST2(OUT result INT)
	LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL
	EXTERNAL NAME 'derby.egenv.medisin.ntnu.no.Procedures_eGenv_JAVADB.test2';
