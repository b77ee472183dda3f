package esac.archive.nxsa.sl.web.view.metadata.formatter;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.FunctionItem;
import esac.archive.absi.modules.common.querybean.exceptions.InvalidLiteralItemException;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.entitymodel.EEpicSource;
import esac.archive.nxsa.common.entitymodel.EObservation;
import esac.archive.nxsa.common.entitymodel.EOmSource;
import esac.archive.nxsa.sl.web.util.UserUtils;
import esac.archive.nxsa.sl.web.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Filters out attribute values of results for items of source entities (EPIC Source, OM Source) in case the
 * user does not have permission to see them. Attribute values such as ID's and coordinates are left.
 */
public class SourceItemFilter {

    /**
     * Items are changed in place, and only EPIC and OM source rows are checked. Each distinct
     * observation ID is looked up once per call, so many rows from one observation make a single
     * UserUtils call.
     */
    public final void filterResults(IResultBean resultBean, UserTO userTO)
            throws IOException, InvalidLiteralItemException, ParseException, Exception, UnknownUserException, RemoteServiceException {

        List<IResultBeanItem> resultBeanItemList = resultBean.getResultBeanItems();
        Map<String, Boolean> userHasAccessToObsIdMap = new HashMap<String, Boolean>();

        for (IResultBeanItem iResultBeanItem : resultBeanItemList) {

            ResultBeanItem resultBeanItem = (ResultBeanItem)iResultBeanItem;

            // Check whether this item belongs to a source entity (EPIC Source or OM Source)
            boolean isResultBeanForSource = isResultBeanForSourceEntity(resultBeanItem);

            // If it's for a Source, then check whether the user has access to the Observation the item references
            if (isResultBeanForSource){

                String observationId = (String)Utils.getAttributeValueFromResultBeanItem( resultBeanItem,
                        EObservation.getInstance().OBSERVATION_ID.getAttributeName());

                // A missing ID aborts the whole pass, leaving already processed rows hidden.
                if (observationId == null){
                    throw new IOException("Observation ID cannot be null when checking user access");
                }

                // Null means this observation is not checked yet; otherwise it is the cached
                // answer.
                Boolean hasUserAccessToObsInMap = userHasAccessToObsIdMap.get(observationId);

                // Check if we have already processed an record referencing this observation. If not, query the database to check if the user is allowed to see it.
                if (hasUserAccessToObsInMap != null){

                    if (!hasUserAccessToObsInMap){
                        hideAttributeValues(resultBeanItem);
                    }

                }
                else {
                    Date propEndDate =  (Date)Utils.getAttributeValueFromResultBeanItem(resultBeanItem,
                            EObservation.getInstance().PROPRIETARY_END_DATE.getAttributeName());

                    hasUserAccessToObsInMap = UserUtils.hasUserAccessToObservation(observationId, propEndDate,  userTO);
                    userHasAccessToObsIdMap.put(observationId, hasUserAccessToObsInMap);

                    if (!hasUserAccessToObsInMap){
                        hideAttributeValues(resultBeanItem);
                    }
                }
            }
        }

    }

    /**
     * Set attribute values to null for all attributes except for example attributes like ID fields and coordinate fields, which are
     * present in tables and popup, and are needed to show to the user.
     *
     * @param resultBeanItem
     */
    private void hideAttributeValues(ResultBeanItem resultBeanItem) {

        // Only values of existing keys are replaced and no key is added or removed, so writing
        // while iterating the key set is allowed.
        Map<Object, String> attributeMap = resultBeanItem.getAttributes();
        Iterator<Object> it = attributeMap.keySet().iterator();

        while (it.hasNext()) {

            Object attributeKey = it.next();

            if (attributeKey instanceof Attribute) {

                Attribute att = (Attribute) attributeKey;

                // RA_OBJ/DEC_OBJ
                if (att.getAttributeName().equals(EOmSource.getInstance().RA_OBJ.getAttributeName())
                        || att.getAttributeName().equals(EOmSource.getInstance().DEC_OBJ.getAttributeName())
                        || att.getAttributeName().equals(EEpicSource.getInstance().RA_OBJ.getAttributeName())
                        || att.getAttributeName().equals(EEpicSource.getInstance().DEC_OBJ.getAttributeName())) {
                    // Coordinates get the "Proprietary" placeholder, which
                    // NxsaAttributeValueFormatter shows as is instead of parsing it as a number.
                    attributeMap.put(attributeKey, "Proprietary");
                }

                // OID
                else if (!att.getAttributeName().equals(EOmSource.getInstance().OM_SOURCE_OID.getAttributeName())
                        && !att.getAttributeName().equals(EEpicSource.getInstance().EPIC_SOURCE_OID.getAttributeName())
                        && !att.getAttributeName().equals(EObservation.getInstance().OBSERVATION_ID.getAttributeName())) {
                    // Everything except the two source OIDs and OBSERVATION_ID becomes null, which
                    // the formatter shows as "-" (icons excepted).
                    attributeMap.put(attributeKey, null);
                }

            } else if (attributeKey instanceof FunctionItem) {

                FunctionItem functionItem = (FunctionItem) attributeKey;
                // Function results such as distances are always cleared for hidden rows. Keys of
                // any other type are left unchanged.
                attributeMap.put(functionItem, null);
            }

        }

    }

    private boolean isResultBeanForSourceEntity(ResultBeanItem resultBeanItem) {

        boolean isResultBeanForSource = false;
        // EPIC_SOURCE_OID is tried first, then OM_SOURCE_OID. Either non-null value marks a source
        // row and must be an Integer.
        Integer sourceId = (Integer)Utils.getAttributeValueFromResultBeanItem(resultBeanItem,
                EEpicSource.getInstance().EPIC_SOURCE_OID.getAttributeName());

        if (sourceId != null){
            isResultBeanForSource = true;
        }

        else {

            sourceId = (Integer)Utils.getAttributeValueFromResultBeanItem(resultBeanItem,
                    EOmSource.getInstance().OM_SOURCE_OID.getAttributeName());

            if (sourceId != null){
                isResultBeanForSource = true;
            }

        }
        return isResultBeanForSource;
    }

}
