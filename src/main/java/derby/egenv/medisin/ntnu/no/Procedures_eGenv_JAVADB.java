/*
 * Java stored procedures that run inside the database and use the connection of the calling SQL
 * statement; each returns its result through slot 0 of a one-element array, which maps to an SQL
 * OUT parameter. The group-splitting procedure turns a delimited list of group names into a
 * comma-separated list of group ids, and insert_user calls it by name before inserting an account
 * row, a group row for the username, and one membership row per resolved group id. reset_password
 * stores the sha1 hex digest of a new password. Failures are reported as "Error …" strings in the
 * output slot rather than thrown.
 */
package derby.egenv.medisin.ntnu.no;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Formatter;
import java.util.HashMap;

/**
 * The class for procedures to be installed into database eGen work on 
 * 
 *
 */
public class Procedures_eGenv_JAVADB {
	    
	/**
	 * Procedure to split a delimited list of group names and return the matching group IDs
	 * as a comma separated list.
     * 			
     * @param table_nm
     * @param tosplit
     * @param delimiter
     * @param out
	 */
	public static void spliter_SplitValues(String table_nm, String tosplit, String delimiter, String[] out) {
		// Starts positive so the loop condition cur_position > 0 holds on the first pass.
		int cur_position= 99 ;
		String remainder="";
		String cur_string="";
		boolean error=false;
		// Maps upper-cased group name to gid; the found map is keyed by name, so a name repeated
		// in the input yields one id.
		HashMap<String, String> groupname_map=new HashMap<String, String>();
		HashMap<String, String> groupname_found_map=new HashMap<String, String>();
		
		try {		
			Connection con = DriverManager.getConnection("jdbc:default:connection");
			Statement stm=con.createStatement();
			
			try{
		
				ResultSet r_t=stm.executeQuery("select groupname, gid from "+table_nm);
				while (r_t.next()){
					// Upper-casing both here and on each token makes the match case-insensitive.
					groupname_map.put(r_t.getString(1).toUpperCase(),r_t.getString(2));
				}

				r_t.close();
				con.close();
			} catch (SQLException e){
					out[0]="Error 1a:"+e.getMessage();
					error=true;
			}
			if (!error){
				//getValues
				remainder=tosplit;
				// Caps the loop at 10 passes, so only the last 10 tokens (read from the right) are
				// looked up.
				int safety=10; 
			    while (remainder.length() > 0 && cur_position > 0 && ! error && safety >0 ){
			    	safety=safety-1;
			    	// Tokens are taken from the end: for "a, b" with ",", position 1 gives token
			    	// "b" and remainder "a"; the next pass finds -1, takes "a" and empties the
			    	// remainder.
			    	cur_position = remainder.lastIndexOf(delimiter);
			    	// A delimiter at index 0 counts as not found, so the whole remainder becomes
			    	// the token.
			    	if (cur_position <= 0){
			    		cur_string=remainder.trim();
			    	} else {
			    		cur_string=remainder.substring(cur_position + 1,remainder.length()).trim();
			    	}
        
			    	if (! cur_string.trim().isEmpty() ){	
			    		cur_string=cur_string.toUpperCase();
			    		if (groupname_map.containsKey(cur_string) ){
			    			groupname_found_map.put(cur_string, groupname_map.get(cur_string));
			    		} 
			    	} 
			    	if (cur_position >0){
			    		remainder=remainder.substring(0,cur_position);
			    	}  else  {
			    		remainder="";
			    	}
				}

				if (! error){
					// HashMap.values().toString() gives e.g. "[3, 7]", so stripping brackets
					// leaves "3, 7"; order follows the map, and no matches give "".
					out[0]=groupname_found_map.values().toString().replace("[", "").replace("]","");
					groupname_found_map.clear();
					groupname_map.clear();
				} else {
					out[0]=out[0]+"  Error 1f: Update temporary table failed";
				}
			}
		} catch (SQLException e){
			out[0]="Error 1b:"+e.getMessage();
		}
	}
		
	/**
	 * Procedure to insert a user account.
	 * @param splitprocedure_name
	 * @param useraccounts_table
	 * @param groupnmtoGID_tbl
	 * @param group_table
	 * @param username_inactive
	 * @param username
	 * @param email
	 * @param new_password
	 * @param delimiter
	 * @param allowed_groups
	 * @param validated
	 * @param level
	 * @param userIP
	 * @param mobile
	 * @param shaprocedure_name
	 * @param result_a
	 */
	public static void insert_user(String splitprocedure_name, String useraccounts_table, 
			String groupnmtoGID_tbl, String group_table,
			String username_inactive, String username, String email,
			String new_password,
			String delimiter, String allowed_groups,
			int validated, int level, String userIP,String mobile, String shaprocedure_name, String[] result_a){
				
		String homedir="/home/galaxy/galaxy-dist/database/files/ftp/";
		String shell="/bin/bash";
		// Home directory is the fixed prefix followed by the email.
		homedir=homedir+email;
		
		try {
			Connection con = DriverManager.getConnection("jdbc:default:connection");
			Statement stm = con.createStatement();
			
			//check if can split successfully
			String group_ids=null;
			try{
				// The split procedure is invoked by its name, with the lookup table, the group
				// list and the delimiter in, and the id list as OUT parameter 4.
				CallableStatement cs = con.prepareCall("{call "+splitprocedure_name+"(?,?,?,?)}");
            
                cs.setString(1, groupnmtoGID_tbl);
                cs.setString(2, allowed_groups);
                cs.setString(3, delimiter);
                cs.registerOutParameter(4,Types.VARCHAR);
                cs.execute();
            
                group_ids=cs.getString(4);
                cs.close();

			} catch (SQLException e) {
					// group_ids stays null here, so this message is later replaced by Error 2g.
					result_a[0]="Error 2f:"+e.getMessage();	
			}
			
			boolean new_user_added=false;
			
			if (group_ids != null){
				try {
				    	// An existing row with the same email stops the insert.
				    	ResultSet r_check =stm.executeQuery("select 1 from "+useraccounts_table+" where email='"+escapeSql(email)+"' ");
				    	if (!r_check.next()){
					    	String insert_q=          
					    		 "insert into "+useraccounts_table+" (email,password,username,active_username,homedir,shell,allowed_groups,"+
					    			"userIP,validated,mobile,level)  "+
					    			  " values('"+escapeSql(email)+"',"+shaprocedure_name+"('"+escapeSql(new_password)+"'),'"+escapeSql(username_inactive)+"','"+escapeSql(username)+
					    			  "','"+escapeSql(homedir)+"','"+shell+"','"+group_ids+"',"+
					    			  "'"+escapeSql(userIP)+"',"+ validated+",'"+escapeSql(mobile)+"',"+level+")";
				    		stm.executeUpdate(insert_q);
				    		ResultSet r_t=stm.executeQuery("select 1 from "+groupnmtoGID_tbl+" where groupname='"+escapeSql(username)+"'");
				    		if (!r_t.next()){	
				    			// Adds the username as its own group with the next gid,
				    			// max(gid)+1; on an empty table max is null, so the gid is null.
				    			stm.executeUpdate("insert into "+groupnmtoGID_tbl+"(groupname, gid) values('"+escapeSql(username)+"', (select max(gid)+1 from "+groupnmtoGID_tbl+"))");
				    		}
				    		new_user_added=true;
				    		r_t.close();
				    	} else {
				    		result_a[0]="Error 2b: Username "+username+" already in use";
				    	}
				    	r_check.close();
					} catch (SQLException e){
						result_a[0]="Error 2c:"+e.getMessage();
					}
				    // Memberships are written only when a new account row was inserted.
				    if (new_user_added){
				    	try{
				    		// Deleting the email's existing memberships first keeps a repeated run
				    		// from duplicating rows.
				    		String clean_before_insert = 
									"delete from "+group_table+" where username='"+escapeSql(email)+"'";  
							String insert_groups =
									"insert into "+group_table+" (username,groupname,gid) "+
										"(select '"+escapeSql(email)+"',groupname, gid from "+groupnmtoGID_tbl+" where "+
										 groupnmtoGID_tbl+".gid in ("+group_ids+"))";
								
				     		stm.executeUpdate(clean_before_insert);
				     		int result=stm.executeUpdate(insert_groups);
				     		// executeUpdate returns a row count, so zero copied groups still
				     		// reports OK.
				     		if (result < 0){
				     			result_a[0]="Error 2l: Failed to update groups";
				     		} else {
				     			result_a[0]="OK";
				     		}
				     	} catch (SQLException e){
				     		result_a[0]="Error 2a:"+e.getMessage();
				     	}
				    }
			} else {
			    	result_a[0]="Error 2g: Failed to assign groups";
			}
			stm.close();
		} catch (SQLException e){
			result_a[0]="Error 2e:"+e.getMessage();
		}
	}
	
	
	/**
	 * Procedure to reset the password
	 * @param useraccounts_tbl
	 * @param email
	 * @param new_password
	 * @param result_a
	 */
	public static void reset_password(String useraccounts_tbl, String email, String new_password, String[] result_a){
		try {
			Connection con = DriverManager.getConnection("jdbc:default:connection");
			Statement stm = con.createStatement();

			try{
				String check_sql="select 1 from "+useraccounts_tbl+" where email='"+escapeSql(email)+"'";
				ResultSet r_1=  stm.executeQuery(check_sql);
				boolean found=false;
				if (r_1.next()){
					found =true;
				}
				r_1.close();
				if (found){
						// Unlike insert_user, the hash here is computed in Java by sha1.
						String update_sql = "UPDATE "+useraccounts_tbl+ " set password='"+sha1(new_password)+"' where email='"+escapeSql(email)+"'";	
					    int result=stm.executeUpdate(update_sql);
					    if (result >=0){
					    	result_a[0]="OK";
					    } else {
					    	result_a[0]="Update failed";
					    }
					    	
				} else {
					result_a[0]="ERROR: Username/email not found "+email;
				}
				
			} catch (SQLException e){
				result_a[0]="Error 2f:"+e.getMessage();
			}
		} catch (SQLException e){
			result_a[0]="Error 2e:"+e.getMessage();
		}
	}
	
	
	
	/**
	 * Compute SHA1
	 * @param intext
	 * @return SHA1 string
	 */
	public static String sha1(String intext){
		try {
			// "SHA" is the JCA name for SHA-1, giving a 20-byte digest.
			MessageDigest md=MessageDigest.getInstance("SHA");
			// getBytes uses the platform default charset, so non-ASCII input hashes depend on it.
			md.update(intext.getBytes());	
			byte[] digest=md.digest();
			
			Formatter formatter = new Formatter();
			for (byte b : digest) {
			           // Each byte becomes two lowercase hex digits, even when negative (-1 gives
			           // "ff"), for 40 characters in all.
			           formatter.format("%02x", b);
			} 
			String result = formatter.toString();
			formatter.close();

			return( result);
		} catch (NoSuchAlgorithmException ex) {
			return null;
		}
	}

	
	/**
	 * Simple procedure to test connectivity and basic output
	 * @param result
	 * @throws SQLException
	 */
	public static void test(String[] result) throws SQLException {
	        	Connection con = DriverManager.getConnection("jdbc:default:connection");        	        
	        	// Lists user tables from the system catalog; the loop leaves the last name
	        	// returned, or "NA" if there is none.
	        	String query="select TABLENAME from SYS.SYSTABLES where TABLETYPE='T'";
	        	result[0]="NA";
	        	Statement stm=con.createStatement();
	        	ResultSet rs=stm.executeQuery(query);
	        	while (rs.next()){ 
	        		result[0]=rs.getString(1);
	        	}
	            con.close();
	}
	/**
	 * Simple procedure to test basic INT OUT
	 * @param result
	 * @throws SQLException
	 */
	public static void test2( int[] result) throws SQLException {
		// Writes a fixed value into slot 0, the array form of an INT OUT parameter.
		result[0]=52;
    }

	/**
	 * Escapes single quotes for use inside an SQL string literal; null stays null.
	 * @param value
	 * @return escaped value
	 */
	private static String escapeSql(String value){
		// Doubling each single quote keeps it inside an SQL literal: it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

}
