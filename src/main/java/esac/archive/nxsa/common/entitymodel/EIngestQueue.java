/*
 * Defines the INGEST_QUEUE entity as a singleton with typed columns for a request's type, its
 * three timestamps and its status. NXSAModel declares no join for it, so it has no entry in
 * getLinks.
 */
package esac.archive.nxsa.common.entitymodel;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;

/**
 * Entity INGEST_QUEUE: a request of the ingestion queue (type O: ODF, P: PPS; status 1: ingested)
 */
public final class EIngestQueue extends Entity {

	private static final long serialVersionUID = 1L;

	private static final EIngestQueue INSTANCE = new EIngestQueue();

	public final Attribute INGEST_QUEUE_OID = attribute("INGEST_QUEUE_OID", LiteralType.INTEGER);
	public final Attribute INGEST_QUEUE_ID = attribute("INGEST_QUEUE_ID", LiteralType.STRING);
	/**
	 * A STRING id rather than an integer OID, so it can only be matched against
	 * OBSERVATION.OBSERVATION_ID, not against OBSERVATION_OID.
	 */
	public final Attribute OBSERVATION_ID = attribute("OBSERVATION_ID", LiteralType.STRING);
	public final Attribute TYPE = attribute("TYPE", LiteralType.STRING);
	public final Attribute DATE_INGEST_REQUESTED = attribute("DATE_INGEST_REQUESTED", LiteralType.DATE);
	public final Attribute DATE_INGEST_STARTED = attribute("DATE_INGEST_STARTED", LiteralType.DATE);
	public final Attribute DATE_INGEST_FINISHED = attribute("DATE_INGEST_FINISHED", LiteralType.DATE);
	/**
	 * An integer status; the class comment names 1 as ingested and gives no other value.
	 */
	public final Attribute STATUS = attribute("STATUS", LiteralType.INTEGER);

	private EIngestQueue() {
		super("INGEST_QUEUE");
	}

	public static EIngestQueue getInstance() {
		return INSTANCE;
	}

	public Attribute getPrimaryAttribute() {
		return INGEST_QUEUE_OID;
	}

	public Attribute getOrderByAttribute() {
		return INGEST_QUEUE_ID;
	}
}
