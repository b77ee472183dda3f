/*
 * Turns raw database values from archive result rows into display strings and derives distances
 * from the function results. applyAttributeSpecificFormat tests the attribute against one ordered
 * if/else chain, where the first match decides the output. Icons, coordinates, dates, filter
 * values, flags and proposal categories each get their own branch, and anything else gets generic
 * text cleanup. For icon attributes it first checks the row's observation access, through
 * getIconValue and hasUserAccessToObs, before revealing the image bytes.
 * applyFunctionSpecificFormat sends the equatorial-distance functions to getDistanceFormatted and
 * renders other function values as text.
 */
package esac.archive.nxsa.sl.web.view.metadata.formatter;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.absi.modules.common.skycoords.AngleUnit;
import esac.archive.nxsa.common.constants.NxsaGeneralConstants;
import esac.archive.nxsa.common.entitymodel.EEpicSource;
import esac.archive.nxsa.common.entitymodel.EEpicSourceCat;
import esac.archive.nxsa.common.entitymodel.EEpicXmmStackCat;
import esac.archive.nxsa.common.entitymodel.EExposure;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.common.entitymodel.EOmSource;
import esac.archive.nxsa.common.entitymodel.EOmSourceCat;
import esac.archive.nxsa.common.entitymodel.EProposal;
import esac.archive.nxsa.common.entitymodel.ESlewExposure;
import esac.archive.nxsa.common.entitymodel.ESlewSource;
import esac.archive.nxsa.common.entitymodel.ESlewSourceCat;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;
import esac.archive.nxsa.sl.web.util.geometry.GeometryConstants;
import esac.archive.nxsa.sl.web.util.geometry.GeometryUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds no per-call state besides the shared logger, so one instance can serve many rows.
 */
public class NxsaAttributeValueFormatter {

    private static Logger logger = Logger.getLogger(NxsaAttributeValueFormatter.class);

    /**
     * Several branches call setLiteralType(STRING) on the passed Attribute, so the caller sees
     * that changed type after the call. extraFields must be non-null because it is queried
     * directly.
     */
    @SuppressWarnings("unchecked")
    public String applyAttributeSpecificFormat(ResultBeanItem resultBeanItem, Object attributeValue, Attribute att, UserTO userTO,
            Hashtable<String, String[]> extraFields, boolean extended) throws Exception {

        // Prints up to six fractional digits with no trailing zeros: 22.5 gives "22.5" and
        // 10.123456789 gives "10.123457".
        NumberFormat formatter = new DecimalFormat("##0.######");
        String attributeValueFormatted = "";

        // default units = sexagesimal
        String unitValue = "SEXAGESIMAL";

        // Only the first element of the COORD_UNITS array is used. Any value other than
        // SEXAGESIMAL or DECIMAL_DEG changes which coordinate branch runs.
        if (extraFields.containsKey("COORD_UNITS")) {

            String[] unitList = extraFields.get("COORD_UNITS");
            unitValue = unitList[0];
        }

        if (attributeValue == null) {

            // Icon attributes still go through the access check even when the stored value is
            // null. The result is then "-" for users with access and "PROPRIETARY_IMAGE" for
            // others.
            if (!isIconAttribute(att)) {

                attributeValueFormatted = "-";
            }
            else {

                attributeValueFormatted = getIconValue(attributeValue, resultBeanItem, userTO);
                att.setLiteralType(LiteralType.STRING);
            }

        }
        else {

            logger.debug("[NxsaAttributeValueFormatter/applyAttributeSpecificFormat()] attribute value before: "
                    + attributeValue.toString());

          // The icon test comes first, so an icon attribute never reaches the name-based branches
          // below.
          if (isIconAttribute(att)) {

                attributeValueFormatted = getIconValue(attributeValue, resultBeanItem, userTO);
                att.setLiteralType(LiteralType.STRING);
            }

            else if (att.getAttributeName().equals(EObservation.getInstance().RA_NOM.getAttributeName())
                    || att.getAttributeName().equals("RA")) {

                // RA_NOM and plain "RA" values are handed to formatDecimalRa unconverted, while
                // the RA_OBJ branch converts degrees to hours first. This means these values are
                // already in hours.
                if (unitValue.equals("SEXAGESIMAL")) {
                    attributeValueFormatted = GeometryUtils.formatDecimalRa(
                            new BigDecimal(Double.valueOf(attributeValue.toString()).doubleValue()), extended);
                }
                else if (unitValue.equals("DECIMAL_DEG")) {

                    // Hours to degrees, for example 1.5 h times 15 gives 22.5, printed as "22.5".
                    Double newValue = Double.valueOf(attributeValue.toString())
                            * AngleUnit.convert(AngleUnit.HOURS, AngleUnit.DEGREES);
                    attributeValueFormatted = formatter.format(newValue);
                }

                // Marks the column as text, since the result is a formatted string rather than a
                // number.
                att.setLiteralType(LiteralType.STRING);

            }

            else if (att.getAttributeName().equals(EEpicSource.getInstance().RA_OBJ.getAttributeName()) ||
                    att.getAttributeName().equals(ESlewSourceCat.getInstance().RA_B6.getAttributeName()) ||
                    att.getAttributeName().equals(ESlewSourceCat.getInstance().RA_B7.getAttributeName()) ||
                    att.getAttributeName().equals(ESlewSourceCat.getInstance().RA_B8.getAttributeName())) {

                // The "Proprietary" placeholder written by SourceItemFilter.hideAttributeValues
                // must be passed through before parsing, or Double.valueOf would throw.
                if (attributeValue.toString().equals("Proprietary")) {
                    attributeValueFormatted = "Proprietary";
                }
                else {

                    // These catalogue RA values are stored in degrees, so decimal output needs no
                    // conversion.
                    if (unitValue.equals("DECIMAL_DEG")) {
                        Double newValue = new Double(attributeValue.toString());
                        attributeValueFormatted = formatter.format(newValue);
                    }

                    else {

                        // Degrees are divided down to hours for sexagesimal output: 22.5 degrees
                        // becomes 1.5 hours before formatDecimalRa runs.
                        attributeValueFormatted = GeometryUtils.formatDecimalRa(
                                new BigDecimal(Double.valueOf(attributeValue.toString()).doubleValue()
                                        * AngleUnit.convert(AngleUnit.DEGREES, AngleUnit.HOURS)), extended);

                    }
                }
                att.setLiteralType(LiteralType.STRING);

            }

            else if (att.getAttributeName().equals(EObservation.getInstance().DEC_NOM.getAttributeName())
                    || att.getAttributeName().equals("DEC") ||
                    att.getAttributeName().equals(EEpicSource.getInstance().DEC_OBJ.getAttributeName())
                    || att.getAttributeName().equals(ESlewSourceCat.getInstance().DEC_B6.getAttributeName())
                    || att.getAttributeName().equals(ESlewSourceCat.getInstance().DEC_B7.getAttributeName())
                    || att.getAttributeName().equals(ESlewSourceCat.getInstance().DEC_B8.getAttributeName())) {

                // Like the RA branch, the "Proprietary" placeholder is kept as is so that parsing
                // never sees it.
                if (attributeValue.toString().equals("Proprietary")) {
                    attributeValueFormatted = "Proprietary";
                }
                else {
                    // The sexagesimal string is always computed first and is only replaced when
                    // decimal degrees are requested.
                    attributeValueFormatted = GeometryUtils
                            .formatDecimalDec(new BigDecimal(Double.valueOf(attributeValue.toString()).doubleValue()), extended);

                    // Declination needs no unit conversion: for example -12.3456789 prints as
                    // "-12.345679".
                    if (unitValue.equals("DECIMAL_DEG")) {
                        Double newValue = new Double(attributeValue.toString());
                        attributeValueFormatted = formatter.format(newValue);
                    }

                    // Escape double quotes in the formatted value
                    if (attributeValueFormatted.contains("\"")) {
                        // Sexagesimal output can contain a double quote for arcseconds. Escaping
                        // it as \" keeps the text intact when it is embedded in a double-quoted
                        // string.
                        attributeValueFormatted = attributeValueFormatted.replace("\"", "\\\"");
                    }
                }
                att.setLiteralType(LiteralType.STRING);

            }
            else if (att.getAttributeName().equals(EObservation.getInstance().PROPRIETARY_END_DATE.getAttributeName())) {

                // Checked before the generic DATE branch, so the proprietary end date never gets
                // the GMT timestamp format.
                Date propEndDate = (Date) attributeValue;

                Date now = new Date();
                // Any end date already in the past is shown as public, whatever its exact value.
                if (propEndDate.before(now)) {

                    attributeValueFormatted = "Public data";
                }

                else {
                    // Comparing the two formatted strings matches the default sentinel date at
                    // DATE_FORMAT precision, not at millisecond precision.
                    if (GeometryConstants.DATE_FORMAT.format(propEndDate)
                            .equals(GeometryConstants.DATE_FORMAT.format(NxsaGeneralConstants.DEFAULT_PROPRIETARY_END_DATE))) {

                        attributeValueFormatted = "Not Available";
                    }

                    else {

                        attributeValueFormatted = GeometryConstants.DATE_FORMAT.format(propEndDate);
                    }
                }
            }

            else if (att.getLiteralType().equals(LiteralType.DATE)) {

                // DATE_OBS and DATE_END of the slew catalogue are shown with their own toString.
                // Every other date is cast to Date and printed in GMT.
                if (!att.getCompleteName().equals(ESlewSourceCat.getInstance().DATE_OBS.getCompleteName()) &&
                        !att.getCompleteName().equals(ESlewSourceCat.getInstance().DATE_END.getCompleteName())) {
                    Date dateObject = (Date) attributeValue;

                    attributeValueFormatted = getDateFormattedAndAdjustedToGMT0(dateObject);
                }
                else {
                    attributeValueFormatted = attributeValue.toString();
                }
            }
            else if (att.getAttributeName().equals(EExposure.getInstance().FILTER.getAttributeName())) {

                String filter = attributeValue.toString();
                // Exactly the strings "0", "1", "3" and "7" become "N/A", and any other filter
                // text is shown unchanged.
                if (filter.equals("0") || filter.equals("1") || filter.equals("3") || filter.equals("7")) {

                    attributeValueFormatted = "N/A";
                }
                else {

                    attributeValueFormatted = filter;
                }

                att.setLiteralType(LiteralType.STRING);

            }
            else if (att.getAttributeName().equals(EEpicSourceCat.getInstance().SUM_FLAG.getAttributeName())) {

                // Check SUM_FLAG for this attribute
                Integer sumFlag = (Integer) attributeValue;
                // This default stays in place for any flag outside 0 to 4. For example, 5 or -1
                // displays "Unknown".
                attributeValueFormatted = "Unknown";

                switch (sumFlag.intValue()) {
                case 0:
                    attributeValueFormatted = "Good";
                    break;
                case 1:
                    attributeValueFormatted = "Suspect parameters";
                    break;
                case 2:
                    attributeValueFormatted = "Possibly spurious";
                    break;
                case 3:
                    attributeValueFormatted = "In suspect area";
                    break;
                case 4:
                    attributeValueFormatted = "In suspect area and possibly spurious";
                    break;
                }
                att.setLiteralType(LiteralType.STRING);
            }
            else if (att.getAttributeName().equals(EProposal.getInstance().CATEGORY.getAttributeName())) {

                // Check CATEGORY for this attribute
                String category = attributeValue.toString();
                // The AO number is read from the same row, because the wording for category F
                // depends on it.
                Integer ao = (Integer) resultBeanItem.getAttribute(EProposal.getInstance().AO);

                logger.log(Level.INFO, "[NxsaAttributeValueFormatter/applyAttributeSpecificFormat()] category = " + category
                        + ", ao = " + ao);

                if (category.equals("A")) {

                    attributeValueFormatted = "Stars, White Dwarfs and Solar System";
                }
                else if (category.equals("B")) {

                    attributeValueFormatted =
                            "White Dwarf Binaries, Neutron Star Binaries, Cataclysmic Variables, ULX and Black Holes";
                }
                else if (category.equals("C")) {

                    attributeValueFormatted =
                            "Supernovae, Supernova Remnants, Diffuse Emission, Diffuse (galactic) Emission and Isolated Neutron Stars";
                }
                else if (category.equals("D") || category.equals("E")) {

                    attributeValueFormatted = "Galaxies, Galactic Surveys and X-ray Background";
                }
                else if (category.equals("F")) {
                    // AO 1 and 2 get the shorter wording for F, and every later AO gets the longer
                    // one.
                    if (ao.intValue() == 1 || ao.intValue() == 2) {

                        attributeValueFormatted = "AGNs, QSOs and BL-Lacs";
                    }
                    else {
                        attributeValueFormatted = "Active Galactic Nuclei, Quasars, BL-Lac Objects and X-ray Background";
                    }
                }
                else if (category.equals("G")) {

                    attributeValueFormatted = "Groups of Galaxies, Clusters of Galaxies and Superclusters";
                }
                else if (category.equals("H")) {

                    attributeValueFormatted = "Cosmology, Extragalactic Deep Fields and Large Extragalactic Areas";
                }
                else {
                    logger.log(Level.INFO, "[NxsaAttributeValueFormatter/applyAttributeSpecificFormat()] Warning: CATEGORY value not set!!!!");
                    attributeValueFormatted = "";
                }

                // Every outcome is prefixed with the raw code and two spaces, for example "(G)
                // Groups of Galaxies, ...". An unknown code X yields just "(X)  ".
                attributeValueFormatted = "(" + category + ")  " + attributeValueFormatted;

                logger.log(Level.INFO, "[NxsaAttributeValueFormatter/applyAttributeSpecificFormat()] attributeValueFormatted for category = "
                        + attributeValueFormatted);
            }
            else {
                // Replace quotes in attribute value
                attributeValueFormatted = attributeValue.toString();
                // The order matters: double quotes become single quotes, newlines become spaces,
                // and then all backslashes are removed. For example, say "a\b" becomes say 'ab'.
                attributeValueFormatted = attributeValueFormatted.replace("\"", "'");
                // Replace new line characters
                attributeValueFormatted = attributeValueFormatted.replace("\n", " ");
                // Remove backslash character
                attributeValueFormatted = attributeValueFormatted.replace("\\", "");
            }
        }

        // Stays "" only when a branch assigns nothing, such as an RA whose unit is neither of the
        // two handled values.
        return attributeValueFormatted;
    }

    /**
     * Get the date formatted in GMT.
     */
    private String getDateFormattedAndAdjustedToGMT0(Date dateObject) {

        // Millisecond precision is kept, for example 2001-02-03 04:05:06.007.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        // Time zone adjusting
        Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        // Setting a calendar with a zero-offset zone makes the formatter print GMT wall-clock time
        // instead of the JVM default zone.
        simpleDateFormat.setCalendar(calendar);
        return simpleDateFormat.format(dateObject);
    }

    private boolean isIconAttribute(Attribute att) {

        // Both tests use the complete name, so a name containing both ICON and LOCATION is never
        // treated as an icon.
        return att.getCompleteName().contains("ICON") && !att.getCompleteName().contains("LOCATION");
    }

    public final String applyFunctionSpecificFormat(EntityFunction entityFunction, Object functionValue,
            Hashtable<String, String[]> extraFields) {

        String value;
        // A null function result shows "-", matching how null attributes are shown.
        if (functionValue == null) {
            value = "-";
        }
        else {

            String functionName = entityFunction.getFunctionName();

            logger.info("[NxsaAttributeValueFormatter/apllyFunctionSpecificFormat()] functionName = " + functionName);

            // Nine equatorial-distance functions, one from each listed entity, share the same
            // unit-conversion path. Any other function is rendered with toString.
            if (functionName.equals(
                    EObservation.getInstance().OBSERVATION_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(
                            ESlewExposure.getInstance().SLEW_EXPOSURE_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(ESlewSource.getInstance().SLEW_SOURCE_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(EEpicSource.getInstance().EPIC_SOURCE_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(EOmSource.getInstance().OM_SOURCE_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(
                            EEpicSourceCat.getInstance().EPIC_SOURCE_CAT_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(
                            EEpicXmmStackCat.getInstance().EPIC_XMM_STACK_CAT_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(EOmSourceCat.getInstance().OM_SOURCE_CAT_DISTANCE_EQUATORIAL.getFunctionName()) ||
                    functionName.equals(
                            ESlewSourceCat.getInstance().SLEW_SOURCE_CAT_DISTANCE_EQUATORIAL.getFunctionName())) {

                // Arcseconds are the default when the request carries no DISTANCE_UNITS entry, and
                // only its first element is read.
                String units = "ARC_SEC";

                if (extraFields.containsKey("DISTANCE_UNITS")) {
                    String[] unitList = extraFields.get("DISTANCE_UNITS");
                    units = unitList[0];
                }

                value = getDistanceFormatted(functionValue, units);

            }
            else {

                value = functionValue.toString();
            }
        }

        return value;
    }

    /**
     * Get the icon image encoded to a base64 String, depending on whether the user has access to the private observation or not.
     *
     * @param iconValueFromDb
     * @param resultBeanItem
     * @param userTO
     * @return
     * @throws Exception
     */
    private String getIconValue(Object iconValueFromDb, ResultBeanItem resultBeanItem, UserTO userTO) throws Exception {

        String iconValueToReturn = null;

        boolean hasAccess = false;
        try {
            // Any failure in the access check, including a missing observation ID, is logged and
            // rethrown below, so the caller receives the original exception.
            hasAccess = hasUserAccessToObs(resultBeanItem, userTO);

            // If the user has access to the observation, we'll show the icon image from database ...
            if (hasAccess) {
                if (iconValueFromDb == null) {
                    iconValueToReturn = "-";
                }
                else {
                    // Icon values must be byte arrays here. They are sent as Base64 text so that
                    // they can be embedded directly in the response string.
                    byte[] byteArray = (byte[]) iconValueFromDb;
                    iconValueToReturn = Base64.encodeBase64String(byteArray);
                }
            }
            else {

                // Otherwise we'll just show "PROPRIETARY_IMAGE"
                iconValueToReturn = "PROPRIETARY_IMAGE";
            }
        }
        catch (Exception e) {

            logger.log(Level.ERROR, "Error checking access to Observation for user", e);
            throw e;
        }

        return iconValueToReturn;
    }

    private boolean hasUserAccessToObs(ResultBeanItem resultBeanItem, UserTO userTO) throws IOException,
    InvalidLiteralItemException, ParseException, Exception, UnknownUserException, RemoteServiceException {

        // Reads the observation ID from the row's attributes by name. A row without it cannot be
        // checked, so this fails with IOException instead of guessing access.
        String observationId = (String) Utils.getAttributeValueFromResultBeanItem(resultBeanItem,
                EObservation.getInstance().OBSERVATION_ID.getAttributeName());

        if (observationId == null) {
            throw new IOException("Observation ID cannot be null when checking user access");
        }

        // The end date may be absent from the row, and it is passed on as is for UserUtils to
        // judge.
        Date propEndDate = (Date) Utils.getAttributeValueFromResultBeanItem(resultBeanItem,
                EObservation.getInstance().PROPRIETARY_END_DATE.getAttributeName());

        return UserUtils.hasUserAccessToObservation(observationId, propEndDate, userTO);

    }

    private String getDistanceFormatted(Object functionValue, String units) {

        // The function value is in radians and all three factors are applied to that value.
        // Degrees are always computed, and the result is replaced when arcseconds or arcminutes
        // are requested.
        Double radiansToDegreesConversionFactor = AngleUnit.convert(AngleUnit.RADIANS, AngleUnit.DEGREES);
        Double radiansToArcSecondsConversionFactor = AngleUnit.convert(AngleUnit.RADIANS, AngleUnit.ARCSECONDS);
        Double radiansToArcMinConversionFactor = AngleUnit.convert(AngleUnit.RADIANS, AngleUnit.ARCMINUTES);

        DecimalFormat degreesFormatter = new DecimalFormat("###.######");
        // Arcseconds are rounded to whole numbers, arcminutes to two decimals and degrees to six.
        DecimalFormat arcSecFormatter = new DecimalFormat("###");
        DecimalFormat arcMinFormatter = new DecimalFormat("###.##");

        // The cast requires the distance function to return a Double; any other type throws
        // ClassCastException.
        Double distanceInRad = (Double) functionValue;

        logger.debug(" distance is " + distanceInRad + " RAD");

        logger.debug(" convert distance to " + units);

        String distanceDegreesFormatted =
                degreesFormatter.format(distanceInRad.doubleValue() * radiansToDegreesConversionFactor.doubleValue());

        // Degrees are the fallback for any unit other than ARC_SEC or ARC_MIN. For example, 0.001
        // rad gives "0.057296".
        String value = distanceDegreesFormatted;

        // For example, 0.001 rad times about 206264.8 gives 206.26, shown as "206". In arcminutes
        // the same value is 3.437747, shown as "3.44".
        if (units.equals("ARC_SEC")) {
            String distanceInArcSecFormatted =
                    arcSecFormatter.format(distanceInRad.doubleValue() * radiansToArcSecondsConversionFactor.doubleValue());
            value = distanceInArcSecFormatted;
        }
        else if (units.equals("ARC_MIN")) {
            String distanceInArcMinFormatted =
                    arcMinFormatter.format(distanceInRad.doubleValue() * radiansToArcMinConversionFactor.doubleValue());
            value = distanceInArcMinFormatted;
        }
        return value;
    }
}
