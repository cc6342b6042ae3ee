/*
 * Command-line tool that rebuilds the Lucene search index for one named module, or for every
 * module listed in the SearchModule table, and then sets the matching LUCENE flags in GlobalConfig
 * to "true". The web port is read from server.xml, and indexing goes ahead only when a server
 * socket can be bound to that port, so it runs only while the server is stopped. The run order is:
 * read the port, check that it is free, initialize persistence, load the data dictionaries,
 * reindex, then update the flags. Every path that gets past the argument check ends with a
 * database shutdown and System.exit(0), so the exit status is 0 even when indexing fails.
 */
package com.calvodex.servicedesk.lucene.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.net.ServerSocket;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReIndexData {

	private BufferedWriter logout = null;
	static int currentCount = 0;
	private static final int MAX_COUNT = 3;

	/**
	 * Takes exactly one argument, the module name, which is matched case-insensitively against
	 * "AllModule". Any other argument count prints the usage banner and returns without touching
	 * the database.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 1) {
			ReIndexData reIndexer = new ReIndexData();
			reIndexer.reIndexData(args[0]);
		} else {
			System.out.println("********************************************************");
			System.out.println("*  Please Use the correct Syntax. Available modules:   *");
			System.out.println("*  For Request Module, use this      => Request        *");
			System.out.println("*  For Solution Module, use this     => Solution       *");
			System.out.println("*  For Project Module, use this      => Projects       *");
			System.out.println("*  For Announcement Module, use this => Announcement   *");
			System.out.println("*  For User Module, use this\t\t  => User \t\t    *");
			System.out.println("*  For Asset Module, use this        => Asset          *");
			System.out.println("*  For PurchaseOrder Module, use this => Purchase_Order *");
			System.out.println("*  For All Modules, use this         => AllModule      *");
			System.out.println("********************************************************");
		}
	}

	/**
	 * Returns a two-element array of {scheme, port}, starting from the defaults {"https", "443"},
	 * which are returned whenever parsing fails. The first Connector whose scheme attribute is
	 * "https" wins. With no such Connector, the first Connector's port is used with "http". If
	 * there is no Connector at all, the scheme is set to "http" before the port lookup throws, so
	 * the result is {"http", "443"}.
	 */
	public String[] fetchConnectionDetails() {
		String serverHome = System.getProperty("server.dir");
		String filePath = serverHome + File.separator + "conf" + File.separator + "server.xml";
		String[] connectionDetails = new String[2];
		connectionDetails[0] = "https";
		connectionDetails[1] = "443";
		try {
			File f = new File(filePath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
			Document document = docBuilder.parse(f);
			Element rootElement = document.getDocumentElement();
			NodeList conlist = rootElement.getElementsByTagName("Connector");
			Element conElem = null;

			for (int i = 0; i < conlist.getLength(); i++) {
				conElem = (Element) conlist.item(i);
				if ("https".equals(conElem.getAttribute("scheme"))) {
					connectionDetails[0] = "https";
					connectionDetails[1] = conElem.getAttribute("port");
					return connectionDetails;
				}
			}
			conElem = (Element) conlist.item(0);
			connectionDetails[0] = "http";
			connectionDetails[1] = conElem.getAttribute("port");
			return connectionDetails;
		} catch (ParserConfigurationException p) {
			System.out.println("A serious exception while configuring the parser to read the server.xml file in the method fetchConnectionDetails: {0}" + p.getMessage());
		} catch (SAXException s) {
			System.out.println("A SAXException while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + s.getMessage());
		} catch (Exception e) {
			System.out.println("Exception while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + e.getMessage());
		}
		return connectionDetails;
	}

	private void reIndexData(String moduleName) throws Exception {
		String sep = File.separator;
		try {
			SDDataManager.setStandAlone(true);
			String[] connectionDetails = fetchConnectionDetails();
			String requestScheme = connectionDetails[0];
			// A Connector without a port attribute yields "", and parseInt then throws. The outer
			// catch reports this, and no indexing happens.
			int webPort = Integer.parseInt(connectionDetails[1]);
			String confDir = SDDataManager.getInstance().getRootDir() + sep + "conf";
			String urlStr = requestScheme + "://localhost:";
			urlStr += webPort;
			// For example, with the server up on 8080 the bind fails, so the SEVERE banner is
			// printed and nothing is reindexed.
			if (!isServerAlreadyRunning(webPort)) {

				PersistenceInitializer.initialize(confDir);

				// The original argument is kept in input because the loop below reuses moduleName
				// for each row's NAME. The flag update needs the literal "AllModule" so that it
				// sets all five flags.
				if (moduleName.equalsIgnoreCase("AllModule")) { // is moduleName = AllModule
					String input = moduleName;
					SchemaBrowserUtil.loadAllDDs();
					DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
					// When the fetch holds no SearchModule table, nothing is reindexed and no
					// flags are updated.
					if (dObj != null && dObj.containsTable("SearchModule")) {
						Iterator it = dObj.getRows("SearchModule");
						while (it.hasNext()) {
							Row row = (Row) it.next();
							moduleName = (String) row.get("NAME");
							// A failure on any module jumps to the outer catch, which skips the
							// remaining modules and the flag update.
							LuceneIndexUtil.getInstance().reIndexData(moduleName);
							System.out.println("********************************************************");
							System.out.println("***** Successfully reindexed the data given module *****");
							System.out.println("********************************************************");

						}
						updateGlobalConfigLuceneEntry(input);
					}
				} else {
					SchemaBrowserUtil.loadAllDDs();
					// A failure here returns early, so the flags stay unchanged. The finally block
					// below still shuts down the database and exits.
					try {
						LuceneIndexUtil.getInstance().reIndexData(moduleName);
					} catch (Exception e) {
						System.out.println("Exception while reindexing data " + e);
						return;
					}
					System.out.println("********************************************************");
					System.out.println("***** Successfully reindexed the data given module *****");
					System.out.println("********************************************************");
					updateGlobalConfigLuceneEntry(moduleName);
				}
			} else {
				System.out.println("*******************************************************");
				System.out.println("* SEVERE : Server is running...please stop the server *");
				System.out.println("*******************************************************");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Unable to Index the data: " + e.getMessage());
			System.out.println(e.getMessage() + "\n");
		} finally {
			try {
				if (logout != null) {
					logout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ConnectionUtil.shutDownDB();
			System.exit(0);
		}
	}

	/*
	 * Check whether the server is already started by trying to bind a server socket to its port.
	 */
	private boolean isServerAlreadyRunning(int portNum) {
		// A negative port is treated as occupied, so indexing is skipped. Port 0 would bind to any
		// free port and report the server as not running.
		if (portNum < 0) {
			System.out.println("invalid server port number : " + portNum);
			return true;
		}
		try {
			ServerSocket sock = new ServerSocket(portNum);
			sock.close();
			return false;
		} catch (Exception ex) {
			System.out.println("Port: " + portNum + " is occupied");
			return true;
		}
	}

	/**
	 * The user flag is set for "User" and "Requester". Names with no branch change no row, yet
	 * the fetched object is still written back. Nothing is written when the fetch holds no
	 * GlobalConfig table.
	 */
	private void updateGlobalConfigLuceneEntry(String modulename) throws Exception {
		// Selects GlobalConfig rows in category LUCENE. The combined criteria at the next step
		// restricts these to the five index flag parameters.
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LUCENE", QueryConstants.EQUAL, true);
		
		Criteria reqCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isRequestIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria solutionCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isSolutionIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria announcementCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAnouncementIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria assetCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAssetIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		Criteria userCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isUserIndexChangedAsMDHCompatible", QueryConstants.EQUAL, true);
		
		// The result is CATEGORY = LUCENE AND (PARAMETER is any one of the five names). Each
		// single-parameter criteria is also reused later to pick its row out of the fetched
		// object.
		criteria = criteria.and((reqCriteria.or(solutionCriteria)).or(announcementCriteria).or(assetCriteria).or(userCriteria));
		// The rows are read through the read-only handle, changed in memory, and written back
		// through a separate handle that does not send notifications.
		DataObject gcDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("GlobalConfig", criteria);
		String paramvalue = "true";
		if (gcDO.containsTable("GlobalConfig")) {
			if ("AllModule".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, reqCriteria, paramvalue);
				updateParamValueColumn(gcDO, solutionCriteria, paramvalue);
				updateParamValueColumn(gcDO, announcementCriteria, paramvalue);
				updateParamValueColumn(gcDO, assetCriteria, paramvalue);
				updateParamValueColumn(gcDO, userCriteria, paramvalue);
			} else if ("Request".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, reqCriteria, paramvalue);
			} else if ("Solution".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, solutionCriteria, paramvalue);
			} else if ("Announcement".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, announcementCriteria, paramvalue);
			} else if ("Asset".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, assetCriteria, paramvalue);
			} else if ("Requester".equalsIgnoreCase(modulename) || "User".equalsIgnoreCase(modulename)) {
				updateParamValueColumn(gcDO, userCriteria, paramvalue);
			}
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(gcDO);
		}
	}

	/**
	 * Filters the rows already held in dataObject rather than querying the database. The change
	 * reaches storage only when the caller passes the object to update.
	 */
	private void updateParamValueColumn(DataObject dataObject, Criteria cri, String value) throws DataAccessException {
		Row gcRow = dataObject.getRow("GlobalConfig", cri);
		gcRow.set("PARAMVALUE", value);
		dataObject.updateRow(gcRow);
	}
}
