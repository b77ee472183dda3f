package esac.archive.nxsa.ifsd.model.actions;

import esac.archive.absi.interfaces.ifcs.remoting.IDataDistribution;

/**
 * The NXSA data distribution service (Spring bean "dataDistributionService")
 */
public interface IDataDistributionNxsa extends IDataDistribution {
}
