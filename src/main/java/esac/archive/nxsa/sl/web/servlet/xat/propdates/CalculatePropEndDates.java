/*
 * Computes a proposed proprietary end date for each observation returned by the observation query,
 * then reports the results as a tab-separated file sent by email.
 * calculatePublicDateForAllObservations drives the run. It loads the status_all list and builds an
 * ObsInfo per observation, each enriched with ODF and PPS ingestion dates from Ingest Queue
 * queries. It then passes each ObsInfo to applyAlgorithmRules. Every rule path appends exactly one
 * Output row to the shared outputResultList, which generateOutputFile writes and
 * sendEmailWithResultsTable attaches; the list is never cleared, so a second run on the same
 * instance repeats earlier rows.
 */
package esac.archive.nxsa.sl.web.servlet.xat.propdates;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.aux.Constants;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.aux.ObsStatusFile;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.aux.QueryBeanFactory;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.model.IngestQueue;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.model.ObsInfo;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.model.ObservationStatus;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.model.Output;
import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.util.Utils;
import esac.archive.nxsa.sl.web.util.email.EmailSender;
import esac.archive.nxsa.sl.web.util.email.EmailSenderException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The rule is chosen by proposal type. Calibration, internal calibration and engineering take the
 * ODF ingestion date, and TOO takes that date plus six months. Any other type takes the latest PPS
 * ingestion date of its OTAC ID plus one year, but only when status_all and the database agree
 * that the OTAC is complete.
 */
public class CalculatePropEndDates {

  private static Logger logger = Logger.getLogger(CalculatePropEndDates.class);

  /**
   * Created once at class load with the SMTP server read from configuration, and shared by every
   * instance.
   */
  private static EmailSender emailSender = new EmailSender(ConfigProperties.getProperty("email.smtp.server"));

  /**
   * The pattern keeps only year, month and day, so the time within the day is dropped from logs
   * and from the output file.
   */
  private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

  private final String RESULTS_OUTPUT_DIR = "/home/xsaops/temp/prop_dates";

  /**
   * The same file is used on every run and FileWriter truncates it, so each run replaces the
   * previous table; the directory must already exist or writing throws IOException.
   */
  private final File outputFile = new File(RESULTS_OUTPUT_DIR, "prop_end_dates.txt");

  /**
   * Holds one row per processed observation in processing order; generateOutputFile reads it and
   * the caller receives it.
   */
  private List<Output> outputResultList = new ArrayList<>();

  public CalculatePropEndDates() {
  }

  /**
   * Returns the same list that was written to the file, so its rows are in ascending observation
   * ID order. Any exception from a query or from a missing ODF Ingest Queue entry ends the run
   * before the file is written or the email is sent.
   */
  public List<Output> calculatePublicDateForAllObservations() throws Exception {
    logger.log(Level.INFO, "Starting calculatePublicDateForAllObservations");

    logger.log(Level.INFO, "Loading auxiliary files");
    // Loaded first because rule 3 looks up status_all entries by OTAC ID and the email body
    // reports this file's date.
    ObsStatusFile.loadFile();

    // get list of all observation with PropEndDAte not set in the ODB
    logger.log(Level.INFO, "Retrieving Obs Info list for observation without Prop End date set");

    Map<String, ObsInfo> obsInfoMap = retrieveObservationsWithoutPropEndDateSet();

    logger.log(Level.INFO, obsInfoMap.size() + " observations retrieved");

    // TreeMap iterates in ascending string order of observation ID, for example "0100" before
    // "0200", which fixes the row order in the output file.
    for (Map.Entry<String, ObsInfo> entry : obsInfoMap.entrySet()) {

      ObsInfo obsInfo = entry.getValue();

      logger.log(Level.INFO, "");
      logger.log(Level.INFO, "----------------------------------------------------------------------------");
      logger.log(Level.INFO, "Calculating PublicDate for [obsId=" + obsInfo.getObsId() + ", OTACID=" + obsInfo.getOtacId() + "]");
      logger.log(Level.INFO, obsInfo);

      // Each call appends this observation's row to outputResultList, so rows follow the order of
      // this loop.
      applyAlgorithmRules(obsInfo);
    }

    // Written only after all observations are processed so the file holds the complete table; the
    // email then attaches it by absolute path.
    generateOutputFile();
    sendEmailWithResultsTable(outputFile.getAbsolutePath(), ObsStatusFile.getObsStatusFileDate());

    return outputResultList;
  }

  private Map<String, ObsInfo> retrieveObservationsWithoutPropEndDateSet() throws Exception {
    // getting Observations without proposal End Date already set

    Map<String, ObsInfo> obsInfoMap = new TreeMap<>();

    // Called with a null argument; which observations are selected is defined by the factory.
    QueryBean allObservationsQueryBean = QueryBeanFactory.createObservationQueryBean(null);

    logger.info(allObservationsQueryBean);

    IResultBean resultBean = Utils.getQueryManager().doExecuteQuery(allObservationsQueryBean, null);

    logger.info(resultBean.size() + " results returned");

    List<IResultBeanItem> resultBeanItems = resultBean.getResultBeanItems();

    // Each item costs two further queries, one per Ingest Queue type, because
    // populateObsInfoObject fetches the ODF and PPS ingestion dates.
    for (IResultBeanItem resultBeanItem : resultBeanItems) {
      ObsInfo obsInfo = populateObsInfoObject(resultBeanItem);

      String obsId = obsInfo.getObsId();

      logger.info("obsInfo = " + obsInfo);

      // Keyed by observation ID, so if the query returns the same ID twice only the last item is
      // kept.
      obsInfoMap.put(obsId, obsInfo);
    }

    return obsInfoMap;
  }

  /**
   * Maps every Ingest Queue row for the given observation and type into an IngestQueue, in the
   * order the query manager returns them; an empty list means there is no entry.
   */
  private List<IngestQueue> retrieveIngestQueueEntriesByObsIdAndType(String obsId, String type) throws Exception {
    List<IngestQueue> ingestQueueList = new ArrayList<>();

    QueryBean ingestQueueQueryBean = QueryBeanFactory.createIngestQueueQueryBeanByObservationIdAndType(obsId, type);

    logger.info(ingestQueueQueryBean);

    IResultBean resultBean = Utils.getQueryManager().doExecuteQuery(ingestQueueQueryBean, null);

    logger.info(resultBean.size() + " results returned");

    List<IResultBeanItem> resultBeanItems = resultBean.getResultBeanItems();

    for (IResultBeanItem resultBeanItem : resultBeanItems) {

      IngestQueue ingestQueue = populateIngestQueueObject(resultBeanItem);

      logger.info("\tingestQueue = " + ingestQueue);

      ingestQueueList.add(ingestQueue);
    }

    return ingestQueueList;
  }

  /**
   * Used only by rule 3. The list is not deduplicated, so its size is the raw row count compared
   * with status_all, and each element carries its own ingestion dates fetched through
   * populateObsInfoObject.
   */
  private List<ObsInfo> retrieveObservationsByOtacID(String otacId) throws Exception {
    // getting Observations with the given OTAC ID

    List<ObsInfo> obsListInDbByOtacId = new ArrayList<>();

    QueryBean obsByOtacIdQueryBean = QueryBeanFactory.createObservationQueryBeanByOtacId(otacId);

    logger.info(obsByOtacIdQueryBean);

    IResultBean resultBean = Utils.getQueryManager().doExecuteQuery(obsByOtacIdQueryBean, null);

    logger.info(resultBean.size() + " results returned");

    List<IResultBeanItem> resultBeanItems = resultBean.getResultBeanItems();

    for (IResultBeanItem resultBeanItem : resultBeanItems) {
      ObsInfo obsInfo = populateObsInfoObject(resultBeanItem);

      logger.info("obsInfo = " + obsInfo);

      obsListInDbByOtacId.add(obsInfo);
    }

    return obsListInDbByOtacId;
  }

  /**
   * Reads attributes by the factory's attribute keys. A missing key yields null, while a value of
   * a different Java type than the cast expects throws ClassCastException.
   */
  private ObsInfo populateObsInfoObject(IResultBeanItem resultBeanItem) throws Exception {
    Map<Attribute, Object> attributeMap = resultBeanItem.getAttributes();

    ObsInfo obsInfo = new ObsInfo();

    String obsId = (String) attributeMap.get(QueryBeanFactory.OBSERVATION__OBSERVATION_ID_ATTR);
    Integer rev = (Integer) attributeMap.get(QueryBeanFactory.OBSERVATION__REVOLUTION_ATTR);
    String otacId = (String) attributeMap.get(QueryBeanFactory.PROPOSAL_OBSERVATION_INFO__OTAC_ID_ATTR);
    Date propEndDate = (Date) attributeMap.get(QueryBeanFactory.OBSERVATION__PROP_END_DATE_ATTR);
    Date odfProcDate = (Date) attributeMap.get(QueryBeanFactory.OBSERVATION__ODF_PROC_DATE_ATTR);
    Date ppsProcDate = (Date) attributeMap.get(QueryBeanFactory.OBSERVATION__PPS_PROC_DATE_ATTR);
    String ppsVersion = (String) attributeMap.get(QueryBeanFactory.OBSERVATION__PPS_VERSION_ATTR);
    String target = (String) attributeMap.get(QueryBeanFactory.OBSERVATION__TARGET_ATTR);
    Long duration = (Long) attributeMap.get(QueryBeanFactory.OBSERVATION__DURATION_ATTR);

    String proposalId = (String) attributeMap.get(QueryBeanFactory.PROPOSAL__PROPOSAL_ID_ATTR);
    String proposalType = (String) attributeMap.get(QueryBeanFactory.PROPOSAL__TYPE_ATTR);
    Integer proposalAO = (Integer) attributeMap.get(QueryBeanFactory.PROPOSAL__AO_ATTR);

    // obsId must be known before the two ingestion-date lookups below, which query by it; an
    // observation with no ODF entry makes the first lookup throw, aborting the calling loop.
    obsInfo.setObsId(obsId);
    obsInfo.setRev(rev);
    obsInfo.setOtacId(otacId);
    obsInfo.setPropEndDate(propEndDate);
    obsInfo.setOdfProcDate(odfProcDate);
    obsInfo.setPpsProcDate(ppsProcDate);
    obsInfo.setPpsVersion(ppsVersion);
    obsInfo.setTarget(target);
    obsInfo.setDuration(duration);
    obsInfo.setProposalId(proposalId);
    obsInfo.setProposalType(proposalType);
    obsInfo.setProposalAO(proposalAO);

    // getting the ODF ingestion date = oldest of the dates 'date_ingest_finished' where type='O'
    obsInfo.setOdfIngestionDate(retrieveOdfIngestionDate(obsId));

    // getting the PPS ingestion date = oldest of the dates 'date_ingest_finished' where type='P'
    obsInfo.setPpsIngestionDate(retrievePpsIngestionDate(obsId));

    return obsInfo;
  }

  /**
   * Copies the five Ingest Queue columns without further lookups; only dateIngestFinished is read
   * later, by the two ingestion-date methods.
   */
  private IngestQueue populateIngestQueueObject(IResultBeanItem resultBeanItem) {
    Map<Attribute, Object> attributeMap = resultBeanItem.getAttributes();

    IngestQueue ingestQueue = new IngestQueue();

    String observationId = (String) attributeMap.get(QueryBeanFactory.INGEST_QUEUE_OBSERVATION_ID_ATTR);
    String type = (String) attributeMap.get(QueryBeanFactory.INGEST_QUEUE_TYPE_ATTR);
    Date dateIngestRequested = (Date) attributeMap.get(QueryBeanFactory.INGEST_QUEUE_DATE_INGEST_REQUESTED_ATTR);
    Date dateIngestStarted = (Date) attributeMap.get(QueryBeanFactory.INGEST_QUEUE_DATE_INGEST_STARTED_ATTR);
    Date dateIngestFinished = (Date) attributeMap.get(QueryBeanFactory.INGEST_QUEUE_DATE_INGEST_FINISHED_ATTR);

    ingestQueue.setObservationId(observationId);
    ingestQueue.setType(type);
    ingestQueue.setDateIngestRequested(dateIngestRequested);
    ingestQueue.setDateIngestStarted(dateIngestStarted);
    ingestQueue.setDateIngestFinished(dateIngestFinished);

    return ingestQueue;
  }

  /**
   * Returns the proposed date, or null when no rule gives one. The caller discards the return
   * value and reads results from outputResultList instead. proposalType must not be null, since
   * equals is called on it.
   */
  private Date applyAlgorithmRules(ObsInfo obsInfo) throws Exception {
    String proposalType = obsInfo.getProposalType();

    Date propEndDate = null;
    String ruleApplied;
    String extraInfo;

    // Rule 1: for example, an engineering observation whose earliest ODF ingestion finished on a
    // given day gets that same day as its proposed end date.
    if (
        proposalType.equals(Constants.PROPOSAL_TYPE_CALIBRATION) ||
            proposalType.equals(Constants.PROPOSAL_TYPE_INT_CALIBRATION) ||
            proposalType.equals(Constants.PROPOSAL_TYPE_ENGINEERING)
        ) {
      logger.log(Level.INFO, "Applying rule 1");

      propEndDate = obsInfo.getOdfIngestionDate();
      ruleApplied = "1";
      extraInfo = "Proposal Type = '" + proposalType + "'";
    } else if (
        proposalType.equals(Constants.PROPOSAL_TYPE_TOO)
        ) {
      logger.log(Level.INFO, "Applying rule 2");

      // Calendar.add clamps the day to the length of the target month, so an ODF ingestion on day
      // 31 lands on the last day of a shorter month six months later; getInstance uses the default
      // time zone.
      Calendar odfIngestionDatePlusSixMonths = Calendar.getInstance();
      odfIngestionDatePlusSixMonths.setTime(obsInfo.getOdfIngestionDate());
      odfIngestionDatePlusSixMonths.add(Calendar.MONTH, 6);

      propEndDate = odfIngestionDatePlusSixMonths.getTime();
      ruleApplied = "2";
      extraInfo = "Proposal Type = 'TOO'";
    } else {
      // The rule 3 only applies if:
      // 1) all the observations have been declared successful (using the list status_all)
      //    These can be filtered by the OTAC as OTAC is in the list in status_all
      // 2) there are at least as many observations in the DB for this OTAC as in status_all
      // 3) PPS has been ingested for all the observations in the DB for this OTAC

      List<ObservationStatus> observationStatusList = ObsStatusFile.getObservationStatusEntriesByOtacId(obsInfo.getOtacId());

      // Every skip path below sets ruleApplied and extraInfo so the final row has text, while
      // propEndDate stays null.
      if (observationStatusList == null || observationStatusList.isEmpty()) {

        ruleApplied = "-";
        extraInfo = "No entries found in 'status_all' list for otac ID [" + obsInfo.getOtacId() + "]";
      } else {

        boolean allObservationsDeclaredSuccessful = true;

        // Stops at the first unsuccessful entry; for example, three entries with the second
        // unsuccessful give false without reading the third.
        for (ObservationStatus observationStatus : observationStatusList) {
          if (!observationStatus.isSuccess()) {
            allObservationsDeclaredSuccessful = false;
            break;
          }
        }

        if (!allObservationsDeclaredSuccessful) {
          logger.log(Level.INFO, "Not all the observations have been declared successuful for OTAC ID [" + obsInfo.getOtacId() + "]. Skipping this rule, as it does not apply");

          ruleApplied = "-";
          extraInfo = "Not all observations for this OTAC ID are declared successful in 'status_all' file";
        } else {
          // At this point, all the observations with this OTAC ID in the 'status_all' file have been declared successful

          // Retrieve all the obs in the DB by this OTAC; if there are fewer than in the 'status_all' file,
          // this rule does not apply

          List<ObsInfo> obsListInDbByOtacId = retrieveObservationsByOtacID(obsInfo.getOtacId());

          logger.log(Level.INFO,
              "For this OTAC ID [" + obsInfo.getOtacId() + "], there are " + obsListInDbByOtacId.size() + " obs in the DB "
                  + "and " + observationStatusList.size() + " entries in the 'status_all' file");

          // Example: three successful status_all entries against two database observations skip
          // the rule, while four database observations pass on to the PPS check, since extra
          // database observations are allowed.
          if (obsListInDbByOtacId.size() < observationStatusList.size()) {
            logger.log(Level.INFO,
                "There are less observations in the DB than in the 'status_all' file. Skipping this rule, as it does not apply");

            ruleApplied = "-";
            extraInfo = "There are less observations in the DB than in the 'status_all' file for this OTAC ID";
          } else {

            // at least all the observations have been ingested in to the db (could be the case that even more have)

            logger.log(Level.INFO, "Checking if PPS has been ingested for all obs in the DB...");

            // Checks the PPS version of every database observation for this OTAC, not only the
            // current one, so a single observation with PPS_NOT_AVAILABLE blocks rule 3 for all
            // its siblings.
            boolean ppsIngestedForAllObservations = hasPpsBeenIngestedForAll(obsListInDbByOtacId);

            if (ppsIngestedForAllObservations) {
              logger.log(Level.INFO, "PPS ingested for all observations");
              logger.log(Level.INFO, "Applying rule 3");

              // The list here is never empty, because its size is at least the size of the
              // non-empty 'status_all' list, but its obs may have no PPS ingestion date.
              Date latestPpsIngestionDateForThisOtac = getLatestPpsIngestionDateForThisOtac(obsListInDbByOtacId);
              // This path records its own row and returns early; falling through to the shared
              // addOutputEntry below would give the observation two rows.
              if (latestPpsIngestionDateForThisOtac == null) {
                logger.log(Level.INFO, "No PPS ingestion date for the obs of this OTAC ID. Skipping this rule, as it does not apply");
                addOutputEntry(obsInfo, null, "-", "No PPS ingestion date in Ingest Queue for the obs with this OTAC ID");
                return null;
              }

              // Example: PPS ingestions for the OTAC finishing on three different days give the
              // latest of them plus one calendar year, and a leap day moves to the last day of
              // February.
              Calendar ppsIngestionDatePlusOneYear = Calendar.getInstance();
              ppsIngestionDatePlusOneYear.setTime(latestPpsIngestionDateForThisOtac);
              ppsIngestionDatePlusOneYear.add(Calendar.YEAR, 1);

              propEndDate = ppsIngestionDatePlusOneYear.getTime();
              ruleApplied = "3";
              extraInfo = "All the obs for this OTAC ID in 'status_all' file (" + observationStatusList.size() + ") " +
                  "have been declared successful, and there are at least the same number of obs in the DB (" + obsListInDbByOtacId.size() + "), " +
                  "all with PPS ingested";
            } else {
              logger.log(Level.INFO, "PPS not ingested for all observations. Skipping this rule, as it does not apply");

              ruleApplied = "-";
              extraInfo = "PPS not ingested for all observations with this OTAC ID";
            }
          }
        }
      }
    }

    if (propEndDate == null) {
      logger.log(Level.INFO, "No rule applies for this observation. Setting PropEndDate to null");
    } else {
      logger.log(Level.INFO, "PropEndDate calculated = [" + SIMPLE_DATE_FORMAT.format(propEndDate) + "]. Rule applied = ["
          + ruleApplied + "]"
      );
    }

    // Single point where the row is added for every path except the early return in rule 3.
    addOutputEntry(obsInfo, propEndDate, ruleApplied, extraInfo);

    return propEndDate;
  }

  /**
   * Puts the observation's stored PropEndDate beside the proposed one so the table shows both for
   * comparison.
   */
  private void addOutputEntry(ObsInfo obsInfo, Date proposedPropEndDate, String ruleApplied, String extraInfo) {
    Output output = new Output(
        obsInfo.getRev(),
        obsInfo.getObsId(),
        obsInfo.getOtacId(),
        obsInfo.getProposalType(),
        obsInfo.getTarget(),
        obsInfo.getDuration(),
        obsInfo.getOdfIngestionDate(),
        obsInfo.getPpsIngestionDate(),
        obsInfo.getPropEndDate(),
        proposedPropEndDate,
        ruleApplied,
        extraInfo
    );

    outputResultList.add(output);
  }

  /**
   * Returns the earliest dateIngestFinished among ODF entries; for example, entries finishing on
   * days 10, 3 and 7 give day 3. Unlike the PPS lookup, having no entry is an error:
   * InvalidParameterException propagates through populateObsInfoObject and stops the whole run.
   */
  private Date retrieveOdfIngestionDate(String obsId) throws Exception {
    // ODF ingestion date = oldest of the dates 'date_ingest_finished' in Ingest Queue, where type = 'O'

    Date oldestOdfIngestionDate = null;

    final String type = Constants.INGEST_QUEUE_TYPE_ODF;

    logger.log(Level.INFO, "Searching Ingest Queue entries for [obsID, type]=[" + obsId + "," + type + "]");

    List<IngestQueue> ingestQueueList = retrieveIngestQueueEntriesByObsIdAndType(obsId, type);

    if (ingestQueueList == null || ingestQueueList.isEmpty()) {
      throw new InvalidParameterException("No entry found in Ingest Queue for obsId [" + obsId + "]");
    }

    for (IngestQueue ingestQueue : ingestQueueList) {

      Date odfIngestionDate = ingestQueue.getDateIngestFinished();

      if (oldestOdfIngestionDate == null || odfIngestionDate.before(oldestOdfIngestionDate)) {
        oldestOdfIngestionDate = odfIngestionDate;
      }
    }

    logger.log(Level.INFO, " Oldest ODF ingestion date is = " + oldestOdfIngestionDate);

    return oldestOdfIngestionDate;
  }

  /**
   * Uses the same earliest-date search as the ODF lookup, but having no entry only logs a warning
   * and returns null. That null prints as "null" in the file and is skipped when rule 3 looks for
   * the latest PPS date.
   */
  private Date retrievePpsIngestionDate(String obsId) throws Exception {
    // PPS ingestion date = oldest of the dates 'date_ingest_finished' in Ingest Queue where type = 'P'

    Date oldestPpsIngestionDate = null;

    final String type = Constants.INGEST_QUEUE_TYPE_PPS;

    logger.log(Level.INFO, "Searching Ingest Queue entries for [obsID, type]=[" + obsId + "," + type + "]");

    List<IngestQueue> ingestQueueList = retrieveIngestQueueEntriesByObsIdAndType(obsId, type);

    if (ingestQueueList == null || ingestQueueList.isEmpty()) {
      logger.log(Level.WARN, "No entry found in Ingest Queue for obsId [" + obsId + "]");
    } else {
      for (IngestQueue ingestQueue : ingestQueueList) {

        Date ppsIngestionDate = ingestQueue.getDateIngestFinished();

        if (oldestPpsIngestionDate == null || ppsIngestionDate.before(oldestPpsIngestionDate)) {
          oldestPpsIngestionDate = ppsIngestionDate;
        }
      }
    }

    logger.log(Level.INFO, " Oldest PPS ingestion date for obsId [" + obsId + "] is = " + oldestPpsIngestionDate);

    // can be null!
    return oldestPpsIngestionDate;
  }

  /**
   * Returns false for a null or empty list, so an OTAC with no database observations never
   * satisfies rule 3. Each ppsVersion must be non-null, since equals is called on it.
   */
  private boolean hasPpsBeenIngestedForAll(List<ObsInfo> obsList) {
    // PPS has been ingested for an observation unless its PPS version is 'PPS_NOT_AVAILABLE'

    if (obsList == null || obsList.isEmpty()) {
      return false;
    }

    boolean allObsWithPpsIngested = true;

    for (ObsInfo obsInfo : obsList) {
      if (obsInfo.getPpsVersion().equals("PPS_NOT_AVAILABLE")) {
        allObsWithPpsIngested = false;
        break;
      }
    }

    return allObsWithPpsIngested;
  }

  /**
   * Scans every observation and keeps the greatest non-null PPS ingestion date; the list comes
   * from retrieveObservationsByOtacID, so it includes the siblings sharing the OTAC ID.
   */
  private Date getLatestPpsIngestionDateForThisOtac(List<ObsInfo> obsListInDbByOtacId) {
    // latest PPS ingestion date among all the obs in the otac

    Date latestPpsIngestionDateForThisOtac = null;

    for (ObsInfo obsInfo : obsListInDbByOtacId) {
      Date obsPpsIngestionDate = obsInfo.getPpsIngestionDate();

      logger.log(Level.INFO, "obsId = " + obsInfo.getObsId() + " - obsPpsIngestionDate=" + obsPpsIngestionDate);

      // Takes the latest date because the OTAC's end date is measured from its last PPS ingestion;
      // an obs without a PPS ingestion date is skipped, and null is returned when none has one.
      if (obsPpsIngestionDate != null && (latestPpsIngestionDateForThisOtac == null || obsPpsIngestionDate.after(latestPpsIngestionDateForThisOtac))) {
        latestPpsIngestionDateForThisOtac = obsPpsIngestionDate;
      }
    }

    logger.log(Level.INFO, "latestPpsIngestionDateForThisOtac=" + latestPpsIngestionDateForThisOtac);

    return latestPpsIngestionDateForThisOtac;
  }

  private void generateOutputFile() throws IOException {
    logger.log(Level.DEBUG, "\n\nGenerating output file");

    // FileWriter uses the platform default charset and truncates any existing file.
    BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));

    // The header is one tab-separated line with a trailing tab, followed by two blank lines; its
    // twelve column names match the twelve fields written for each row below.
    out.write("Rev");
    out.write("\t");
    out.write("Obs ID");
    out.write("\t");
    out.write("OTAC ID");
    out.write("\t");
    out.write("Proposal Type");
    out.write("\t");
    out.write("Target");
    out.write("\t");
    out.write("Duration");
    out.write("\t");
    out.write("ODF ing.date");
    out.write("\t");
    out.write("PPD ing.date");
    out.write("\t");
    out.write("Current PropEnd date");
    out.write("\t");
    out.write("Proposed PropEnd date");
    out.write("\t");
    out.write("Rule applied");
    out.write("\t");
    out.write("Extra info");
    out.write("\t");

    out.newLine();
    out.newLine();
    out.newLine();

    for (Output outputEntry : outputResultList) {
      // String.valueOf turns a null rev or duration into the text "null", and the PPS ingestion
      // and proposed date columns also write "null" when the date is absent.
      out.write(String.valueOf(outputEntry.getRev()));
      out.write("\t");
      out.write(outputEntry.getObsId());
      out.write("\t");
      out.write(outputEntry.getOtacID());
      out.write("\t");
      out.write(outputEntry.getProposalType());
      out.write("\t");
      out.write(outputEntry.getTargetName());
      out.write("\t");
      out.write(String.valueOf(outputEntry.getObsDuration()));
      out.write("\t");
      out.write(SIMPLE_DATE_FORMAT.format(outputEntry.getOdfIngestionDate()));
      out.write("\t");
      out.write(outputEntry.getPpsIngestionDate() == null ? "null" : SIMPLE_DATE_FORMAT.format(outputEntry.getPpsIngestionDate()));
      out.write("\t");
      out.write(SIMPLE_DATE_FORMAT.format(outputEntry.getPropEndDate()));
      out.write("\t");
      out.write(outputEntry.getProposedPropEndDate() == null ? "null" : SIMPLE_DATE_FORMAT.format(outputEntry.getProposedPropEndDate()));
      out.write("\t");
      out.write(outputEntry.getRuleApplied());
      out.write("\t");
      out.write(outputEntry.getExtraInfo());
      out.newLine();
    }

    // Closing flushes the buffered rows, so the file is complete only after this call.
    out.close();

    logger.log(Level.DEBUG, "Output file " + outputFile.getAbsolutePath() + " generated");
  }

  /**
   * Declares IOException because the InternetAddress constructor that takes a personal name can
   * throw UnsupportedEncodingException. A failed send is only logged, so the run still returns its
   * results.
   */
  private void sendEmailWithResultsTable(final String resultsFilePath, Date obsStatusFileDate) throws IOException {
    logger.log(Level.INFO, "Sending email with results...");

    InternetAddress fromAddress = new InternetAddress(ConfigProperties.getProperty("email.notif.default.from"), "Prop End Date Calculator");
    String emailSubject = "Results table after Prop.End date Calculator run";
    String cc = null;
    // The body names the date of the loaded status_all file, rendered by Date.toString, so readers
    // know which snapshot the table used.
    String emailBody = "Results calculated using 'status_all.list' file from " + obsStatusFileDate;
    String[] attachFiles = {resultsFilePath};

    try {
      // bcc to the admin address
      String to = "ops-logs@mail.example";
      String bcc = ConfigProperties.getProperty("email.notif.xsa.admin.address");

      emailSender.send(fromAddress,
          to,
          cc,
          bcc,
          emailSubject,
          emailBody,
          attachFiles);

      logger.log(Level.INFO, "Email sent to " + to + " (bcc: " + bcc +")");
    } catch (EmailSenderException e) {
      logger.log(Level.ERROR, "Error sending email", e);
    }
  }

  /**
   * Runs one full calculation from the command line. The returned list is ignored, and any
   * exception is printed rather than rethrown, so main returns normally after a failure.
   */
  public static void main(String[] args) {
    try {
      System.out.println("Starting");
      CalculatePropEndDates calculatePropEndDates = new CalculatePropEndDates();
      calculatePropEndDates.calculatePublicDateForAllObservations();

      System.out.println("End");
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
