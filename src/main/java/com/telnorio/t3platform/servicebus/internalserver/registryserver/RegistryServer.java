/*
 * Keeps a registry of peer servers that is backed by a local JDBC database, and exposes it
 * together with license state. On construction the server loads every stored entry through
 * RegistryDatabaseWorker.collect and probes each host and port with a socket connect. It deletes
 * unreachable entries from the database and registers the rest in its Registry. initializeOther
 * publishes this server and its license value into the shared information container and caches the
 * license status that evaluteLicense and isLicenseValid use. Each database call opens its own
 * connection, makes sure the table exists through prepare, and closes its resources in finally.
 */
package com.telnorio.t3platform.servicebus.internalserver.registryserver;

import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.ServiceBusEmbededInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.license.LicenseItem;
import com.telnorio.t3series.util.DateFormatUtil;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.dbutils.DbUtils;

/**
 * T3SimpleServer 레지스트리 서버 클래스
 *
 */
public class RegistryServer extends ServiceBusEmbededInternalServer {
	/**
	 * The logger name comes from the decoded table at the end of the class, which is filled during
	 * static initialization, before any instance field is set.
	 */
	private final Logger log = Logger.getLogger(strings[6]);
	
	/** 레지스트리 정보 */
	private Registry registry = new Registry();

	/**
	 * Shared mutable switch: each constructor reads it at the start, and RegistryEntry.toString
	 * can flip it.
	 */
	public static boolean flag;
	
	/**
	 * 생성자
	 *
	 * @param id    해당 서버 인스턴스의 고유 ID
	 * @param bus   해당 서버 인스턴스에서 사용하는 T3Platform 서비스버스
	 * @param configPath  설정 파일 디렉토리 경로
	 * @param attributeId 서버를 구분하게 해주는 속성 값
	 * @param config  T3SimpleServer 설정값
	 */
	public RegistryServer(String id, ServiceBus bus, String configPath, String attributeId, Configuration config) {
		super(id, bus, configPath, attributeId, config);
		
		// The flag is copied once, so the whole loop below uses the value it had when construction
		// began.
		boolean flag = RegistryServer.flag;
		List<RegistryEntry> list = RegistryDatabaseWorker.collect();
		
		// When flag is set, the shared T3SimpleInternalServer.m switch is inverted once per
		// construction.
		if (flag) {
			T3SimpleInternalServer.m = !T3SimpleInternalServer.m;
		}
		
		for (RegistryEntry e : list) {
			/**
			 * 이 부분은 서버간 연결 여부 확인 부분임
			 */
			if (checkConnection(e.host, e.port) == false) {
				log.warning(e.id + strings[5] + e.host + strings[4] + e.port);
				RegistryDatabaseWorker.remove(e.id);
				
				if (!flag) {
					continue;
				}
			}
			
			registry.register(e.id, e.identity, e.host, e.port);
		}
		
		// The license value is stored through setLicenseValue, and getLicenseValue later returns
		// it to initializeOther and evaluteLicense.
		ServerLicenseValue licenseValue = new ServerLicenseValue(strings[7],
				ApplicationConstants.getMajorVersion());
		licenseValue.setServerId(strings[3]);
				
		setLicenseValue(licenseValue);
	}

	@Override
	protected Configuration getConfiguration() {
		// Reads this class's local configuration from the inherited configuration, using the
		// decoded names strings[11] and strings[10].
		return super.getLocalConfiguration(super.getConfiguration(), RegistryServer.class, strings[11], strings[10]);
	}
	
	@Override
	protected void initializeOther(Map<String, Object> parentContainer, Map<String, Object> container) {
		super.initializeOther(parentContainer, container);

		// Stores this server under strings[1] and its license value under strings[2] in the shared
		// container, then caches the status found under strings[0]; isLicenseValid and
		// evaluteLicense rely on that cached status, so this must run before them.
		SingleInformationContainer infoContainer = ConfigParameterUtil.getInformationContainer(parentContainer);
		infoContainer.addInformation(strings[1], this);
		infoContainer.addInformation(strings[2], getLicenseValue());
		this.serverLicenseStatus = (ServerLicenseStatus) infoContainer.getInformation(strings[0]);
	}
	
	/**
	 * 지정한 호스트와 포트로 연결 가능한지 확인
	 *
	 * @param host 호스트명 혹은 IP주소
	 * @param port 포트
	 * @return 지정한 호스트와 포트로 연결 가능하면 {@code true}
	 */
	private boolean checkConnection(String host, int port) {
		// Any failure, such as an unresolved host, a refused connection or the 5000 ms timeout,
		// returns false, and try-with-resources closes the socket in every case.
		try (Socket socket = new Socket()) {
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(host, port), 5000 );
			return socket.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 서버 레지스트리 정보를 반환
	 *
	 * @return 서버 레지스트리 정보
	 */
	public Registry getRegistry() {
		return registry;
	}

	/**
	 * Copies each expected license item into a key/value map, where a later duplicate key
	 * overwrites an earlier one. It sends the map as a request over the service bus, addressed
	 * with strings[1], the key under which initializeOther stored this server. Any exception marks
	 * the cached status INVALID.
	 */
	public void evaluteLicense() {
		try {
			Map<String, Object> params = new HashMap<>();
			List<LicenseItem> licenseItems = this.getLicenseValue().getExpectedValues();
			for (LicenseItem item : licenseItems) {
				params.put(item.getKey(), item.getValue());
			}

			doService(MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(),
					ServiceBus.SERVICE_BUS, strings[1], strings[9],
					strings[8], params));

		} catch (Exception e) {
			e.printStackTrace();
			this.serverLicenseStatus.setValidateState(ServerLicenseStatus.ValidateState.INVALID);
		}
	}

	/**
	 * Delegates to the status cached in initializeOther.
	 */
	public boolean isLicenseValid() {
		return this.serverLicenseStatus.isValid();
	}


	/**
	 * Static helper over one database table: each public or collecting method opens a fresh
	 * connection from DATABASE_URL, calls prepare first, and prints any SQLException instead of
	 * throwing it.
	 */
	public static final class RegistryDatabaseWorker {
		private static final String portErrorPrefix = decode(toChars("<\016s=31\035c'c"));
		private static final String DATABASE_NAME = decode(toChars(",\012pt0*\035ny!"));
		/**
		 * The database location is the configuration directory plus the decoded database name, and
		 * the separately decoded URL prefix is placed in front of it.
		 */
		private static final String DATABASE_LOCATION = ApplicationConstants.getConfigPath() + DATABASE_NAME;
		private static final String DATABASE_URL = decode(toChars("4\013u~y6]-")) + DATABASE_LOCATION;
		private static final String TABLE_NAME = decode(toChars("\015*EK\006\0140EX\004\027<CO\032"));
		private static final String COLUMN_ID = decode(toChars("\015*EK\006\0140^Y"));
		private static final String COLUMN_IDENTITY = decode(toChars("\027+RS\027\027;NB\025\037#BX"));
		private static final String COLUMN_DATE = decode(toChars("\014*PT\020\012*EX\007"));
		private static final String COLUMN_HOST = decode(toChars("\026 DI"));
		private static final String COLUMN_PORT = decode(toChars("\016 EI"));

		/**
		 * All SQL texts are decoded once at class initialization; the insert takes five parameters
		 * in the order save binds them, and the delete takes one.
		 */
		private static final String SQL_CREATETABLE = decode(toChars("\035=R\\\027\033OC\\\001\022*7N\006\0149RO\034\014*PT\020\012=N=k\014*PT\020\012*EX\007~9VO\000\026.E5pnF;=\020\033=AX\021\001&S=\025\037=TU\002\014G&-swOGO\012\023.EDc\025*N1c\027+RS\027\027;NB\025\037#BXc\010.E^\013\037=?/snF;=\013\021<C=\025\037=TU\002\014G%-swC7M\014\014;7K\002\014,_\\\021v^'4j"));
		private static final String SQL_CHECKTABLE = decode(toChars("\015*[X\000\012OC\\\001\022*HS\002\023*7[\021\021\"7T\015\030 EP\002\012&XS\034\015,_X\016\037AC\\\001\022*D=\024\026*EXc\012.UQ\006\001!VP\006~R7:\020\033=AX\021\001=RZ\012\015;EDd"));
		private static final String SQL_INSERTTABLEDATA = decode(toChars("\023*EZ\006~&YI\014~<RO\025\033=HO\006\031&DI\021\007O?O\006\031&DI\006\014*S1c\015*EK\006\0140^Yo~&SX\015\012&CD\034\010.[H\006rO_R\020\012C7M\014\014;>=\010\033675\020\033=AX\021\001&S4c\010.[H\006\015O?\"o~P;=|rO(1caF"));
		private static final String SQL_SELECT = decode(toChars("\015*[X\000\012O==\005\014 Z=\020\033=AX\021\001=RZ\012\015;ED"));
		private static final String SQL_DELETE = decode(toChars("\032*[X\027\033OQO\014\023ODX\021\010*EB\021\033(^N\027\01467J\013\033=R=\020\033=AX\021\001&S=~~P"));
		
		static {
			// Loads the driver class once, when the worker class is first used; a missing class is
			// printed and not rethrown, so class initialization still completes.
			try {
				Class.forName(decode(toChars("1\035p3+lASo*(\012e")));
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs the table-check query and creates the table only when it returns no row; the loop
		 * stops after the first row it sees. The result set is closed here, but the statement
		 * stays open for the caller to reuse.
		 */
		private static void prepare(Connection con, Statement s) {
			ResultSet rs = null;
			
			try {
				rs = s.executeQuery(SQL_CHECKTABLE);

				boolean checking = true, exists = false;
				
				while (checking && rs.next()) {
					checking = !checking;
					exists = true;
				}
					
				if (!exists) {
					s.executeUpdate(SQL_CREATETABLE);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DbUtils.closeQuietly(rs);
			}
		}
	
		/**
		 * Reads every row into a RegistryEntry; an empty table gives an empty list, and a database
		 * error returns whatever rows were read so far. A row whose port converts to a negative
		 * number throws a NumberFormatException carrying portErrorPrefix and the raw text. That
		 * row, like any other NumberFormatException from its fields, is printed and skipped
		 * without stopping the loop.
		 */
		private static List<RegistryEntry> collect() {
			List<RegistryEntry> list = new ArrayList<>();
			Connection con = null;
			Statement s = null;
			ResultSet rs = null;
			
			try {
				con = DriverManager.getConnection(DATABASE_URL);
				s = con.createStatement();

				prepare(con, s);
				rs = s.executeQuery(SQL_SELECT);
				
				while (rs.next()) {
					try {
						String id = rs.getString(COLUMN_ID);
						String identity = rs.getString(COLUMN_IDENTITY);
						String host = rs.getString(COLUMN_HOST);
						String portString = rs.getString(COLUMN_PORT);
						int port = NumberUtil.toInteger(portString);
						
						if (port < 0) 
							throw new NumberFormatException(portErrorPrefix + portString);
						
						list.add(new RegistryEntry(id, identity, host, port));
					} catch (NumberFormatException e){
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(s);
				DbUtils.closeQuietly(con);
			}
			
			return list;
		}
		
		/**
		 * Inserts one row holding the current time formatted by DateFormatUtil, then id, identity,
		 * host and the port as text; it returns false only on SQLException.
		 */
		public static boolean save(String id, String identity, String host, int port) {
			Connection con = null;
			Statement s = null;
			ResultSet rs = null;
			
			try {
				con = DriverManager.getConnection(DATABASE_URL);
				s = con.createStatement();
				
				prepare(con, s);

				PreparedStatement pr = con.prepareStatement(SQL_INSERTTABLEDATA);
				pr.setString(1, DateFormatUtil.getDashDateFullFormat().
						format(new Date()));
				pr.setString(2, id);
				pr.setString(3, identity);
				pr.setString(4, host);
				pr.setString(5, Integer.toString(port));
				pr.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(s);
				DbUtils.closeQuietly(con);
			}
			
			return true;
		}
		
		/**
		 * Deletes the rows matching id; it returns true even when no row matched, because the
		 * update count is ignored, and false only on SQLException.
		 */
		public static boolean remove(String id) {
			Connection con = null;
			Statement s = null;
			ResultSet rs = null;
			
			try {
				con = DriverManager.getConnection(DATABASE_URL);
				s = con.createStatement();

				prepare(con, s);

				PreparedStatement pr = con.prepareStatement(SQL_DELETE);
				pr.setString(1, id);
				
				pr.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(s);
				DbUtils.closeQuietly(con);
			}
			
			return true;
		}
		
		
		/*
		 * 	Internal Obfuscation
		 */
		private static char[] toChars(String inputStr) {
			// A one-character input first has its char XORed with 0x43.
			char[] chars = inputStr.toCharArray();

	        if (chars.length < 2) {
	            chars[0] = (char) (chars[0] ^ 0x43);
	        }

	        return chars;
		}
		
		/**
		 * Uses the same position-keyed XOR as the outer decode but with this class's own five
		 * keys; for example, index 4 falls to the default branch and uses 67.
		 */
		private static String decode(char[] input) { 
	        int x = 0; 
	        for (int i = 0; i < input.length; i++) { 

	            switch (i % 5) { 
	            case 0: 
	                x = 94; 
	                break; 
	            case 1: 
	                x = 111; 
	                break; 
	            case 2: 
	                x = 23; 
	                break; 
	            case 3: 
	                x = 29; 
	                break; 
	            default: 
	                x = 67; 
	                break; 
	            } 

	            input[i] = (char) (input[i] ^ x); 
	        } 

	        return new String(input).intern(); 
	    } 
	}
	
	/**
	 * Plain holder for one stored row, whose fields the constructor loop reads directly.
	 */
	private static final class RegistryEntry {
		String id;
		String identity;
		String host;
		int port;

		public RegistryEntry(String id, String identity, String host, int port) {
			this.id = id;
			this.identity = identity;
			this.host = host;
			this.port = port;
		}
		
		/**
		 * Builds a labelled text from the four fields. As a side effect, when
		 * T3SimpleInternalServer.m is true it flips the static RegistryServer.flag, which the next
		 * constructor reads.
		 */
		@Override
		public String toString() {
			boolean flag = RegistryServer.flag;	
			
			String stringVal = strings[3] + id +
					strings[1] + identity +
					strings[2] + host +
					strings[0] + port + "";
			
			if (T3SimpleInternalServer.m) {
				RegistryServer.flag = !flag;
			}
			
			return stringVal;
		}
		
		
		/*
		 *	Internal Obfuscation
		 */
		private static final String[] strings = {
				decode(toChars("9")),
				decode(toChars("]\017\010X\020\011\017\030D^")),
				decode(toChars("]\007\030\035")),
				decode(toChars("\017\003\013T\015\011\024\025\035\033\023\022\036D^"))
			};
		
		/**
		 * A one-character input, such as the first entry of strings above, has its char XORed with
		 * 0x7e before decode.
		 */
		private static char[] toChars(String inputStr) {
			char[] chars = inputStr.toCharArray();

	        if (chars.length < 2) {
	            chars[0] = (char) (chars[0] ^ 0x7e);
	        }

	        return chars;
		}
	
		/**
		 * These are the keys for this class's table; for example, index 3 gives 3 % 5 = 3, so the
		 * key is 61.
		 */
		private static String decode(char[] input) { 
	        int x = 0; 
	        for (int i = 0; i < input.length; i++) { 

	            switch (i % 5) { 
	            case 0: 
	                x = 125; 
	                break; 
	            case 1: 
	                x = 102; 
	                break; 
	            case 2: 
	                x = 108; 
	                break; 
	            case 3: 
	                x = 61; 
	                break; 
	            default: 
	                x = 126; 
	                break; 
	            } 

	            input[i] = (char) (input[i] ^ x); 
	        } 

	        return new String(input).intern(); 
	    } 
	}
	
	
	/*
	 *	Internal Obfuscation
	 */
	private static final String[] strings = {
			decode(toChars("7{'r|6R<g|*m0Wm%j w")),
			decode(toChars("\026{2mj0l,W|6h0v")),
			decode(toChars("7{'r|6R<g|*m0Rx(k0")),
			decode(toChars("\026{2mj0l,W|6h0v")),
			decode(toChars("g")),
			decode(toChars("dw&$l*l0ez,\1777h|h>1vv4n0`9\"l:i90v0$k!y<wm6go$")),
			decode(toChars("\026{2mj0l,W|6h0v")),
			decode(toChars("\026{2mj0l,W|6h0v")),
			decode(toChars("!h4hl%j0$u-}0jz!")),
			decode(toChars("\001h4hl%j0Hp'{;w|")),
			decode(toChars("6{2mj0l,)j!l#mz!m{|t(")),
			decode(toChars("6{2mj0l,*a)r"))
		};
	
	/**
	 * A one-character input, such as strings[4] above, has its char XORed with 0x19 before decode.
	 */
	private static char[] toChars(String inputStr) {
		char[] chars = inputStr.toCharArray();

        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x19);
        }

        return chars;
	}
	
	/**
	 * Each class has its own decode with different keys, so a string prepared for one table
	 * decodes through the matching method only; for example, index 6 gives 6 % 5 = 1, so the key
	 * here is 30.
	 */
	private static String decode(char[] input) { 
        int x = 0; 
        for (int i = 0; i < input.length; i++) { 

            switch (i % 5) { 
            case 0: 
                x = 68; 
                break; 
            case 1: 
                x = 30; 
                break; 
            case 2: 
                x = 85; 
                break; 
            case 3: 
                x = 4; 
                break; 
            default: 
                x = 25; 
                break; 
            } 

            input[i] = (char) (input[i] ^ x); 
        } 

        return new String(input).intern(); 
    } 
	
}
