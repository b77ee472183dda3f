package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.ArchiveModel;
import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.IEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NXSA archive model: its entities, how they join, and the sky position and field of view of
 * the entities that have them
 */
public final class NXSAModel implements ArchiveModel {

	private static final long serialVersionUID = 1L;

	/** Field-of-view radius of a pointed observation: the EPIC field of view is 30 arcmin across */
	private static final Double OBSERVATION_FOV_RADIUS = Double.valueOf(0.25);
	/** Field-of-view radius of a slew exposure: a slew is cut into images of about 1 x 1 degree */
	private static final Double SLEW_EXPOSURE_FOV_RADIUS = Double.valueOf(0.5);

	private static final NXSAModel INSTANCE = new NXSAModel();

	public final EObservation OBSERVATION = EObservation.getInstance();
	public final EExposure EXPOSURE = EExposure.getInstance();
	public final EInstrumentMode INSTRUMENT_MODE = EInstrumentMode.getInstance();
	public final EProposal PROPOSAL = EProposal.getInstance();
	public final EProposalObservationInfo PROPOSAL_OBSERVATION_INFO = EProposalObservationInfo.getInstance();
	public final EIngestQueue INGEST_QUEUE = EIngestQueue.getInstance();
	public final EExposureImage EXPOSURE_IMAGE = EExposureImage.getInstance();
	public final EEpicObservationImage EPIC_OBSERVATION_IMAGE = EEpicObservationImage.getInstance();
	public final ERgsFluxedObservationImage RGS_FLUXED_OBSERVATION_IMAGE = ERgsFluxedObservationImage.getInstance();
	public final EEpicSource EPIC_SOURCE = EEpicSource.getInstance();
	public final EEpicSourceCat EPIC_SOURCE_CAT = EEpicSourceCat.getInstance();
	public final EEpicXmmStackCat EPIC_XMM_STACK_CAT = EEpicXmmStackCat.getInstance();
	public final EOmSource OM_SOURCE = EOmSource.getInstance();
	public final EOmSourceCat OM_SOURCE_CAT = EOmSourceCat.getInstance();
	public final ERgsSource RGS_SOURCE = ERgsSource.getInstance();
	public final ESlewObservation SLEW_OBSERVATION = ESlewObservation.getInstance();
	public final ESlewExposure SLEW_EXPOSURE = ESlewExposure.getInstance();
	public final ESlewSource SLEW_SOURCE = ESlewSource.getInstance();
	public final ESlewSourceCat SLEW_SOURCE_CAT = ESlewSourceCat.getInstance();

	private final List<IEntity> entities = Collections.unmodifiableList(Arrays.<IEntity>asList(
			OBSERVATION, EXPOSURE, INSTRUMENT_MODE, PROPOSAL, PROPOSAL_OBSERVATION_INFO, INGEST_QUEUE,
			EXPOSURE_IMAGE, EPIC_OBSERVATION_IMAGE, RGS_FLUXED_OBSERVATION_IMAGE, EPIC_SOURCE, EPIC_SOURCE_CAT,
			EPIC_XMM_STACK_CAT, OM_SOURCE, OM_SOURCE_CAT, RGS_SOURCE, SLEW_OBSERVATION, SLEW_EXPOSURE,
			SLEW_SOURCE, SLEW_SOURCE_CAT));

	/** Entities by entity name and by resource class name */
	private final Map<String, IEntity> entitiesByName = new HashMap<String, IEntity>();

	/** Declared joins: {foreign-key attribute, referenced attribute} */
	private final List<Attribute[]> links = new ArrayList<Attribute[]>();

	/** {ra, dec} by entity name */
	private final Map<String, Attribute[]> positions = new HashMap<String, Attribute[]>();

	/** Field-of-view radius in degrees by entity name */
	private final Map<String, Double> fovRadii = new HashMap<String, Double>();

	private NXSAModel() {
		for (IEntity entity : entities) {
			entitiesByName.put(entity.getEntityName(), entity);
		}
		entitiesByName.put("EPIC_EXPOSURE", EXPOSURE);
		entitiesByName.put("OM_EXPOSURE", EXPOSURE);
		entitiesByName.put("RGS_EXPOSURE", EXPOSURE);

		// PROPOSAL_OBSERVATION_INFO and INGEST_QUEUE have no declared link: a query ties them by OBSERVATION_ID itself
		link(EXPOSURE.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(EXPOSURE.INSTRUMENT_MODE_OID, INSTRUMENT_MODE.INSTRUMENT_MODE_OID);
		link(OBSERVATION.PROPOSAL_OID, PROPOSAL.PROPOSAL_OID);
		link(EXPOSURE_IMAGE.EXPOSURE_OID, EXPOSURE.EXPOSURE_OID);
		link(EPIC_OBSERVATION_IMAGE.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(RGS_FLUXED_OBSERVATION_IMAGE.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(EPIC_SOURCE.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(EPIC_SOURCE_CAT.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(OM_SOURCE.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(OM_SOURCE_CAT.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(RGS_SOURCE.OBSERVATION_OID, OBSERVATION.OBSERVATION_OID);
		link(SLEW_EXPOSURE.SLEW_OBSERVATION_OID, SLEW_OBSERVATION.SLEW_OBSERVATION_OID);
		link(SLEW_SOURCE.SLEW_EXPOSURE_OID, SLEW_EXPOSURE.SLEW_EXPOSURE_OID);
		link(SLEW_SOURCE_CAT.SLEW_EXPOSURE_OID, SLEW_EXPOSURE.SLEW_EXPOSURE_OID);

		// The attribute units tell hours from degrees
		position(OBSERVATION, OBSERVATION.RA_NOM, OBSERVATION.DEC_NOM);
		position(SLEW_EXPOSURE, SLEW_EXPOSURE.RA, SLEW_EXPOSURE.DEC);
		position(SLEW_SOURCE, SLEW_SOURCE.RA, SLEW_SOURCE.DEC);
		position(SLEW_SOURCE_CAT, SLEW_SOURCE_CAT.RA_B8, SLEW_SOURCE_CAT.DEC_B8);
		position(EPIC_SOURCE, EPIC_SOURCE.RA_OBJ, EPIC_SOURCE.DEC_OBJ);
		position(EPIC_SOURCE_CAT, EPIC_SOURCE_CAT.RA_OBJ, EPIC_SOURCE_CAT.DEC_OBJ);
		position(EPIC_XMM_STACK_CAT, EPIC_XMM_STACK_CAT.RA_OBJ, EPIC_XMM_STACK_CAT.DEC_OBJ);
		position(OM_SOURCE, OM_SOURCE.RA_OBJ, OM_SOURCE.DEC_OBJ);
		position(OM_SOURCE_CAT, OM_SOURCE_CAT.RA_OBJ, OM_SOURCE_CAT.DEC_OBJ);
		position(RGS_SOURCE, RGS_SOURCE.RA_OBJ, RGS_SOURCE.DEC_OBJ);

		fovRadii.put(OBSERVATION.getEntityName(), OBSERVATION_FOV_RADIUS);
		fovRadii.put(SLEW_EXPOSURE.getEntityName(), SLEW_EXPOSURE_FOV_RADIUS);
	}

	public static NXSAModel getInstance() {
		return INSTANCE;
	}

	private void link(Attribute foreignKey, Attribute referenced) {
		links.add(new Attribute[] { foreignKey, referenced });
	}

	private void position(IEntity entity, Attribute ra, Attribute dec) {
		positions.put(entity.getEntityName(), new Attribute[] { ra, dec });
	}

	/** The entity of that entity name or resource class (case-insensitive), or null */
	public IEntity getEntity(String name) {
		return name == null ? null : entitiesByName.get(name.toUpperCase());
	}

	/** The declared joins, each {foreign-key attribute, referenced attribute} */
	public List<Attribute[]> getLinks() {
		return Collections.unmodifiableList(links);
	}

	/** {ra, dec} of an entity with a sky position, else null */
	public Attribute[] getPosition(IEntity entity) {
		Attribute[] position = entity == null ? null : positions.get(entity.getEntityName());
		return position == null ? null : position.clone();
	}

	/** The field-of-view radius of the entity in degrees, or null when it has none */
	public Double getFovRadius(IEntity entity) {
		return entity == null ? null : fovRadii.get(entity.getEntityName());
	}
}
