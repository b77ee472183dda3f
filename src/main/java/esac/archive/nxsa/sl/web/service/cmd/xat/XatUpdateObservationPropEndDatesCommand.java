/*
 * Wraps a batch update of proprietary end dates as a command object. The constructor stores the
 * admin user and the observation list. execute sends both to the query manager from Utils in a
 * single call and returns its Boolean result.
 */
package esac.archive.nxsa.sl.web.service.cmd.xat;

import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.interfaces.sl.requestmanager.cmd.IRequestManagerCommand;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;
import esac.archive.nxsa.sl.web.util.Utils;

import java.rmi.RemoteException;
import java.util.List;

/**
 * It allows to update the proprietary end dates of the given observations.
 */
public class XatUpdateObservationPropEndDatesCommand implements IRequestManagerCommand {

	private UserTO xatAdminUserTO;
	protected List<ObservationTO> observationTOList;

	public XatUpdateObservationPropEndDatesCommand(UserTO xatAdminUserTO, List<ObservationTO> observationTOList) {

		if (xatAdminUserTO == null){
			throw new IllegalArgumentException("xatAdminUserTO cannot be null!!!");
		}
		this.xatAdminUserTO = xatAdminUserTO;
		
		// An empty list is rejected as well as a null one, with the same exception, so execute
		// always has at least one observation to send.
		if (observationTOList==null || observationTOList.isEmpty())
			throw new IllegalArgumentException("observationTOList is null!!!");

		// The list reference is stored, not copied, so changes made by the caller before execute
		// are included in what is sent.
		this.observationTOList = observationTOList;
	}

	@Override
	public Boolean execute() throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		return Utils.getQueryManager().doXatUpdateObservationPropEndDates(xatAdminUserTO, observationTOList);
	}
}
