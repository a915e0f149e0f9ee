/*
 * Tests the database routines by calling them through JDBC as a client would, each test against
 * its own in-memory Derby database. Before each test, install runs the egenv.sql script through ij
 * and seeds three groups, and close releases the connection afterwards. The call helper invokes a
 * routine whose last parameter is a VARCHAR out value, first reads one query value, and insertAnn
 * creates a shared user that several tests build on.
 */
package derby.egenv.medisin.ntnu.no;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.apache.derby.tools.ij;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls each routine as a JDBC client does, on an in-memory database made by egenv.sql
 *
 */
public class Procedures_eGenv_JAVADBTest {

	/**
	 * Counts setups in this JVM so each test opens a differently named database, egenv1, egenv2
	 * and so on, and starts without rows from earlier tests.
	 */
	private static int databases=0;
	private Connection con;
	private Statement stm;

	@Before
	public void install() throws Exception {
		databases=databases+1;
		con = DriverManager.getConnection("jdbc:derby:memory:egenv"+databases+";create=true");
		try (InputStream sql = getClass().getResourceAsStream("/egenv.sql")) {
			// runScript returns the number of failed statements, so 0 means the whole script
			// succeeded; its output goes to a buffer that is then dropped.
			assertEquals(0, ij.runScript(con, sql, "UTF-8", new ByteArrayOutputStream(), "UTF-8"));
		}
		stm = con.createStatement();
		// The tests rely on these gids, for example expecting the next new group to get 1003.
		stm.executeUpdate("insert into GROUPNMTOGID (groupname, gid) values ('users', 1000), ('Admin', 1001), ('galaxy', 1002)");
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	/**
	 * Adds one mark per input plus one more for the out parameter, so two inputs give "?,?,?" and
	 * the result is read from position 3.
	 */
	private String call(String routine, Object... in) throws Exception {
		String marks = "?";
		for (int i = 0; i < in.length; i++) {
			marks = "?," + marks;
		}
		CallableStatement cs = con.prepareCall("{call " + routine + "(" + marks + ")}");
		for (int i = 0; i < in.length; i++) {
			cs.setObject(i + 1, in[i]);
		}
		cs.registerOutParameter(in.length + 1, Types.VARCHAR);
		cs.execute();
		String result = cs.getString(in.length + 1);
		cs.close();
		return result;
	}

	private String first(String query) throws Exception {
		ResultSet rs = stm.executeQuery(query);
		// Gives null when the query returns no rows.
		String result = rs.next() ? rs.getString(1) : null;
		rs.close();
		return result;
	}

	private String insertAnn() throws Exception {
		return call("INSERT_USER", "SPLITER_SPLITVALUES", "USERACCOUNTS", "GROUPNMTOGID", "USERGROUPS",
				"ann@example.org", "ann", "ann@example.org", "secret", ",", "users,Galaxy", 1, 0, "127.0.0.1", "12345678", "SHA1");
	}

	@Test
	public void sha1GivesHexDigest() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", first("values SHA1('abc')"));
	}

	@Test
	public void splitGivesGidsOfKnownGroups() throws Exception {
		// The input mixes case, spaces and an unknown name, yet only the gids of users and Admin
		// are expected back, joined by ", ".
		List<String> gids = Arrays.asList(call("SPLITER_SPLITVALUES", "GROUPNMTOGID", " USERS , admin,nosuch", ",").split(", "));
		assertEquals(2, gids.size());
		assertTrue(gids.containsAll(Arrays.asList("1000", "1001")));
		assertTrue(call("SPLITER_SPLITVALUES", "NOSUCH", "users", ",").startsWith("Error 1a:"));
	}

	@Test
	public void insertUserAddsAccountAndGroups() throws Exception {
		assertEquals("OK", insertAnn());
		assertEquals(Procedures_eGenv_JAVADB.sha1("secret"), first("select password from USERACCOUNTS where email='ann@example.org'"));
		assertEquals("/home/galaxy/galaxy-dist/database/files/ftp/ann@example.org", first("select homedir from USERACCOUNTS"));
		assertEquals("1003", first("select gid from GROUPNMTOGID where groupname='ann'"));
		// 2002 is 1000 for users plus 1002 for galaxy, which was passed as "Galaxy".
		assertEquals("2002", first("select sum(gid) from USERGROUPS where username='ann@example.org'"));
		// Inserting the same user a second time must return an error string.
		assertTrue(insertAnn().startsWith("Error 2b"));
	}

	@Test
	public void resetPasswordStoresNewHash() throws Exception {
		insertAnn();
		assertEquals("OK", call("RESET_PASSWORD", "USERACCOUNTS", "ann@example.org", "newpw"));
		assertEquals(Procedures_eGenv_JAVADB.sha1("newpw"), first("select password from USERACCOUNTS"));
		assertEquals("ERROR: Username/email not found bob@example.org", call("RESET_PASSWORD", "USERACCOUNTS", "bob@example.org", "x"));
		// Adds a row without INSERT_USER, holding a plain password, to check that reset works on
		// it too.
		stm.executeUpdate("insert into USERACCOUNTS (email, username, password) values ('cy@example.org', 'cy', 'old')");
		assertEquals("OK", call("RESET_PASSWORD", "USERACCOUNTS", "cy@example.org", "newpw"));
		assertEquals(Procedures_eGenv_JAVADB.sha1("newpw"), first("select password from USERACCOUNTS where email='cy@example.org'"));
	}

	@Test
	public void testGivesTableName() throws Exception {
		assertTrue(Arrays.asList("USERACCOUNTS", "GROUPNMTOGID", "USERGROUPS").contains(call("TEST")));
	}

	@Test
	public void test2GivesFiftyTwo() throws Exception {
		// Built directly because TEST2 returns an INTEGER, while call always reads a VARCHAR.
		CallableStatement cs = con.prepareCall("{call TEST2(?)}");
		cs.registerOutParameter(1, Types.INTEGER);
		cs.execute();
		assertEquals(52, cs.getInt(1));
	}
}
