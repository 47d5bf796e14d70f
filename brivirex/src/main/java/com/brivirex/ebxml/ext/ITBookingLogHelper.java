package com.brivirex.ebxml.ext;

import hk.calvonor.cecid.phoenix.common.util.Property;
import hk.calvonor.cecid.phoenix.message.transport.Mail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * Class that handles Hermes ebxml interface specific works.
 */
public class ITBookingLogHelper {

	private final static Category logger = Category.getInstance(ITBookingLogHelper.class);
	
	private static String serverName = null;
	
	private static String dbUrl = null;
	private static String dbDriver = null;
	private static String dbLogin = null;
	private static String dbPassword = null;
	private static String db2Url = null;
	private static String db2Driver = null;
	private static String db2Login = null;
	private static String db2Password = null;
	private static boolean initOk = false;
	
	static {
		try {
			Property property = Property.load("brivirex-config.xml");	
			serverName=property.get("HermesBriviRex/ServerName");	
			dbUrl=property.get("HermesBriviRex/Db/Url");
			dbDriver=property.get("HermesBriviRex/Db/Driver");
			dbLogin=property.get("HermesBriviRex/Db/Login");
			dbPassword=property.get("HermesBriviRex/Db/Password");
			if ( (dbUrl==null) || (dbLogin==null) || (dbPassword==null)  ) {
				// The password is masked in the message and logs.
				throw new Exception(MessageFormat.format("Bad parameters to connect to db database. Parameters: path=[{0}] login=[{1}] password=[{2}]", new Object[]{dbUrl, dbLogin, (dbPassword == null ? null : "****")}));
			}
			if (logger.isInfoEnabled()) {
				logger.info(MessageFormat.format("Properties for connection on db. Parameters: path=[{0}] login=[{1}] password=[{2}]", new Object[]{dbUrl, dbLogin, "****"}));
			}
			db2Url = property.get("HermesReservIT/Db2/Url");
			db2Driver=property.get("HermesReservIT/Db2/Driver");
			db2Login=property.get("HermesReservIT/Db2/Login");
			db2Password=property.get("HermesReservIT/Db2/Password");
			if ( (db2Url==null) || (db2Login==null) || (db2Password==null)  ) {
				throw new Exception(MessageFormat.format("Bad parameters to connect to db2 database. Parameters: path=[{0}] login=[{1}] password=[{2}]", new Object[]{db2Url, db2Login, (db2Password == null ? null : "****")}));
			}
			if (logger.isInfoEnabled()) {
				logger.info(MessageFormat.format("Properties for connection on db2. Parameters: path=[{0}] login=[{1}] password=[{2}]", new Object[]{db2Url, db2Login, "****"}));
			}
			// This is reached only when both connection configs are complete. Otherwise the public
			// method silently does nothing.
			initOk = true;
		} catch (Throwable t) {
			// Catching Throwable keeps class loading from failing, and the helper just stays
			// disabled.
			logger.error("Can't get parameters for BriviRex database connections.", t);
		}
	}
	
	/**
	 * This method will add an entry in the histbooking table for Hermes linked to the booking that
	 * is identified by the messageid passed as parameter. It shouln't impact process execution as
	 * it is managed in a try..catch block.
	 * 
	 * @param messageId the messageid of the message that was sent to PMS by email.
	 * @param conversationId the conversationid of the message that was sent to PMS by email.
	 * @param pmsEmail the email of the pms to which the message was sent.
	 * @param mailSentOrAck 0 when the message was sent, 1 when it was acknowledged.
	 */
	public static void addBriviRexHistoryEntry(String messageId, String conversationId, String pmsEmail, int mailSentOrAck) {
		if (initOk) {
			Connection db2Con = null;
			PreparedStatement psdb2 = null;
			ResultSet rsdb2 = null;
			
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				Class.forName(db2Driver);
				db2Con = DriverManager.getConnection(db2Url, db2Login, db2Password);
				
				// Now we will find the custid and eventid associated to the messageid in sentmessage table...
				String sqlRequest = "SELECT custid, eventid FROM sentmessage WHERE messageid=?";
				psdb2 = db2Con.prepareStatement(sqlRequest);
				psdb2.setString(1,messageId);
				rsdb2 = psdb2.executeQuery();
				// Only the first matching sentmessage row is used.
				if (rsdb2.next()) {
					int custId = rsdb2.getInt(1);
					int eventId = rsdb2.getInt(2);
					if (logger.isInfoEnabled()) {
						logger.info(MessageFormat.format("Values found for otaevent: custid=[{0}] eventid=[{1}].", new Object[]{""+custId, ""+eventId}));
					}
					
					// Now we know custid and eventid, so we go into otaevent to find params field.
					sqlRequest = "SELECT params FROM otaevent WHERE custid=? and eventid=?";
					// The second database is opened only once a sentmessage row is found, and the
					// history is written through this connection.
					Class.forName(dbDriver);
					con = DriverManager.getConnection(dbUrl, dbLogin, dbPassword);
					
					ps=con.prepareStatement(sqlRequest);
					ps.setInt(1,custId);
					ps.setInt(2,eventId);
					rs = ps.executeQuery();
					if (rs.next()) {
						String params = rs.getString(1);
						if (logger.isInfoEnabled()) {
							logger.info(MessageFormat.format("Params found in ota event: [{0}].", new Object[]{params}));
						}
						
						if (params!=null && params.trim().length()>0) {
							// We can here identify the booking number: it is the value of the
							// first "name=value" entry of the ';' separated params string.
							StringTokenizer st=new StringTokenizer(params,";");
							if (st.hasMoreTokens()) {
								String string = st.nextToken();
								st=new StringTokenizer(string,"=");
								if (st.hasMoreTokens()) {
									st.nextToken();
								}
								if (st.hasMoreTokens()) {
									String bkgnum = st.nextToken();
									// we have the booking number, let's go to brivirex database and add a line in the history.
									addBriviRexHistoryEntry(pmsEmail, bkgnum, conversationId, mailSentOrAck, con);
								}
							}
						}
					} else {
						if (logger.isInfoEnabled()) {
							logger.info(MessageFormat.format("No Message found in otaevent table for custid=[{0}] and eventid=[{1}].", new Object[]{""+custId, ""+eventId}));
						}
					}
				} else {
					if (logger.isInfoEnabled()) {
						logger.info(MessageFormat.format("No Message found in sentmessage table for messageid=[{0}].", new Object[]{messageId}));
					}
				}
			} catch (Throwable t) {
				logger.error(MessageFormat.format("Can''t add booking history in BriviRex system for message messageid=[{0}].", new Object[]{messageId}), t);
			} finally {
				// Each close has its own try, so one failure or a never-opened (null) handle
				// cannot skip the others.
				try { rs.close(); } catch (Throwable t){}
				try { ps.close(); } catch (Throwable t){}
				try { con.close(); } catch (Throwable t){}
				try { rsdb2.close(); } catch (Throwable t){}
				try { psdb2.close(); } catch (Throwable t){}
				try { db2Con.close(); } catch (Throwable t){}
			}
		}
	}
	
	private static void addBriviRexHistoryEntry(String pmsEmail, String bkgnum, String conversationId, int mailSentOrAck, Connection con) {
		PreparedStatement preparedStatement = null;
		PreparedStatement ps2 = null;
		PreparedStatement psHotel = null;		
		PreparedStatement updatePS = null;
		ResultSet rs = null;
		ResultSet rsHotel = null;
		ResultSet rs2 = null;	
		try {
			// The FOR UPDATE lock below only holds while auto-commit is off, and it is released by
			// the commit or the rollback. The connection belongs to the caller, which closes it.
			con.setAutoCommit(false);
			// we first need to find in the last sequence number for the booking and get it...
			String sqlString = "SELECT seqnum, newstatus FROM histbooking WHERE  bkgnum = ? ORDER BY seqnum DESC limit 1 FOR UPDATE";
			// When history exists, this locks the latest row for the booking, so concurrent
			// writers for the same booking wait until this transaction ends.
			preparedStatement = con.prepareStatement(sqlString);
			preparedStatement.setString(1,bkgnum);
			
			rs = preparedStatement.executeQuery();
			// The next sequence number is the last one plus one, so a last seqnum of 7 gives 8.
			// With no history it is 1 and the status is "none".
			int nxSeqNum = 1;
			String status = "none";
			if (rs.next()) {
				nxSeqNum = rs.getInt(1);
				status = rs.getString(2);
				nxSeqNum++;
			}
			
			String info="?";
			// Values other than 0 and 1 insert a line whose info is "?".
			switch (mailSentOrAck) {
			case 0: // sending
				// Count how many times this message was already sent and
				// record the attempt number in the info section of the line to add.
				String oldInfo = MessageFormat.format("OTA Message was sent by email to {0}.", new Object[]{pmsEmail});
				info = MessageFormat.format("OTA Message was sent by email to {0}. (conversationid is {1}).", new Object[]{pmsEmail, conversationId});
				try {
					// This matches both the current text, which includes the conversation id, and
					// the older text without it. With 2 earlier matching lines, the new line ends
					// with " [3/5]". If the count fails, the line is still inserted but without a
					// counter.
					sqlString = "SELECT COUNT(seqnum) AS c FROM histbooking where bkgnum=? AND (info LIKE ? OR info=?)";
					ps2 = con.prepareStatement(sqlString);
					ps2.setString(1, bkgnum);
					ps2.setString(2, info + "%");
					ps2.setString(3, oldInfo);
					rs2 = ps2.executeQuery();
					int num = 0;
					if (rs2.next()) {
						num = rs2.getInt("c");
					}
					info = info + " [" + (num+1) + "/5]";
					// The alert fires only on exactly the fifth send. Later sends get counts above
					// 5 and no further alert.
					if (num+1==5) {
						// we have here reach the 5th messages sent ! So we should now notify
						// the spies that none of the 5 messages was acknowledged.
						try {
							sqlString = "SELECT hbps.hotelid, hbps.email, h.namepms FROM hotelbookingpmsspy AS hbps" +
									" INNER JOIN hotel AS h ON h.hotelid=hbps.hotelid" +
										" WHERE h.emailpms=?";
							psHotel = con.prepareStatement(sqlString);
							psHotel.setString(1, pmsEmail);
							rsHotel = psHotel.executeQuery();
							// Only the first spy row found for this PMS email is used.
							if (rsHotel.next()) {
								int hotelid = rsHotel.getInt(1);
								String spyEmail = rsHotel.getString(2);
								String pms = rsHotel.getString(3);
								
								// The alert goes out before the history row is committed, so a
								// later rollback does not undo it.
								sendAlertEmail(bkgnum,pmsEmail,spyEmail,hotelid,pms); // alert spies
							}
						} catch (Exception ei) {
							logger.error("Can't check if an alert email should be send to hotel", ei);
						}
					}
				} catch (Exception e) {
					logger.error(MessageFormat.format("Can't find number of emails sent for booking={0} and conversationid={1}.", new Object[]{bkgnum, conversationId}), e);
				}
				break;
			case 1: // acknowledged
				info = MessageFormat.format("OTA Message was acknowledged by the PMS. (conversationid is {0})", new Object[]{conversationId});
				break;
			default:
				break;
			}
			
			// The insert is positional, so it depends on histbooking having exactly these eight
			// columns in this order.
			sqlString="INSERT INTO histbooking VALUES (?,?,?,?,?,?,?,?)";
			updatePS = con.prepareStatement(sqlString);
			updatePS.setString(1,bkgnum);
			updatePS.setInt(2,nxSeqNum);
			
			Date current = new Date();
			// The timestamp is stored as epoch seconds in text, so 1700000000123 ms becomes
			// "1700000000".
			updatePS.setString(3,(current.getTime()/1000)+"");
			updatePS.setString(4,"system");
			// Old and new status are both the last known status, so the entry records an event
			// without changing the status.
			updatePS.setString(5,status);
			updatePS.setString(6,status);
			updatePS.setString(7,info);
			updatePS.setString(8,"system");
			updatePS.executeUpdate();
			con.commit();
		} catch (Throwable t) {
			try {
				con.rollback();
			} catch (Exception e) {				
			}
			logger.error(MessageFormat.format("Can't add booking history in BriviRex system for booking=[{0}].", new Object[]{bkgnum}), t);
		} finally {
			try { updatePS.close(); } catch (Throwable t){}
			try { rsHotel.close(); } catch (Throwable t){}
			try { psHotel.close(); } catch (Throwable t){}			
			try { rs2.close(); } catch (Throwable t){}
			try { ps2.close(); } catch (Throwable t){}			
			try { rs.close(); } catch (Throwable t){}
			try { preparedStatement.close(); } catch (Throwable t){}
		}
	}
	
	private static void sendAlertEmail(String bkgnum, String pmsEmail, String spyEmail, int hotelid, String pms) {
		try {
			// Recipients are ";"-separated, and empty entries are dropped.
			StringTokenizer st = new StringTokenizer(spyEmail, ";");
			List spys = new ArrayList();
			while (st.hasMoreTokens()) {
				String spy=st.nextToken();
				spys.add(spy);
			}				
			Mail.send(MessageFormat.format("[Hermes-{1}] Réservation {0} non acquittée par le PMS ({2})au bout de 5 fois.", new Object[]{bkgnum, serverName, pmsEmail}),
					MessageFormat.format("La réservation {0} n''a pas été aquittée par le PMS {1} de l''hotel {2} au bout du 5ème envoi à l''email {3} (serveur {4}).", new Object[]{bkgnum, pms, hotelid+"", pmsEmail, serverName}),
					"itpms@booking-system.example", (String[])spys.toArray(new String[0]), null, null, false);
		} catch (Exception e) {
			logger.error(MessageFormat.format("Can't send alert email for booking {0}.", new Object[]{bkgnum}), e);
		}
	}

	public static void main(String[] args) {
		ITBookingLogHelper.class.getName();
	}
}
