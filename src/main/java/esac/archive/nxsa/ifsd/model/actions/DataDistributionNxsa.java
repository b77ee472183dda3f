package esac.archive.nxsa.ifsd.model.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.retrievalbean.RetrievalBean;
import esac.archive.absi.modules.common.retrievalbean.RetrievalElement;
import esac.archive.absi.modules.common.retrievalresultbean.RetrievalResultbean;
import esac.archive.nxsa.common.entitymodel.ESlewExposure;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.email.EmailSender;

/**
 * The NXSA data distribution (Spring bean "dataDistributionService"). It finds the files of each
 * retrieval element in the archive storage (pps.dir or mtpps.dir, then
 * {@code <rev 4 digits>/<obsId>/<folder>/P<obsId><instrument><flag><number><product>...<source>.<ext>})
 * and publishes them: files of public observations under ftp.public.dir, read as
 * {@code ftp://<this host>/ftp_public/<rev>/<obsId>/...}; those of proprietary observations, for a
 * user who may read them, under {@code ftp.secure.dir/<user>}, read through
 * {@code http://<server.host>/nxsa-sl/servlet/ftp-redirect?user=<user>&file=/<rev>/<obsId>/...}.
 * Several files go as one tar. No file found gives no location.
 */
public class DataDistributionNxsa implements IDataDistributionNxsa {

	private static Logger logger = Logger.getLogger(DataDistributionNxsa.class);

	private static final List<String> PPS_FOLDERS = Arrays.asList("PP", "EP", "PN", "M1", "M2", "OM", "RG");
	private static final Hashtable<String, String> INSTRUMENT_CODES = new Hashtable<String, String>();
	static {
		INSTRUMENT_CODES.put("EPN", "PN");
		INSTRUMENT_CODES.put("EMOS1", "M1");
		INSTRUMENT_CODES.put("EMOS2", "M2");
		INSTRUMENT_CODES.put("RGS1", "R1");
		INSTRUMENT_CODES.put("RGS2", "R2");
		INSTRUMENT_CODES.put("EPIC", "EP");
	}

	private final IQueryManagerNxsa queryManager;

	public DataDistributionNxsa(IQueryManagerNxsa queryManager) {
		this.queryManager = queryManager;
	}

	public RetrievalResultbean doRetrieveData(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, AuthorizationException {
		return deliver(retrievalBean, user, null, false);
	}

	/** The PNG images of the elements. */
	public RetrievalResultbean doRetrievePostcards(RetrievalBean retrievalBean, UserTO user)
			throws RemoteServiceException, AuthorizationException {
		return deliver(retrievalBean, user, "PNG", false);
	}

	/**
	 * Writes the basket's files as one tar into the user's secure folder, in the background, and
	 * then mails the user where to fetch it. Answers the request id.
	 */
	public Object doAsynchronousDownload(final RetrievalBean retrievalBean, final UserTO user) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				String body;
				try {
					RetrievalResultbean result = deliver(retrievalBean, user, null, true);
					body = result.getDataLocationsArray().isEmpty() ? "No products were found for your request."
							: "Your products are ready at " + result.getDataLocationsArray().get(0);
				} catch (Exception e) {
					logger.error("[doAsynchronousDownload] request " + retrievalBean.getReqID(), e);
					body = "Your request could not be prepared: " + e.getMessage();
				}
				try {
					new EmailSender(ConfigProperties.getProperty("email.smtp.server"),
							ConfigProperties.getProperty("email.from.address")).send(user.getEmail(),
							"NXSA request " + retrievalBean.getReqID(), body);
				} catch (Exception e) {
					logger.error("[doAsynchronousDownload] mail of request " + retrievalBean.getReqID(), e);
				}
			}
		}).start();
		return retrievalBean.getReqID();
	}

	/** Deletes the files that the retrieval's locations name; answers how many went. */
	public Integer doDeleteRetrieval(RetrievalResultbean retrievalResultbean) throws RemoteServiceException {
		int deleted = 0;
		for (Object location : retrievalResultbean.getDataLocationsArray()) {
			String file = ((URL) location).getFile();
			File local = file.contains("ftp_public/")
					? new File(dir("ftp.public.dir"), file.substring(file.indexOf("ftp_public/") + 11))
					: new File(dir("ftp.secure.dir"), file.substring(file.indexOf("user=") + 5).replace("&file=", "/"));
			deleted += local.delete() ? 1 : 0;
		}
		return deleted;
	}

	private RetrievalResultbean deliver(RetrievalBean retrievalBean, UserTO user, String extension, boolean basket)
			throws RemoteServiceException, AuthorizationException {
		Integer reqId = retrievalBean.getReqID() != null ? retrievalBean.getReqID()
				: Integer.valueOf(queryManager.doGetRequestNumber().intValue());
		String userName = user == null ? retrievalBean.getUserName() : user.getUserName();
		List<File> files = new ArrayList<File>();
		boolean restricted = basket;
		for (RetrievalElement element : retrievalBean.getRetrievalElements()) {
			Hashtable<String, String> table = element.getTable();
			boolean slew = table.get("OBSERVATION_ID") == null;
			String obsId = table.get(slew ? "SLEW_OBSERVATION_ID" : "OBSERVATION_ID");
			Integer revolution = obsId == null ? null : revolution(obsId, slew);
			if (revolution == null) {
				continue;
			}
			try {
				if (!UserUtils.hasUserAccessToObservation(obsId, null, null)) {
					if (!UserUtils.hasUserAccessToObservation(obsId, null, user)) {
						throw new AuthorizationException("User " + userName + " has no access to observation " + obsId);
					}
					restricted = true;
				}
			} catch (AuthorizationException e) {
				throw e;
			} catch (Exception e) {
				throw new RemoteServiceException(e);
			}
			files.addAll(find(table, obsId, revolution, extension));
		}
		logger.info("[deliver] request " + reqId + " for " + userName + ": " + files);
		List<URL> locations = new ArrayList<URL>();
		try {
			if (files.size() == 1 && !basket) {
				locations.add(publish(files.get(0), relative(files.get(0)), restricted, userName));
			} else if (!files.isEmpty()) {
				locations.add(tar(files, "NXSA_" + reqId + ".tar", restricted, userName));
			}
		} catch (IOException e) {
			throw new RemoteServiceException(e);
		}
		return new RetrievalResultbean(reqId, locations);
	}

	/** The revolution of the (slew) observation, or null when the database does not know it. */
	private Integer revolution(String obsId, boolean slew) throws RemoteServiceException {
		NXSAModel model = NXSAModel.getInstance();
		Object value = lookUp(slew ? model.SLEW_OBSERVATION.REVOLUTION : model.OBSERVATION.REVOLUTION,
				slew ? model.SLEW_OBSERVATION.SLEW_OBSERVATION_ID : model.OBSERVATION.OBSERVATION_ID, obsId);
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}

	/** The wanted attribute of the row whose key attribute is id, or null when there is none. */
	private Object lookUp(Attribute wanted, Attribute key, String id) throws RemoteServiceException {
		QueryBean queryBean = new QueryBean();
		List<SelectionItem> selection = new ArrayList<SelectionItem>();
		selection.add(new AttributeItem(wanted));
		queryBean.setSelectionItems(selection);
		try {
			queryBean.setSearchFilter(new Comparison(Comparison.Type.EQ, new AttributeItem(key), new LiteralItem(id, LiteralType.STRING)));
			List<IResultBeanItem> items = queryManager.doExecuteQuery(queryBean, null).getResultBeanItems();
			return items.isEmpty() ? null : items.get(0).getAttributes().get(wanted);
		} catch (RemoteServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteServiceException(e);
		}
	}

	/** The files of one element, by the fields of their names; extension, when given, overrides FILE_EXTENSION. */
	private List<File> find(Hashtable<String, String> table, String obsId, int revolution, String extension)
			throws RemoteServiceException {
		String level = table.get("LEVEL");
		String imageType = table.get("OBS_IMAGE_TYPE");
		boolean movingTarget = "MT_PPS".equals(level) || (imageType != null && imageType.endsWith("_MT"));
		String exposure = table.get("EXPOSURE_ID");
		boolean exposureGiven = exposure != null && exposure.length() == 16;
		String instrument = exposureGiven ? exposure.substring(10, 12) : table.get("INSTRUMENT");
		if (instrument != null && INSTRUMENT_CODES.containsKey(instrument.toUpperCase())) {
			instrument = INSTRUMENT_CODES.get(instrument.toUpperCase());
		}
		String product = table.get(table.containsKey("SLEW_EXP_PRODUCT_TYPE") ? "SLEW_EXP_PRODUCT_TYPE" : "PRODUCT_TYPE");
		int spectrum = 0;
		if (imageType != null && imageType.startsWith("OBS_RGS_FLUXED")) {
			// the observation's fluxed spectra (P<obsId>RGX000FLUXED1<source>.FTZ, first order only) by source:
			// OBS_RGS_FLUXED is the first, OBS_RGS_FLUXED_2 and _3 the second and third
			String number = imageType.replace("_MT", "").replace("OBS_RGS_FLUXED", "").replace("_", "");
			spectrum = number.isEmpty() ? 1 : Integer.parseInt(number);
			product = "FLUXED";
			extension = extension == null && table.get("FILE_EXTENSION") == null ? "FTZ" : extension;
		}
		Pattern pattern = Pattern.compile("P" + Pattern.quote(obsId) + any(instrument, "..")
				+ any(exposureGiven ? exposure.substring(12, 13) : table.get("EXPOSURE_FLAG"), ".")
				+ any(exposureGiven ? exposure.substring(13) : table.get("EXPOSURE_NUMBER"), "...") + any(product, "")
				+ ".*" + any(table.get("SOURCE_NUMBER"), "") + "\\."
				+ any(extension != null ? extension : table.get("FILE_EXTENSION"), ".*"), Pattern.CASE_INSENSITIVE);
		File obsDir = new File(ConfigProperties.getProperty(movingTarget ? "mtpps.dir" : "pps.dir"),
				String.format("%04d", revolution) + "/" + obsId);
		List<File> files = new ArrayList<File>();
		for (File folder : sorted(obsDir)) {
			boolean wanted = level == null || (level.endsWith("PPS") ? PPS_FOLDERS.contains(folder.getName())
					: !level.equals("ODF") || folder.getName().equals("ODF"));
			for (File file : wanted ? sorted(folder) : new File[0]) {
				if (file.isFile() && pattern.matcher(file.getName()).matches()) {
					files.add(file);
				}
			}
		}
		if (table.get("SLEW_EXPOSURE_ID") != null) {
			// the named slew exposure's files share the prefix P<obsId><instrument><flag><number> of its FITS_LOCATION
			ESlewExposure slewExposure = NXSAModel.getInstance().SLEW_EXPOSURE;
			String location = String.valueOf(lookUp(slewExposure.FITS_LOCATION, slewExposure.SLEW_EXPOSURE_ID, table.get("SLEW_EXPOSURE_ID")));
			String prefix = location.substring(0, Math.min(17, location.length()));
			files.removeIf(file -> !file.getName().startsWith(prefix));
		}
		if (spectrum > 0) {
			return files.size() < spectrum ? new ArrayList<File>() : files.subList(spectrum - 1, spectrum);
		}
		return files;
	}

	/** The entries of a folder by name; none when it does not exist. */
	private static File[] sorted(File folder) {
		File[] entries = folder.listFiles();
		if (entries == null) {
			return new File[0];
		}
		Arrays.sort(entries);
		return entries;
	}

	/** Any of the comma-separated values, or the wildcard when there is no value. */
	private static String any(String values, String wildcard) {
		if (values == null || values.trim().isEmpty()) {
			return wildcard;
		}
		StringBuilder alternatives = new StringBuilder();
		for (String value : values.split(",")) {
			alternatives.append(alternatives.length() > 0 ? "|" : "").append(Pattern.quote(value.trim()));
		}
		return "(" + alternatives + ")";
	}

	/** The path of a storage file below its storage root: rev/obsId/folder/name. */
	private static String relative(File file) {
		File folder = file.getParentFile();
		File observation = folder.getParentFile();
		return observation.getParentFile().getName() + "/" + observation.getName() + "/" + folder.getName() + "/"
				+ file.getName();
	}

	/** Links the file as path below the public folder, or the user's secure one, and answers its URL. */
	private static URL publish(File file, String path, boolean restricted, String userName) throws IOException {
		File target = new File(restricted ? new File(dir("ftp.secure.dir"), userName) : dir("ftp.public.dir"), path);
		target.getParentFile().mkdirs();
		Files.deleteIfExists(target.toPath());
		Files.createSymbolicLink(target.toPath(), file.getAbsoluteFile().toPath());
		return location(path, restricted, userName);
	}

	/**
	 * Writes the files into one tar below the public folder, or the user's secure one. Each entry
	 * is named rev/obsId/folder/name and carries the storage path of its file as link name.
	 */
	private static URL tar(List<File> files, String name, boolean restricted, String userName) throws IOException {
		File folder = restricted ? new File(dir("ftp.secure.dir"), userName) : dir("ftp.public.dir");
		folder.mkdirs();
		TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(new File(folder, name)));
		try {
			out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (File file : files) {
				TarArchiveEntry entry = new TarArchiveEntry(file, relative(file));
				entry.setLinkName(file.getAbsolutePath());
				out.putArchiveEntry(entry);
				Files.copy(file.toPath(), out);
				out.closeArchiveEntry();
			}
		} finally {
			out.close();
		}
		return location(name, restricted, userName);
	}

	private static URL location(String path, boolean restricted, String userName) throws IOException {
		return new URL(restricted ? "http://" + ConfigProperties.getProperty("server.host")
				+ "/nxsa-sl/servlet/ftp-redirect?user=" + userName + "&file=/" + path
				: "ftp://" + InetAddress.getLocalHost().getHostName() + "/ftp_public/" + path);
	}

	private static File dir(String key) {
		return new File(ConfigProperties.getProperty(key)).getAbsoluteFile();
	}
}
